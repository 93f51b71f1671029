/*
 * Builds a Swing form for a DeviceClass.CardDispenser device: a fixed-width column of action
 * buttons on the left, and on the right a type selector, a port selector and information labels.
 * The constructor lays out every control first, then init() fills the type list from NameExtractor
 * and blanks the port-parameters label. The panel registers no listeners itself. Callers reach
 * each interactive control and label through its getter, and they attach any behaviour from
 * outside.
 */
package ru.torteza.configurator.panels;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;

/**
 * The panel keeps no state beyond its Swing components. Every field is assigned once in
 * initComponents, and the getters hand out those same instances.
 */
public class CvdPanel extends JPanel {

    /**
     * The order matters: init() writes into typesComboBox and portParamsLabel, so initComponents
     * must run first or those fields would still be null.
     */
    public CvdPanel() {
        initComponents();
        init();
    }

    /**
     * Can be called again after construction. Each call replaces the whole combo model with a
     * fresh list and empties the port-parameters label again. Being final, it cannot be
     * overridden, so the call from the constructor never dispatches into a subclass before that
     * subclass has set its own fields.
     */
    public final void init() {
        // The list holds ComboBoxItem entries for the DeviceClass.CardDispenser class; the combo
        // shows them in the order the list has them.
        List<ComboBoxItem> tempModel = NameExtractor.getModelByType(DeviceClass.CardDispenser);
        // The array is presized to the list length, so toArray fills it in place rather than
        // allocating a second one. With three items the model gets a three-element array, and
        // DefaultComboBoxModel starts with the first of them selected.
        typesComboBox.setModel(new DefaultComboBoxModel(
                tempModel.toArray(new ComboBoxItem[tempModel.size()])));

        // initComponents leaves ">" here as a placeholder; after construction the label is empty
        // until a caller sets real port parameters.
        portParamsLabel.setText("");
    }


    /**
     * The combo is created empty and never filled in this class, so it holds no ports until a
     * caller adds them.
     */
    public JComboBox getPortsComboBox() {
        return portsComboBox;
    }

    public JComboBox getTypesComboBox() {
        return typesComboBox;
    }

    public JButton getScanPortsButton() {
        return scanPortsButton;
    }

    public JButton getScanCvdButton() {
        return scanCvdButton;
    }

    public JButton getPortConfButton() {
        return portConfButton;
    }

    /**
     * Right-aligned and on the same baseline row as the port caption, so text written here by a
     * caller sits to the right of that caption.
     */
    public JLabel getPortParamsLabel() {
        return portParamsLabel;
    }

