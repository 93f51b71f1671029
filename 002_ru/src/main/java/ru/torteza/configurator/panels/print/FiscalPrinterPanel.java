/*
 * Builds a Swing form for configuring a fiscal printer. The form has a device-type selector, a
 * port selector with a parameters label, and three tabs. The tabs hold scroll and print-width
 * fields, a presenter choice, and administrator and operator password fields. Construction calls
 * initComponents to create, style and lay out every component, then init to fill the combo-box
 * models and reset the port parameters label and two text-field documents. Label and tab texts
 * come from this class's ResourceMap. The panel registers no listeners itself, so outside code
 * uses the getters to wire the "..." buttons and read or write values.
 */
package ru.torteza.configurator.panels.print;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.elements.DigitalDocument;
import ru.torteza.configurator.elements.LetterDocument;
import ru.torteza.hardware.device.DeviceClass;

/**
 * Lays itself out with a GroupLayout and keeps all of its state in the component fields declared
 * at the end.
 */
public class FiscalPrinterPanel extends javax.swing.JPanel {

    /**
     * The order matters. init reads typesComboBox, presenterComboBox, portParamsLabel and the text
     * fields, which stay null until initComponents assigns them, so swapping these two calls would
     * throw NullPointerException.
     */
    public FiscalPrinterPanel() {
        initComponents();
        init();
    }

    /**
     * Because init is final, it cannot be overridden, so the constructor's call never runs
     * subclass code on a partly built object. It is public and can be called again. Each call
     * builds new combo-box models, which resets their selections, and installs new documents in
     * the scroll and print-width fields.
     */
    public final void init() {
        // Uses the same ResourceMap lookup as initComponents, keyed by this class, to get the two
        // presenter titles.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(FiscalPrinterPanel.class);
        // NameExtractor supplies the entries for the FiscalPrinter device class. They are copied
        // into an array for the model, so later changes to that list do not reach the combo box.
        // An empty list gives an empty model with nothing selected.
        java.util.List<ComboBoxItem> model = NameExtractor.getModelByType(DeviceClass.FiscalPrinter);
        typesComboBox.setModel(new javax.swing.DefaultComboBoxModel(model.toArray(new ComboBoxItem[model.size()])));
        // Clears the ">" placeholder set in initComponents, so the label starts blank until
        // outside code fills it through getPortParamsLabel.
        portParamsLabel.setText("");
        // There are three fixed presenter choices: a null value with the undefined title, then
        // value 2 with the "give" title, then value 1 with the "take" title. DefaultComboBoxModel
        // selects the first element, so the null item is the default. Index and value differ
        // (index 1 holds 2, index 2 holds 1), so code that maps the selection to a setting must
        // read the item's value, not its index.
        presenterComboBox.setModel(new javax.swing.DefaultComboBoxModel(
                new ComboBoxItem[]{
                    new ComboBoxItem(null, NameExtractor.getUndefinedName()),
                    new ComboBoxItem(2, NameExtractor.getComboBoxTitle(
                    resourceMap.getString("FiscalPrinterPanel.presenter.give"))),
                    new ComboBoxItem(1, NameExtractor.getComboBoxTitle(
                    resourceMap.getString("FiscalPrinterPanel.presenter.take")))
                }));
        // Replaces the DigitalDocument that initComponents already installed with a new one using
        // the same argument. The field shows the new document's content, so text held by the old
        // document is no longer displayed after a repeated init.
        scrollTextField.setDocument(new DigitalDocument(2));
        // Makes the same replacement for the print-width field, also with argument 2.
        printWidthTextField.setDocument(new DigitalDocument(2));
    }

    /**
     * Each getter returns the live component held by this panel. Changes a caller makes to its
     * model, text or listeners therefore show up directly in this form.
     */
    public javax.swing.JComboBox getPortsComboBox() {
        return portsComboBox;
    }

    /**
     * Has a right-aligned horizontal text position and shares a baseline row with portLabel; init
     * leaves it empty.
     */
    public javax.swing.JLabel getPortParamsLabel() {
        return portParamsLabel;
    }

