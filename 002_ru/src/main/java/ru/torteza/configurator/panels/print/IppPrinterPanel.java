/*
 * Builds a Swing form for choosing a printer, a font, a font size and a scroll value, laid out as
 * one column of labelled controls. The constructor builds every widget and its layout first, and
 * only then installs the DigitalDocument models on the two numeric text fields. The panel reads no
 * values and attaches no handlers itself. Outside code reaches the widgets through the getters,
 * and defaultPrinter is stored here without being applied to any control.
 */
package ru.torteza.configurator.panels.print;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.elements.DigitalDocument;

public class IppPrinterPanel extends JPanel {
    private JLabel fontLabel;
    private JLabel fontSizeLabel;
    private JButton fontSizeButton;
    private JLabel printerLabel;
    private JLabel printerInfoLabel;
    private JButton scrollButton;
    private JLabel scrollLabel;
    private JTextField scrollTextField;
    private JTextField fontSizeTextField;
    private JComboBox fontsComboBox;
    private JComboBox printersComboBox;
    /**
     * Holds a printer name for callers; nothing in this class reads it or selects it in
     * printersComboBox.
     */
    private String defaultPrinter;

    /**
     * Puts DigitalDocument(2) on both numeric fields again after initComponents. This runs after
     * the layout is built, so these documents are the ones the fields keep.
     */
    public IppPrinterPanel() {
        initComponents();
        fontSizeTextField.setDocument(new DigitalDocument(2));
        scrollTextField.setDocument(new DigitalDocument(2));
    }

    /**
     * Returns the live widgets rather than their values, so callers can fill the combo models and
     * add listeners without the panel taking part.
     */
    public JComboBox getFontsComboBox() {
        return fontsComboBox;
    }

    public JComboBox getPrintersComboBox() {
        return printersComboBox;
    }

    public JButton getFontSizeButton() {
        return fontSizeButton;
    }

    public JTextField getFontSizeTextField() {
        return fontSizeTextField;
    }

    public JButton getScrollButton() {
        return scrollButton;
    }

    public JTextField getScrollTextField() {
        return scrollTextField;
    }

    public JLabel getFontSizeLabel() {
        return fontSizeLabel;
    }

    public JLabel getScrollLabel() {
        return scrollLabel;
    }

    public String getDefaultPrinter() {
        return defaultPrinter;
    }

    public void setDefaultPrinter(String defaultPrinter) {
        this.defaultPrinter = defaultPrinter;
    }

    /**
     * Creates the widgets, sets their fonts and texts, then arranges them with GroupLayout. Every
     * widget must exist before the layout groups refer to it.
     */
    private void initComponents() {

        fontSizeLabel = new JLabel();
        fontLabel = new JLabel();
        fontsComboBox = new JComboBox();
        scrollLabel = new JLabel();
        scrollTextField = new JTextField();
        scrollButton = new JButton();
        printerLabel = new JLabel();
        printersComboBox = new JComboBox();
        fontSizeTextField = new JTextField();
        fontSizeButton = new JButton();
        printerInfoLabel = new JLabel();

        // Font style 0 is Font.PLAIN. Every control except printerInfoLabel gets Tahoma 15, so
        // that label keeps its look-and-feel default font.
        fontSizeLabel.setFont(new Font("Tahoma", 0, 15));
        // Label texts come from the Swing Application Framework resource map for this class,
        // looked up by keys such as IppPrinterPanel.fontLabel.text. This only works once an
        // Application instance is available.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(IppPrinterPanel.class);
        fontSizeLabel.setText(resourceMap.getString("IppPrinterPanel.fontSizeLabel.text")); // NOI18N

        fontLabel.setFont(new Font("Tahoma", 0, 15));
        fontLabel.setText(resourceMap.getString("IppPrinterPanel.fontLabel.text")); // NOI18N

        fontsComboBox.setFont(new Font("Tahoma", 0, 15));
        // Starts with four fixed string entries; the shown code never replaces this model.
        fontsComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        scrollLabel.setFont(new Font("Tahoma", 0, 15));
        scrollLabel.setText(resourceMap.getString("IppPrinterPanel.scrollLabel.text")); // NOI18N

        scrollTextField.setDocument(new DigitalDocument(2));
        scrollTextField.setFont(new Font("Tahoma", 0, 15));
        // Initial text is written into the DigitalDocument created on the line above.
        scrollTextField.setText("0");

        scrollButton.setFont(new Font("Tahoma", 0, 15));
        scrollButton.setText("..."); // NOI18N
        // With no border and zero margin, the "..." text fits inside the fixed 40-pixel button
        // width set in the layout.
        scrollButton.setBorder(null);
        scrollButton.setMargin(new Insets(0, 0, 0, 0));

        printerLabel.setFont(new Font("Tahoma", 0, 15));
        printerLabel.setText(resourceMap.getString("IppPrinterPanel.printerLabel.text")); // NOI18N

        printersComboBox.setFont(new Font("Tahoma", 0, 15));
        printersComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        fontSizeTextField.setDocument(new DigitalDocument(2));
        fontSizeTextField.setFont(new Font("Tahoma", 0, 15));
        // The font size field starts at "10", set after its DigitalDocument is installed.
        fontSizeTextField.setText("10");

        fontSizeButton.setFont(new Font("Tahoma", 0, 15));
        fontSizeButton.setText("..."); // NOI18N
        fontSizeButton.setBorder(null);
        fontSizeButton.setMargin(new Insets(0, 0, 0, 0));

        printerInfoLabel.setText(resourceMap.getString("IppPrinterPanel.printerInfoLabel.text")); // NOI18N

        // The layout is bound to this panel, so the components join the panel when the groups are
        // added.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // All rows share one parallel column that can stretch to Short.MAX_VALUE. The combo boxes
        // have a minimum width of 0 so they can shrink below their content. In the two
        // field-plus-button rows, the field prefers 283 pixels and the button is fixed at 40; 283
        // + 40 = 323 leaves 6 of the 329-pixel preferred width for the related gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(printerLabel, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                .addComponent(printersComboBox, 0, 329, Short.MAX_VALUE)
                .addComponent(printerInfoLabel, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                .addComponent(fontLabel, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                .addComponent(fontsComboBox, 0, 329, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(fontSizeTextField, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(fontSizeButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addComponent(fontSizeLabel, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                .addComponent(scrollLabel, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(scrollTextField, GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(scrollButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
        );
        // Top to bottom: each label, a related gap, then its control at a fixed 35-pixel height.
        // Sections are separated by fixed 18-pixel gaps. Each field and its button sit in one
        // parallel group, so they share the same row. The closing container gap adds space below
        // the scroll row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(printerLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(printersComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(printerInfoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(fontLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(fontsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(fontSizeLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(fontSizeButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addComponent(fontSizeTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                    .addGap(18, 18, 18)
                    .addComponent(scrollLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(scrollButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addComponent(scrollTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
        );
    }
}