    /**
     * Starts as ">", and init() does not clear it, unlike the port-parameters label.
     */
    public JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }

    public JButton getExitButton() {
        return exitButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    /**
     * Returned disabled, because initComponents turns it off and nothing in this class turns it
     * back on.
     */
    public JButton getTestButton() {
        return testButton;
    }

    public JButton getWorkButton() {
        return workButton;
    }

    /**
     * Its initial text comes from the resource map under a ValidatorPanel key, not a CvdPanel key.
     */
    public JLabel getFirmwareLabel() {
        return firmwareLabel;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Every component is created before any is configured, because the two GroupLayout blocks
        // below refer to all of them at once.
        typeLabel = new javax.swing.JLabel();
        typesComboBox = new javax.swing.JComboBox();
        portLabel = new javax.swing.JLabel();
        portsComboBox = new javax.swing.JComboBox();
        jPanel1 = new javax.swing.JPanel();
        scanCvdButton = new javax.swing.JButton();
        testButton = new javax.swing.JButton();
        scanPortsButton = new javax.swing.JButton();
        portConfButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        exitButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        workButton = new javax.swing.JButton();
        portParamsLabel = new javax.swing.JLabel();
        typeDescriptionLabel = new javax.swing.JLabel();
        firmwareTitleLabel = new javax.swing.JLabel();
        firmwareLabel = new javax.swing.JLabel();
        helpLabel1 = new javax.swing.JLabel();

        typeLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        // A single resource map, looked up for this class, supplies every translated caption
        // below, including the keys prefixed with content, actions and ValidatorPanel.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).getContext().getResourceMap(CvdPanel.class);
        typeLabel.setText(resourceMap.getString("CvdPanel.typeLabel.text")); // NOI18N
        typeLabel.setMinimumSize(new java.awt.Dimension(100, 19));

        typesComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));

        portLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        portLabel.setText(resourceMap.getString("content.portLabel.text")); // NOI18N

        portsComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));

        // Minimum and maximum width are both 260, so the action column keeps a constant width
        // while its height may grow up to 32767.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("actions.title"))); // NOI18N
        jPanel1.setMaximumSize(new java.awt.Dimension(260, 32767));
        jPanel1.setMinimumSize(new java.awt.Dimension(260, 100));

        scanCvdButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        scanCvdButton.setText(resourceMap.getString("CvdPanel.scanCvdButton.text")); // NOI18N

        testButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        testButton.setText(resourceMap.getString("CvdPanel.testButton.text")); // NOI18N
        // The test button starts disabled; the other buttons start enabled.
        testButton.setEnabled(false);

        scanPortsButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        scanPortsButton.setText(resourceMap.getString("actions.scanPortsButton.text")); // NOI18N

        portConfButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        portConfButton.setText(resourceMap.getString("actions.portConfButton.text")); // NOI18N

        saveButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        saveButton.setText(resourceMap.getString("actions.saveButton.text")); // NOI18N

        exitButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        exitButton.setText(resourceMap.getString("actions.exitButton.text")); // NOI18N

        workButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        workButton.setText(resourceMap.getString("CvdPanel.workButton.text")); // NOI18N

        // All eight buttons and the separator share one parallel horizontal group with preferred
        // width 228 and no upper bound. Each therefore stretches to the same column width between
        // the container gaps.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(scanCvdButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(testButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(exitButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(saveButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(workButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(portConfButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(scanPortsButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 228, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Buttons are fixed at 35 pixels high. Only the gap before the save button (minimum 65,
        // unbounded maximum) can grow, so any extra panel height goes there and keeps save and
        // exit at the bottom. With the separator, three buttons sit above the gap and four below
        // the separator group.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(scanCvdButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(testButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(workButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(portConfButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scanPortsButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 65, Short.MAX_VALUE)
                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        portParamsLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        portParamsLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // Placeholder only: init() replaces this text with an empty string straight after
        // construction.
        portParamsLabel.setText(">");

        typeDescriptionLabel.setText(">");

        firmwareTitleLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        // Both firmware texts are read under ValidatorPanel keys from this panel's own resource
        // map.
        firmwareTitleLabel.setText(resourceMap.getString("ValidatorPanel.firmwareTitleLabel.text")); // NOI18N

        firmwareLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        firmwareLabel.setText(resourceMap.getString("ValidatorPanel.firmwareLabel.text")); // NOI18N

        helpLabel1.setFont(new java.awt.Font("Tahoma", 0, 12));
        helpLabel1.setText(resourceMap.getString("CvdPanel.helpLabel.text")); // NOI18N

        // In the outer layout the action panel keeps its preferred width. The right column starts
        // at 403 pixels and takes all extra horizontal space, since its components have no upper
        // bound.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(typeDescriptionLabel, GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE)
                    .addComponent(typesComboBox, 0, 403, Short.MAX_VALUE)
                    .addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE)
                    .addComponent(portsComboBox, 0, 403, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(portLabel, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(portParamsLabel, GroupLayout.DEFAULT_SIZE, 325, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(firmwareTitleLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(firmwareLabel, GroupLayout.DEFAULT_SIZE, 257, Short.MAX_VALUE))
                    .addComponent(helpLabel1, GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The action panel stretches to the full height (maximum Short.MAX_VALUE), while the right
        // column stacks from the top: type caption, type combo (fixed 35), description, an
        // 18-pixel gap, the port caption row, port combo (fixed 35), the firmware row, 18 pixels,
        // then the help text. Each caption pair is baseline-aligned.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(typeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(typesComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(typeDescriptionLabel)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(portLabel)
                            .addComponent(portParamsLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(portsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(firmwareTitleLabel)
                            .addComponent(firmwareLabel))
                        .addGap(18, 18, 18)
                        .addComponent(helpLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
    }

    /**
     * Assigned only inside initComponents, so all of these are non-null once the constructor
     * returns.
     */
    private javax.swing.JButton exitButton;
    private javax.swing.JLabel firmwareLabel;
    private javax.swing.JLabel firmwareTitleLabel;
    private javax.swing.JLabel helpLabel1;
    /**
     * The titled container for the action buttons; it has no getter, so callers cannot reach it
     * directly.
     */
    private javax.swing.JPanel jPanel1;
    /**
     * Separates the scan and test buttons from the work, port and scan-ports group in the action
     * column.
     */
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JButton portConfButton;
    private javax.swing.JLabel portLabel;
    private javax.swing.JLabel portParamsLabel;
    private javax.swing.JComboBox portsComboBox;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton scanCvdButton;
    private javax.swing.JButton scanPortsButton;
    private javax.swing.JButton testButton;
    private javax.swing.JLabel typeDescriptionLabel;
    private javax.swing.JLabel typeLabel;
    private javax.swing.JComboBox typesComboBox;
    private javax.swing.JButton workButton;

}
