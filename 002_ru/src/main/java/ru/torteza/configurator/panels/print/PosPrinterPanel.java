/*
 * A Swing form for choosing a receipt printer model and its port, and for entering print settings.
 * The settings are paper width, left margin, scroll, dispense, font size, line spacing, encoding
 * and handler type. The constructor first builds and lays out every control in initComponents,
 * with placeholder contents. It then calls init, which replaces the type, line-spacing, font-size
 * and handler lists with real items from NameExtractor and the resource map. Finally it reinstalls
 * DigitalDocument instances on three text fields. The panel attaches no listeners; other code
 * reaches the controls through the getters to read and write values and react to input.
 */
package ru.torteza.configurator.panels.print;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.elements.DigitalDocument;
import ru.torteza.hardware.device.DeviceClass;

public class PosPrinterPanel extends JPanel
{
    /**
     * initComponents must run first, because init and the setDocument calls below dereference
     * fields that it assigns.
     */
    public PosPrinterPanel()
    { initComponents();
        init();
        // These calls replace the documents that initComponents installed, so the default texts it
        // set ("4", "57", "2") stay with the discarded documents. Each field then shows whatever
        // its new document holds.
        scrollTextField.setDocument(new DigitalDocument(2));
        printWidthTextField.setDocument(new DigitalDocument(2));
        // This field gets a DigitalDocument built with 5, while initComponents built its earlier
        // one with 2; the instance installed here is the one in effect.
        leftMarginField.setDocument(new DigitalDocument(5));
    }    
    
    /**
     * Because the method is final, the constructor's call cannot reach a subclass override that
     * runs before the subclass's own fields are set. Calling it again rebuilds all four list
     * models and resets the handler selection.
     */
    public final void init()
    {
        // Printer models come from NameExtractor filtered by the PosPrinter device class and
        // replace the "Item 1".."Item 4" placeholders from initComponents.
        List<ComboBoxItem> model = NameExtractor.getModelByType(DeviceClass.PosPrinter);
        // A DefaultComboBoxModel built from a non-empty array selects its first element, so the
        // first printer model starts selected; an empty list leaves nothing selected.
        typesComboBox.setModel(new DefaultComboBoxModel(model.toArray(new ComboBoxItem[model.size()])));
                
        //Сброс надписи описания подключения принтера    
        portParamsLabel.setText("");
        
        //Заполнение списка интервалов между строками
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(PosPrinterPanel.class);
        // The regex splits on any one of comma, semicolon or colon, so "a,b;c" yields three
        // titles; String.split drops trailing empty pieces but keeps leading ones.
        String[] values = resourceMap.getString("PosPrinterPanel.lineSpanComboBox.model").split(",|;|:");
        // One extra slot is reserved so index 0 can hold the "undefined" entry ahead of the
        // resource values.
        ComboBoxItem[] comboItems = new ComboBoxItem[values.length+1];
        comboItems[0] = new ComboBoxItem(0, NameExtractor.getUndefinedName());
        // The counter is declared outside the loop so the font-size loop below can reuse it.
        int i;
        // Each item's value equals its position in the list: with three resource values the codes
        // are 0 (undefined), 1, 2 and 3. Selecting by index and by value therefore agree.
        for (i = 0; i < values.length; i++)
            comboItems[i+1] = new ComboBoxItem(i+1, NameExtractor.getComboBoxTitle(values[i]));

        // The new model selects the undefined entry, because it sits first in the array.
        lineSpanComboBox.setModel(new DefaultComboBoxModel(comboItems));

        //Заполнение списка размера шрифта
        values = resourceMap.getString("PosPrinterPanel.fontSizeComboBox.model").split(",|;|:");
        // Font sizes follow the same scheme as line spacing: 0 is undefined and the resource
        // values are numbered from 1 in their listed order.
        comboItems = new ComboBoxItem[values.length+1];
        comboItems[0] = new ComboBoxItem(0, NameExtractor.getUndefinedName());
        for (i = 0; i < values.length; i++)
            comboItems[i+1] = new ComboBoxItem(new Integer(i+1), NameExtractor.getComboBoxTitle(values[i]));

        // The new model likewise starts on the undefined entry.
        fontSizeComboBox.setModel(new DefaultComboBoxModel(comboItems));
        
        //Заполнение типа обработчика
        List<ComboBoxItem> items = new LinkedList<ComboBoxItem>();
        // Unlike the numeric lists, the undefined handler carries a null value, so code reading
        // this selection must treat null as "no handler chosen".
        items.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        // The literal strings "Standart", "FiscalServer" and "FiscalServerKZ" are the values the
        // items return. Changing their spelling changes what the selection yields, while the
        // visible titles come from the resource map.
        items.add(new ComboBoxItem("Standart", NameExtractor.getComboBoxTitle(resourceMap.getString("PosPrinterPanel.handlerComboBox.type.standart"))));
        items.add(new ComboBoxItem("FiscalServer", NameExtractor.getComboBoxTitle(resourceMap.getString("PosPrinterPanel.handlerComboBox.type.fiscal"))));
        items.add(new ComboBoxItem("FiscalServerKZ", NameExtractor.getComboBoxTitle(resourceMap.getString("PosPrinterPanel.handlerComboBox.type.fiscal-viasistems"))));
        // A LinkedList collects the four entries and is copied into an array of exactly its size
        // for the model.
        handlerComboBox.setModel(new DefaultComboBoxModel(items.toArray(new ComboBoxItem[items.size()])));
        // This makes the null-valued undefined entry the starting selection even after a repeated
        // init call.
        handlerComboBox.setSelectedIndex(0);
    }
    /**
     * @return the portsComboBox
     */
    public JComboBox getPortsComboBox() {
        // The panel gives this box no model, so it stays empty until other code fills it.
        return portsComboBox;
    }