    /**
     * Shows the fixed text from initComponents until a caller replaces it.
     */
    public javax.swing.JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }

    /**
     * Its model is rebuilt from NameExtractor on every init call.
     */
    public javax.swing.JComboBox getTypesComboBox() {
        return typesComboBox;
    }

    public javax.swing.JCheckBox getPrinterModeCheckBox() {
        return printerModeCheckBox;
    }

    /**
     * The selected item carries null, 2 or 1 as set up in init.
     */
    public javax.swing.JComboBox getPresenterComboBox() {
        return presenterComboBox;
    }

    public javax.swing.JButton getScrollButton() {
        return scrollButton;
    }

    public javax.swing.JLabel getScrollLabel() {
        return scrollLabel;
    }

    /**
     * Its document is replaced on every init call, unlike the password fields.
     */
    public javax.swing.JTextField getScrollTextField() {
        return scrollTextField;
    }

    public javax.swing.JButton getAdminPasswordButton() {
        return adminPasswordButton;
    }

    /**
     * Uses a LetterDocument(8) installed once in initComponents. init never touches it, so a
     * repeated init keeps the entered password text.
     */
    public javax.swing.JTextField getAdminPasswordTextField() {
        return adminPasswordTextField;
    }

    public javax.swing.JButton getOperPasswordButton() {
        return operPasswordButton;
    }

    /**
     * Is configured like the administrator field, with its own LetterDocument(8) installed only in
     * initComponents.
     */
    public javax.swing.JTextField getOperPasswordTextField() {
        return operPasswordTextField;
    }

    public javax.swing.JLabel getAdminPasswordLabel() {
        return adminPasswordLabel;
    }

    public javax.swing.JLabel getOperPasswordLabel() {
        return operPasswordLabel;
    }

    public javax.swing.JButton getPrintWidthButton() {
        return printWidthButton;
    }

    public javax.swing.JLabel getPrintWidthLabel() {
        return printWidthLabel;
    }

    /**
     * Its document is replaced on every init call, as with the scroll field.
     */
    public javax.swing.JTextField getPrintWidthTextField() {
        return printWidthTextField;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created first, because the later property and layout code refers to
        // all of them. The tabs are then styled, laid out and added one by one, and the outer
        // layout of this panel comes last.
        typeLabel = new javax.swing.JLabel();
        typesComboBox = new javax.swing.JComboBox<>();
        portLabel = new javax.swing.JLabel();
        portsComboBox = new javax.swing.JComboBox<>();
        portParamsLabel = new javax.swing.JLabel();
        typeDescriptionLabel = new javax.swing.JLabel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        mainPanel = new javax.swing.JPanel();
        scrollLabel = new javax.swing.JLabel();
        scrollTextField = new javax.swing.JTextField();
        scrollButton = new javax.swing.JButton();
        printerModeCheckBox = new javax.swing.JCheckBox();
        printWidthLabel = new javax.swing.JLabel();
        printWidthTextField = new javax.swing.JTextField();
        printWidthButton = new javax.swing.JButton();
        widthInfoLabel = new javax.swing.JLabel();
        addPanel = new javax.swing.JPanel();
        presenterLabel = new javax.swing.JLabel();
        presenterComboBox = new javax.swing.JComboBox<>();
        passwordPanel = new javax.swing.JPanel();
        adminPasswordLabel = new javax.swing.JLabel();
        adminPasswordTextField = new javax.swing.JTextField();
        adminPasswordButton = new javax.swing.JButton();
        operPasswordLabel = new javax.swing.JLabel();
        operPasswordTextField = new javax.swing.JTextField();
        operPasswordButton = new javax.swing.JButton();
        infoLabel = new javax.swing.JLabel();

        // Font style 0 is Font.PLAIN. Size 15 is used for the controls and labels, and size 12
        // only for the two explanatory labels, widthInfoLabel and infoLabel.
        typeLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        // This local resourceMap supplies every label and tab title set below. Keys are looked up
        // under this class, except portLabel, which uses a "content." key.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).getContext().getResourceMap(FiscalPrinterPanel.class);
        typeLabel.setText(resourceMap.getString("FiscalPrinterPanel.typeLabel.text")); // NOI18N

        typesComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));

        portLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        portLabel.setText(resourceMap.getString("content.portLabel.text")); // NOI18N

        portsComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));

        portParamsLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        portParamsLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        portParamsLabel.setText(">");

        // This text is fixed in code rather than read from the resource map like the other labels.
        typeDescriptionLabel.setText("Описание ФР");

        jTabbedPane1.setFont(new java.awt.Font("Tahoma", 0, 15));

        // This is only a focus hint to the look and feel: mouse clicks on the tab's background
        // should not request focus for mainPanel.
        mainPanel.setRequestFocusEnabled(false);

        scrollLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        scrollLabel.setText(resourceMap.getString("FiscalPrinterPanel.scrollLabel.text")); // NOI18N
        // Minimum and maximum are both 187 by 19. Because the horizontal group uses DEFAULT_SIZE
        // as the minimum, the scroll column cannot shrink below 187 pixels, and the 19-pixel
        // height matches printWidthLabel's fixed 19 in the vertical group.
        scrollLabel.setMaximumSize(new java.awt.Dimension(187, 19));
        scrollLabel.setMinimumSize(new java.awt.Dimension(187, 19));

        // initComponents installs a DigitalDocument(2), and init later replaces it with another
        // one.
        scrollTextField.setDocument(new DigitalDocument(2));
        scrollTextField.setFont(new java.awt.Font("Tahoma", 0, 15));

        scrollButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        scrollButton.setText("...");
        // With no border and focus disabled, the "..." button draws flat, and clicking it leaves
        // keyboard focus where it was, for example in the text field beside it.
        scrollButton.setBorder(null);
        scrollButton.setFocusable(false);
        // A zero margin leaves the whole 40-pixel width the layout grants for the "..." text.
        scrollButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

        printerModeCheckBox.setFont(new java.awt.Font("Tahoma", 0, 15));
        printerModeCheckBox.setText(resourceMap.getString("FiscalPrinterPanel.printerModeCheckBox.text")); // NOI18N

        printWidthLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        printWidthLabel.setText(resourceMap.getString("FiscalPrinterPanel.printWidthLabel.text")); // NOI18N

        printWidthTextField.setDocument(new DigitalDocument(2));
        printWidthTextField.setFont(new java.awt.Font("Tahoma", 0, 15));

        printWidthButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        printWidthButton.setText("...");
        printWidthButton.setBorder(null);
        printWidthButton.setFocusable(false);

        widthInfoLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
        widthInfoLabel.setText(resourceMap.getString("FiscalPrinterPanel.widthInfoLabel.text")); // NOI18N

        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Two columns sit side by side with an 18-pixel gap: 193 + 18 + 192 = 403, the same width
        // given to widthInfoLabel and printerModeCheckBox. Each column holds a text field (147 or
        // 146, growing) plus a related gap and a fixed 40-pixel button under its label.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(widthInfoLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE)
            .addComponent(printerModeCheckBox, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addComponent(scrollTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(scrollLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(printWidthTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(printWidthButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(printWidthLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE)))
        );
        // The labels share a baseline group created with resizable false, so each keeps its own
        // height instead of being stretched to the tallest. Fields and buttons are fixed at 35
        // pixels, and a fixed 98-pixel gap closes the column below the checkbox.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE, false)
                    .addComponent(printWidthLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 19, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(scrollLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(printWidthTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(printWidthButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(scrollButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(scrollTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(widthInfoLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(printerModeCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(98, 98, 98))
        );

        // addTab order fixes the tab indexes: mainPanel is 0, addPanel is 1 and passwordPanel is
        // 2.
        jTabbedPane1.addTab(resourceMap.getString("FiscalPrinterPanel.mainPanel.TabConstraints.tabTitle"), mainPanel); // NOI18N

        presenterLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        presenterLabel.setText(resourceMap.getString("FiscalPrinterPanel.presenterLabel.text")); // NOI18N

        presenterComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));

        javax.swing.GroupLayout addPanelLayout = new javax.swing.GroupLayout(addPanel);
        addPanel.setLayout(addPanelLayout);
        // A minimum width of 0 lets presenterComboBox shrink below its preferred width, which
        // follows its longest title, instead of forcing the tab wider than 403.
        addPanelLayout.setHorizontalGroup(
            addPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(presenterLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE)
            .addComponent(presenterComboBox, 0, 403, Short.MAX_VALUE)
        );
        // The 78-pixel container gap at the bottom can grow without limit, so extra tab height
        // collects below the combo box rather than stretching it past 35.
        addPanelLayout.setVerticalGroup(
            addPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(addPanelLayout.createSequentialGroup()
                .addComponent(presenterLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(presenterComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(78, Short.MAX_VALUE))
        );

        // This is the second tab, at index 1, holding only the presenter label and combo box.
        jTabbedPane1.addTab(resourceMap.getString("FiscalPrinterPanel.addPanel.TabConstraints.tabTitle"), addPanel); // NOI18N

        adminPasswordLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        adminPasswordLabel.setText(resourceMap.getString("FiscalPrinterPanel.adminPasswordLabel.text")); // NOI18N

        // The argument here is 8, against 2 for the scroll and print-width fields.
        adminPasswordTextField.setDocument(new LetterDocument(8));
        adminPasswordTextField.setFont(new java.awt.Font("Tahoma", 0, 15));

        adminPasswordButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        adminPasswordButton.setText("...");
        // This gets the same flat, non-focusable, zero-margin treatment as scrollButton.
        adminPasswordButton.setBorder(null);
        adminPasswordButton.setFocusable(false);
        adminPasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

        operPasswordLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        operPasswordLabel.setText(resourceMap.getString("FiscalPrinterPanel.operPasswordLabel.text")); // NOI18N

        operPasswordTextField.setDocument(new LetterDocument(8));
        operPasswordTextField.setFont(new java.awt.Font("Tahoma", 0, 15));

        operPasswordButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        operPasswordButton.setText("...");
        // Among the four "..." buttons, only this one sets a tooltip.
        operPasswordButton.setToolTipText("...");
        operPasswordButton.setBorder(null);
        operPasswordButton.setFocusable(false);
        operPasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

        infoLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
        infoLabel.setText(resourceMap.getString("FiscalPrinterPanel.infoLabel.text")); // NOI18N
        // TOP alignment keeps the text at the top edge when the vertical group stretches the label
        // beyond its 52-pixel preferred height.
        infoLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        javax.swing.GroupLayout passwordPanelLayout = new javax.swing.GroupLayout(passwordPanel);
        passwordPanel.setLayout(passwordPanelLayout);
        // The widths repeat the main tab's: 193 + 18 + 192 = 403. The administrator row is 146 +
        // related gap + 40 + a 1-pixel gap, and infoLabel spans the full 403 below both columns.
        passwordPanelLayout.setHorizontalGroup(
            passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(passwordPanelLayout.createSequentialGroup()
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(adminPasswordLabel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, passwordPanelLayout.createSequentialGroup()
                        .addComponent(adminPasswordTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(adminPasswordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(1, 1, 1)))
                .addGap(18, 18, 18)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, passwordPanelLayout.createSequentialGroup()
                        .addComponent(operPasswordTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 146, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(operPasswordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(operPasswordLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE)))
            .addComponent(infoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE)
        );
        // Both labels share one baseline row and all four field and button controls share the
        // next, each fixed at 35. infoLabel and the trailing 20-pixel container gap can grow and
        // take any extra height.
        passwordPanelLayout.setVerticalGroup(
            passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(passwordPanelLayout.createSequentialGroup()
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(adminPasswordLabel)
                    .addComponent(operPasswordLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(adminPasswordTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(adminPasswordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(operPasswordTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(operPasswordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(infoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 52, Short.MAX_VALUE)
                .addContainerGap(20, Short.MAX_VALUE))
        );

        // This is the third tab, at index 2.
        jTabbedPane1.addTab(resourceMap.getString("FiscalPrinterPanel.passwordPanel.TabConstraints.tabTitle"), passwordPanel); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Everything spans 408 pixels. The type and port combo boxes have a minimum of 0 so long
        // entries do not widen the panel. Below the description, portLabel's fixed 69 pixels, an
        // unrelated gap and portParamsLabel (preferred 329, growing) share one row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(typeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
            .addComponent(typesComboBox, 0, 408, Short.MAX_VALUE)
            .addComponent(typeDescriptionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
            .addComponent(portsComboBox, 0, 408, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(portLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 69, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(portParamsLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE))
            .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
        );
        // The tabbed pane's minimum and maximum both equal its 177-pixel preferred height. Extra
        // height in this panel therefore stays below the tabs and does not enlarge them.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(typeLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(typesComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(typeDescriptionLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(portLabel)
                    .addComponent(portParamsLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(portsComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 177, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JPanel addPanel;
    private javax.swing.JButton adminPasswordButton;
    private javax.swing.JLabel adminPasswordLabel;
    private javax.swing.JTextField adminPasswordTextField;
    private javax.swing.JLabel infoLabel;
    /**
     * Holds the three tabs in the order they were added: main, add, password.
     */
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton operPasswordButton;
    private javax.swing.JLabel operPasswordLabel;
    private javax.swing.JTextField operPasswordTextField;
    private javax.swing.JPanel passwordPanel;
    private javax.swing.JLabel portLabel;
    private javax.swing.JLabel portParamsLabel;
    /**
     * This and the other two JComboBox fields are raw types. initComponents assigns diamond-typed
     * instances, and init gives them raw DefaultComboBoxModel models of ComboBoxItem.
     */
    private javax.swing.JComboBox portsComboBox;
    private javax.swing.JComboBox presenterComboBox;
    private javax.swing.JLabel presenterLabel;
    private javax.swing.JButton printWidthButton;
    private javax.swing.JLabel printWidthLabel;
    private javax.swing.JTextField printWidthTextField;
    private javax.swing.JCheckBox printerModeCheckBox;
    private javax.swing.JButton scrollButton;
    private javax.swing.JLabel scrollLabel;
    private javax.swing.JTextField scrollTextField;
    private javax.swing.JLabel typeDescriptionLabel;
    private javax.swing.JLabel typeLabel;
    private javax.swing.JComboBox typesComboBox;
    private javax.swing.JLabel widthInfoLabel;
    // End of variables declaration//GEN-END:variables
}
