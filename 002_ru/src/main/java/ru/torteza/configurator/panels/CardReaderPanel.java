/*
 * Builds the Swing form for setting up a card reader. The left side is a fixed-width titled column
 * of action buttons. The right side holds a device type selector, a description label, a port
 * parameters label and a port selector. The constructor first creates and lays out every component
 * in initComponents, then init fills the type selector, so init relies on fields that
 * initComponents assigns. The panel attaches no listeners itself; other code reaches the buttons,
 * combo boxes and labels through the getters, which return the live components, and wires
 * behaviour there.
 */
package ru.torteza.configurator.panels;

import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.lookup.DeviceDescription;

public class CardReaderPanel extends javax.swing.JPanel {

    /**
     * Order matters here: init writes to typesComboBox and portParamsLabel, which are still null
     * until initComponents has run, so swapping the two calls would throw a NullPointerException.
     */
    public CardReaderPanel() {
        initComponents();
        init();
    }

    /**
     * Public so callers can rebuild the type list later, and final so no subclass can override a
     * method that the constructor calls. Each call installs a fresh combo box model, so any
     * earlier selection is replaced.
     */
    public final void init() {
        // The list returned here is extended in place on the next lines, so it has to accept add.
        List<ComboBoxItem> model = NameExtractor.getModelByCategoryDeviceDescription("crd");
        // Builds one extra type entry outside the lookup, under the same category string as the
        // lookup call. Its third argument is the second one upper-cased with Locale.ENGLISH, so
        // the result does not depend on the default locale; under a Turkish locale, for example, a
        // lowercase i would otherwise map to a dotted capital.
        DeviceDescription dd = new DeviceDescription("crd", "smartcardio", "smartcardio".toUpperCase(Locale.ENGLISH), "");
        // Appended last, so it follows every looked-up entry. After this the list is never empty,
        // and DefaultComboBoxModel selects the first element of a non-empty array, so the selector
        // always starts with an item chosen.
        model.add(new ComboBoxItem(dd,dd.getName()));
        // The array is sized to the list so that toArray fills it instead of allocating a new one.
        typesComboBox.setModel(new DefaultComboBoxModel(model.toArray(new ComboBoxItem[model.size()])));
        // Clears the ">" placeholder that initComponents put into the port parameters label;
        // typeDescriptionLabel keeps its ">" until other code sets it.
        portParamsLabel.setText("");
    }

    /**
     * Each getter hands out the component itself, so listeners, text or enabled state set by the
     * caller act directly on what this panel shows.
     */
    public JButton getExitButton() {
        return exitButton;
    }

    public JButton getPortConfButton() {
        return portConfButton;
    }

    public JComboBox getPortsComboBox() {
        return portsComboBox;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JButton getScanPortsButton() {
        return scanPortsButton;
    }

    public JButton getScanReaderButton() {
        return scanReaderButton;
    }

    public JButton getTestButton() {
        return testButton;
    }

    public JLabel getTypeLabel() {
        return typeLabel;
    }

    public JComboBox getTypesComboBox() {
        return typesComboBox;
    }

    public JLabel getPortParamsLabel() {
        return portParamsLabel;
    }

    public JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }
    

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created before any is configured because the group layouts further
        // down refer to all of them at once.
        jPanel1 = new javax.swing.JPanel();
        exitButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        scanReaderButton = new javax.swing.JButton();
        testButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        portConfButton = new javax.swing.JButton();
        scanPortsButton = new javax.swing.JButton();
        typeLabel = new javax.swing.JLabel();
        typesComboBox = new javax.swing.JComboBox();
        typeDescriptionLabel = new javax.swing.JLabel();
        portLabel = new javax.swing.JLabel();
        portParamsLabel = new javax.swing.JLabel();
        portsComboBox = new javax.swing.JComboBox();

        // Each component is given a name equal to its field name; nothing in this class reads
        // these names back.
        setName("Form"); // NOI18N

        // The resource map for this class supplies every visible string. Keys under actions. and
        // content. are the same ones CdmPanel reads, while the CardReaderPanel. keys belong to
        // this form alone.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).getContext().getResourceMap(CardReaderPanel.class);
        // A null border argument makes the titled border wrap the look-and-feel default border.
        // The title uses the same plain 15-point Tahoma as the controls, where style 0 is
        // Font.PLAIN.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("actions.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 15))); // NOI18N
        // Minimum and maximum width are both 260, so the action column keeps a fixed width while
        // its height may grow up to 32767.
        jPanel1.setMaximumSize(new java.awt.Dimension(260, 32767));
        jPanel1.setMinimumSize(new java.awt.Dimension(260, 100));
        jPanel1.setName("jPanel1"); // NOI18N

        exitButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        exitButton.setText(resourceMap.getString("actions.exitButton.text")); // NOI18N
        exitButton.setName("exitButton"); // NOI18N

        saveButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        saveButton.setText(resourceMap.getString("actions.saveButton.text")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N

        scanReaderButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        scanReaderButton.setText(resourceMap.getString("CardReaderPanel.scanReaderButton.text")); // NOI18N
        scanReaderButton.setName("scanReaderButton"); // NOI18N

        testButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        testButton.setText(resourceMap.getString("CardReaderPanel.testReaderButton.text")); // NOI18N
        testButton.setName("testButton"); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        portConfButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        portConfButton.setText(resourceMap.getString("actions.portConfButton.text")); // NOI18N
        portConfButton.setName("portConfButton"); // NOI18N

        scanPortsButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        scanPortsButton.setText(resourceMap.getString("actions.scanPortsButton.text")); // NOI18N
        scanPortsButton.setName("scanPortsButton"); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Buttons and separator share one column with a preferred width of 228 that grows to fill
        // jPanel1, with a container gap on either side.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(saveButton, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(exitButton, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(scanReaderButton, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(testButton, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(portConfButton, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(scanPortsButton, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Top to bottom: scan reader and test, a separator, port configuration and port scan, then
        // a gap of at least 94 that stretches and pushes save and exit to the bottom edge. Every
        // button is fixed at 35 pixels high.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(scanReaderButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(testButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(portConfButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scanPortsButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 94, Short.MAX_VALUE)
                .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        typeLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        typeLabel.setText(resourceMap.getString("CardReaderPanel.typeLabel.text")); // NOI18N
        typeLabel.setName("typeLabel"); // NOI18N

        typesComboBox.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        typesComboBox.setName("typesComboBox"); // NOI18N

        // The ">" is a placeholder, and init leaves this one in place.
        typeDescriptionLabel.setText(">"); // NOI18N
        typeDescriptionLabel.setName("typeDescriptionLabel"); // NOI18N

        portLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        portLabel.setText(resourceMap.getString("content.portLabel.text")); // NOI18N
        portLabel.setName("portLabel"); // NOI18N

        portParamsLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        portParamsLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // Right alignment keeps any parameter text at the far end of the row it shares with
        // portLabel; init replaces this placeholder with empty text.
        portParamsLabel.setText(">"); // NOI18N
        portParamsLabel.setName("portParamsLabel"); // NOI18N

        portsComboBox.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        portsComboBox.setName("portsComboBox"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontal: jPanel1 at its preferred width, an 18-pixel gap, then the right column,
        // whose items share a preferred width of 326 and take any extra width. The port row splits
        // that width into portLabel, fixed at 66, an unrelated gap, and portParamsLabel, which
        // starts at 250 and grows.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(typesComboBox, 0, 326, Short.MAX_VALUE)
                    .addComponent(typeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
                    .addComponent(typeDescriptionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(portLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 66, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(portParamsLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                    .addComponent(portsComboBox, 0, 326, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertical: the right column stacks the type label, the 35-pixel type combo, the
        // description, an 18-pixel gap, and the port row with both labels baseline-aligned, then
        // the 35-pixel port combo. Beside it, jPanel1 has an unbounded maximum height, so it
        // stretches to the panel's full height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(typeLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(typesComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(typeDescriptionLabel)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(portLabel)
                            .addComponent(portParamsLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(portsComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton exitButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JButton portConfButton;
    private javax.swing.JLabel portLabel;
    /**
     * Starts blank once init has run; only a caller holding it from getPortParamsLabel changes it
     * afterwards.
     */
    private javax.swing.JLabel portParamsLabel;
    private javax.swing.JComboBox portsComboBox;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton scanPortsButton;
    private javax.swing.JButton scanReaderButton;
    private javax.swing.JButton testButton;
    private javax.swing.JLabel typeDescriptionLabel;
    private javax.swing.JLabel typeLabel;
    /**
     * Holds the ComboBoxItem entries installed by init; as a raw JComboBox its selected item comes
     * back typed as Object.
     */
    private javax.swing.JComboBox typesComboBox;
    // End of variables declaration//GEN-END:variables
}