    /**
     * @return the typesComboBox
     */
    public JComboBox getTypesComboBox() {
        return typesComboBox;
    }

    /**
     * @return the leftMarginButton
     */
    public JButton getLeftMarginButton() {
        return leftMarginButton;
    }

    /**
     * @return the leftMarginField
     */
    public JTextField getLeftMarginField() {
        return leftMarginField;
    }

    /**
     * @return the scrollTextLabel
     */
    public JLabel getScrollTextLabel() {
        return scrollTextLabel;
    }

    /**
     * @return the portParamsLabel
     */
    public JLabel getPortParamsLabel() {
        // init clears this label to an empty string, so it shows nothing until other code sets its
        // text.
        return portParamsLabel;
    }

    /**
     * @return the printWidthButton
     */
    public JButton getPrintWidthButton() {
        return printWidthButton;
    }

    /**
     * @return the printWidthTextField
     */
    public JTextField getPrintWidthTextField() {
        return printWidthTextField;
    }

    /**
     * @return the scrollButton
     */
    public JButton getScrollButton() {
        return scrollButton;
    }

    /**
     * @return the scrollTextField
     */
    public JTextField getScrollTextField() {
        return scrollTextField;
    }

    /**
     * @return the typeDescriptionLabel
     */
    public JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }

    /**
     * @return the leftMarginLabel
     */
    public JLabel getLeftMarginLabel() {
        return leftMarginLabel;
    }

    /**
     * @return the printWidthLabel
     */
    public JLabel getPrintWidthLabel() {
        return printWidthLabel;
    }

    /**
     * @return the typesComboLabel
     */
    public JLabel getTypesComboLabel() {
        return typesComboLabel;
    }   
    
    /**
     * @return the lineSpanComboBox
     */
    public JComboBox getLineSpanComboBox() {
        return lineSpanComboBox;
    }

    /**
     * @return the encodingComboBox
     */
    public JComboBox getEncodingComboBox() {
        // No model is set for this box here, so it is empty until other code supplies items.
        return encodingComboBox;
    }

    /**
     * @return the handlerComboBox
     */
    public JComboBox getHandlerComboBox() {
        // The selected item's value is null or one of the three handler strings set in init.
        return handlerComboBox;
    }

    /**
     * @return the fontSizeComboBox
     */
    public JComboBox getFontSizeComboBox() {
        // The selected item's value is 0 for undefined or a 1-based position among the
        // resource-defined sizes.
        return fontSizeComboBox;
    }

    /**
     * @return the dispenseButton
     */
    public JButton getDispenseButton() {
        return dispenseButton;
    }

    /**
     * @return the dispenseLabel
     */
    public JLabel getDispenseLabel() {
        return dispenseLabel;
    }

    /**
     * @return the dispenseTextField
     */
    public JTextField getDispenseTextField() {
        return dispenseTextField;
    }
    
    
    
    

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every field is created before any of them is configured, because the layout calls
        // further down refer to components across all panels.
        typesComboLabel = new JLabel();
        typesComboBox = new JComboBox();
        typeDescriptionLabel = new JLabel();
        portsLabel = new JLabel();
        portsComboBox = new JComboBox();
        portParamsLabel = new JLabel();
        jTabbedPane1 = new JTabbedPane();
        mainPanel = new JPanel();
        printWidthTextField = new JTextField();
        printWidthLabel = new JLabel();
        scrollButton = new JButton();
        leftMarginButton = new JButton();
        leftMarginField = new JTextField();
        leftMarginLabel = new JLabel();
        printWidthButton = new JButton();
        scrollTextField = new JTextField();
        scrollTextLabel = new JLabel();
        dispenseLabel = new JLabel();
        dispenseTextField = new JTextField();
        dispenseButton = new JButton();
        fontPanel = new JPanel();
        fontSizeLabel = new JLabel();
        fontSizeComboBox = new JComboBox();
        lineSpanLabel = new JLabel();
        lineSpanComboBox = new JComboBox();
        addPanel = new JPanel();
        encodingLabel = new JLabel();
        encodingComboBox = new JComboBox();
        handlerLabel = new JLabel();
        handlerComboBox = new JComboBox();

        // Every control uses plain Tahoma (style 0 is Font.PLAIN) at size 15, except the type
        // description label at size 10.
        typesComboLabel.setFont(new Font("Tahoma", 0, 15));
        // The resource map is looked up by this class, so the texts come from keys prefixed
        // "PosPrinterPanel." in that class's resource bundle.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(PosPrinterPanel.class);
        typesComboLabel.setText(resourceMap.getString("PosPrinterPanel.typesComboLabel.text")); // NOI18N

        typesComboBox.setFont(new Font("Tahoma", 0, 15));
        // These placeholder entries last only until init installs the printer-model list.
        typesComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        typeDescriptionLabel.setFont(new Font("Tahoma", 0, 10));
        // The ">" texts on this label and on portParamsLabel are initial placeholders; init clears
        // portParamsLabel, while this one keeps ">" until other code changes it.
        typeDescriptionLabel.setText(">");

        portsLabel.setFont(new Font("Tahoma", 0, 15));
        // This label's text comes from a key under the "content." prefix rather than the class
        // prefix that the other labels use.
        portsLabel.setText(resourceMap.getString("content.portLabel.text")); // NOI18N

        portsComboBox.setFont(new Font("Tahoma", 0, 15));

        portParamsLabel.setFont(new Font("Tahoma", 0, 15));
        portParamsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        portParamsLabel.setText(">");

        jTabbedPane1.setFont(new Font("Tahoma", 0, 15));

        // The document is installed before setText, so the default "57" is written into this
        // DigitalDocument rather than the field's original one.
        printWidthTextField.setDocument(new DigitalDocument(2));
        printWidthTextField.setFont(new Font("Tahoma", 0, 15));
        printWidthTextField.setText("57");

        printWidthLabel.setFont(new Font("Tahoma", 0, 15));
        printWidthLabel.setText(resourceMap.getString("PosPrinterPanel.printWidthLabel.text")); // NOI18N
        // Fixing the label's height range at 19 pixels keeps it aligned with the 19-pixel
        // preferred height given in the vertical layout.
        printWidthLabel.setMaximumSize(new Dimension(600, 19));
        printWidthLabel.setMinimumSize(new Dimension(0, 19));

        scrollButton.setFont(new Font("Tahoma", 0, 15));
        scrollButton.setText("...");
        // No border, no focus and zero margins keep the "..." button compact beside its field, and
        // it does not take keyboard focus from the text fields.
        scrollButton.setBorder(null);
        scrollButton.setFocusable(false);
        scrollButton.setMargin(new Insets(0, 0, 0, 0));

        leftMarginButton.setFont(new Font("Tahoma", 0, 15));
        leftMarginButton.setText("...");
        leftMarginButton.setBorder(null);
        leftMarginButton.setFocusable(false);
        leftMarginButton.setMargin(new Insets(0, 0, 0, 0));

        // The default "2" goes into this 2-argument DigitalDocument, which the constructor later
        // replaces with one built with 5.
        leftMarginField.setDocument(new DigitalDocument(2));
        leftMarginField.setFont(new Font("Tahoma", 0, 15));
        leftMarginField.setText("2");

        leftMarginLabel.setFont(new Font("Tahoma", 0, 15));
        leftMarginLabel.setText(resourceMap.getString("PosPrinterPanel.leftMarginLabel.text")); // NOI18N

        printWidthButton.setFont(new Font("Tahoma", 0, 15));
        printWidthButton.setText("...");
        printWidthButton.setBorder(null);
        printWidthButton.setFocusable(false);
        printWidthButton.setMargin(new Insets(0, 0, 0, 0));

        scrollTextField.setDocument(new DigitalDocument(2));
        scrollTextField.setFont(new Font("Tahoma", 0, 15));
        scrollTextField.setText("4");

        scrollTextLabel.setFont(new Font("Tahoma", 0, 15));
        scrollTextLabel.setText(resourceMap.getString("PosPrinterPanel.scrollTextLabel.text")); // NOI18N

        dispenseLabel.setFont(new Font("Tahoma", 0, 15));
        dispenseLabel.setText(resourceMap.getString("PosPrinterPanel.dispenseLabel.text")); // NOI18N

        // The dispense field gets no default text, and its button keeps its default border, margin
        // and focus behaviour unlike the other three "..." buttons.
        dispenseTextField.setDocument(new DigitalDocument(2));
        dispenseTextField.setFont(new Font("Tahoma", 0, 15));

        dispenseButton.setFont(new Font("Tahoma", 0, 15));
        dispenseButton.setText("...");

        // The first tab holds two columns with an 18-pixel gap between them. The left column has
        // print width and scroll; the right column has left margin and dispense. Each field sits
        // beside a fixed 40-pixel "..." button and stretches to absorb extra width.
        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(mainPanelLayout.createSequentialGroup().addGroup(mainPanelLayout.createParallelGroup(Alignment.TRAILING).addGroup(Alignment.LEADING, mainPanelLayout.createSequentialGroup().addComponent(scrollTextField, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(scrollButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addComponent(scrollTextLabel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE).addGroup(Alignment.LEADING, mainPanelLayout.createSequentialGroup().addComponent(printWidthTextField, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(printWidthButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addComponent(printWidthLabel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)).addGap(18, 18, 18).addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, mainPanelLayout.createSequentialGroup().addComponent(dispenseTextField, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(dispenseButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addComponent(dispenseLabel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE).addGroup(Alignment.TRAILING, mainPanelLayout.createSequentialGroup().addComponent(leftMarginField, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(leftMarginButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addComponent(leftMarginLabel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))));
        // Vertically there are two label rows, each followed by a row of 35-pixel fields and
        // buttons. Baseline grouping aligns paired labels and fields, and an unrelated-size gap
        // separates the width/margin pair from the scroll/dispense pair.
        mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(mainPanelLayout.createSequentialGroup().addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(printWidthLabel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE).addComponent(leftMarginLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(leftMarginButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(printWidthTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(leftMarginField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addComponent(printWidthButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(scrollTextLabel).addComponent(dispenseLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING, false).addComponent(dispenseTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(dispenseButton, GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE).addComponent(scrollTextField, GroupLayout.DEFAULT_SIZE, 35, Short.MAX_VALUE).addComponent(scrollButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap(17, Short.MAX_VALUE)));

        // The tab title is read from the resource map; the tab order follows the order of the
        // addTab calls.
        jTabbedPane1.addTab(resourceMap.getString("PosPrinterPanel.mainPanel.TabConstraints.tabTitle"), mainPanel);

        fontSizeLabel.setFont(new Font("Tahoma", 0, 15));
        fontSizeLabel.setText(resourceMap.getString("PosPrinterPanel.fontSizeLabel.text")); // NOI18N

        fontSizeComboBox.setFont(new Font("Tahoma", 0, 15));
        fontSizeComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        lineSpanLabel.setFont(new Font("Tahoma", 0, 15));
        lineSpanLabel.setText(resourceMap.getString("PosPrinterPanel.lineSpanLabel.text")); // NOI18N

        lineSpanComboBox.setFont(new Font("Tahoma", 0, 15));
        lineSpanComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        // The font tab stacks label, combo box, label and combo box; the minimum width of 0 lets
        // each combo box shrink below its 408-pixel preferred width.
        GroupLayout fontPanelLayout = new GroupLayout(fontPanel);
        fontPanel.setLayout(fontPanelLayout);
        fontPanelLayout.setHorizontalGroup(fontPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(fontSizeLabel, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE).addComponent(fontSizeComboBox, 0, 408, Short.MAX_VALUE).addComponent(lineSpanLabel, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE).addComponent(lineSpanComboBox, 0, 408, Short.MAX_VALUE));
        // A fixed 22-pixel gap closes the font tab, where the additional tab uses a container gap
        // that can grow.
        fontPanelLayout.setVerticalGroup(fontPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(fontPanelLayout.createSequentialGroup().addComponent(fontSizeLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(fontSizeComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(lineSpanLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(lineSpanComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addGap(22, 22, 22)));

        jTabbedPane1.addTab(resourceMap.getString("PosPrinterPanel.fontPanel.TabConstraints.tabTitle"), fontPanel);

        encodingLabel.setFont(new Font("Tahoma", 0, 15));
        encodingLabel.setText(resourceMap.getString("PosPrinterPanel.encodingLabel.text")); // NOI18N

        encodingComboBox.setFont(new Font("Tahoma", 0, 15));

        handlerLabel.setFont(new Font("Tahoma", 0, 15));
        handlerLabel.setText(resourceMap.getString("PosPrinterPanel.handlerLabel.text")); // NOI18N

        handlerComboBox.setFont(new Font("Tahoma", 0, 15));

        // The additional tab repeats the font tab's single-column stack with the encoding and
        // handler controls.
        GroupLayout addPanelLayout = new GroupLayout(addPanel);
        addPanel.setLayout(addPanelLayout);
        addPanelLayout.setHorizontalGroup(addPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(encodingLabel, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE).addComponent(encodingComboBox, 0, 408, Short.MAX_VALUE).addComponent(handlerLabel, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE).addComponent(handlerComboBox, 0, 408, Short.MAX_VALUE));
        addPanelLayout.setVerticalGroup(addPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(addPanelLayout.createSequentialGroup().addComponent(encodingLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(encodingComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(handlerLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(handlerComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addContainerGap(22, Short.MAX_VALUE)));

        jTabbedPane1.addTab(resourceMap.getString("PosPrinterPanel.addPanel.TabConstraints.tabTitle"), addPanel);

        // The outer layout stacks the type label, type box and description, then a row with the
        // port label beside a fixed 336-pixel, right-aligned parameters label, then the port box
        // and the tabs.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(typesComboLabel, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE).addComponent(typesComboBox, 0, 413, Short.MAX_VALUE).addComponent(typeDescriptionLabel, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE).addComponent(portsComboBox, 0, 413, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(portsLabel, GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(portParamsLabel, GroupLayout.PREFERRED_SIZE, 336, GroupLayout.PREFERRED_SIZE)).addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE));
        // The tabbed pane is fixed at 210 pixels tall, so the outer panel's preferred height does
        // not change with which tab is shown.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(typesComboLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(typesComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(typeDescriptionLabel).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(portsLabel).addComponent(portParamsLabel)).addPreferredGap(ComponentPlacement.RELATED).addComponent(portsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jTabbedPane1, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)));
    }// </editor-fold>//GEN-END:initComponents

    
    
    
    // <editor-fold defaultstate="collapsed" desc="Variables declaration">//GEN-BEGIN:variables
    private JPanel addPanel;
    /**
     * All of these fields are assigned in initComponents and are non-null once the constructor
     * returns; the getters hand out the live components, not copies.
     */
    private JButton dispenseButton;
    private JLabel dispenseLabel;
    private JTextField dispenseTextField;
    private JComboBox encodingComboBox;
    private JLabel encodingLabel;
    private JPanel fontPanel;
    private JComboBox fontSizeComboBox;
    private JLabel fontSizeLabel;
    private JComboBox handlerComboBox;
    private JLabel handlerLabel;
    /**
     * Holds the three tabs in the order main settings, font, additional.
     */
    private JTabbedPane jTabbedPane1;
    private JButton leftMarginButton;
    private JTextField leftMarginField;
    private JLabel leftMarginLabel;
    private JComboBox lineSpanComboBox;
    private JLabel lineSpanLabel;
    private JPanel mainPanel;
    private JLabel portParamsLabel;
    private JComboBox portsComboBox;
    private JLabel portsLabel;
    private JButton printWidthButton;
    private JLabel printWidthLabel;
    private JTextField printWidthTextField;
    private JButton scrollButton;
    private JTextField scrollTextField;
    private JLabel scrollTextLabel;
    private JLabel typeDescriptionLabel;
    private JComboBox typesComboBox;
    private JLabel typesComboLabel;
    // End of variables declaration//GEN-END:variables
}
