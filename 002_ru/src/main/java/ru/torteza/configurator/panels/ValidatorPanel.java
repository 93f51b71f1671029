/*
 * Builds a Swing panel for setting up a cash-acceptor device: a fixed-width column of action
 * buttons inside a titled sub-panel on the left, and a stretchable column on the right showing the
 * device type choice, the port choice, port parameters, firmware text and two help lines. The
 * panel only creates, labels and lays out its widgets and attaches no listeners, so other code
 * reaches the buttons, combo boxes and labels through the getters to add behaviour and change
 * text. The constructor runs the layout setup first and then init(), which loads the type list and
 * clears the port-parameter label. Most visible text is read from the application framework's
 * resource map for this class.
 */
package ru.torteza.configurator.panels;

import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;

/**
 * Keeps no state besides widget references; its preferred size comes from the GroupLayout set in
 * initComponents, not from fixed bounds.
 */
public class ValidatorPanel extends javax.swing.JPanel {
    
    public ValidatorPanel() {
        // initComponents must run before init, because init uses typesComboBox and
        // portParamsLabel, which stay null until initComponents creates them; swapping the two
        // calls would throw a NullPointerException.
        initComponents();
        init();
    }
    
    /**
     * Declared final so the call from the constructor cannot run a subclass override before that
     * subclass is set up. Calling it again rebuilds the type list from scratch and drops the
     * current selection.
     */
    public final void init(){
        // The returned list is used without a null check, because size() and toArray are called on
        // it directly.
        List<ComboBoxItem> model = NameExtractor.getModelByType(DeviceClass.CashAcceptor);
        // The presized array gives DefaultComboBoxModel a ComboBoxItem[]; that constructor selects
        // the first element when the array is not empty, so with three entries the first is shown,
        // and with none nothing is selected.
        typesComboBox.setModel(new DefaultComboBoxModel<>(model.toArray(new ComboBoxItem [model.size()])));
        // Replaces the ">" placeholder set in initComponents with empty text, so nothing shows
        // until outside code writes the port parameters.
        portParamsLabel.setText("");
    }

    /**
     * Each getter returns the live widget, so any listener or text a caller sets shows up in this
     * panel at once; nothing in this class fills portsComboBox, so callers must load the ports
     * themselves.
     */
    public JComboBox getPortsComboBox() {return portsComboBox;}
    public JComboBox getTypesComboBox() {return typesComboBox;}
    public JButton getScanPortsButton() {return scanPortsButton;}
    public JButton getScanValidatorButton() {return scanValidatorButton;}
    public JButton getPortConfButton() { return portConfButton; }
    public JLabel getPortParamsLabel() { return portParamsLabel; }
    public JLabel getTypeDescriptionLabel() { return typeDescriptionLabel; }
    public JButton getExitButton() { return exitButton; }
    public JButton getSaveButton() { return saveButton; }
    public JButton getTestButton() { return testButton; }
    public JButton getWorkButton() { return workButton; }
    public JLabel getFirmwareLabel() { return firmwareLabel; }
    
    
    /**
     * Creates every widget, sets fonts and texts, then builds two GroupLayouts: one for the action
     * sub-panel jPanel1 and one for this panel as a whole.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All widgets are created before any property is set, because both layouts below refer to
        // every one of them.
        typeLabel = new JLabel();
        typesComboBox = new JComboBox<>();
        portLabel = new JLabel();
        portsComboBox = new JComboBox<>();
        jPanel1 = new JPanel();
        scanValidatorButton = new JButton();
        testButton = new JButton();
        scanPortsButton = new JButton();
        portConfButton = new JButton();
        saveButton = new JButton();
        exitButton = new JButton();
        jSeparator1 = new JSeparator();
        workButton = new JButton();
        portParamsLabel = new JLabel();
        typeDescriptionLabel = new JLabel();
        firmwareTitleLabel = new JLabel();
        firmwareLabel = new JLabel();
        helpLabel1 = new JLabel();
        helpLabel2 = new JLabel();

        typeLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        // One resource map, resolved for ValidatorPanel, serves keys with three different prefixes
        // (ValidatorPanel., content. and actions.), so all of them must be found through this
        // class's resources.
        ResourceMap resourceMap = Application.getInstance(
            Application.class).getContext().getResourceMap(
            ValidatorPanel.class);
        typeLabel.setText(resourceMap.getString(
            "ValidatorPanel.typeLabel.text"));
        // A 100x19 minimum stops the type caption from collapsing when the window is made small.
        typeLabel.setMinimumSize(new java.awt.Dimension(100, 19));

        typesComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N

        portLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        portLabel.setText(resourceMap.getString(
            "content.portLabel.text"));

        portsComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N

        // A null base border lets BorderFactory use the look-and-feel default, while the title
        // font matches the 15-point Tahoma used on the other widgets.
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, 
                resourceMap.getString("actions.title"), 
                TitledBorder.DEFAULT_JUSTIFICATION, 
                TitledBorder.DEFAULT_POSITION, 
                new Font("Tahoma", 0, 15)));

        // The maximum width of 260 with unlimited height (32767, Short.MAX_VALUE), together with
        // the 260x100 minimum, fixes the action column's width, so the right column takes all
        // horizontal resizing.
        jPanel1.setMaximumSize(new java.awt.Dimension(260, 32767));
        jPanel1.setMinimumSize(new java.awt.Dimension(260, 100));

        scanValidatorButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        scanValidatorButton.setText(resourceMap.getString(
            "ValidatorPanel.scanValidatorButton.text"));

        testButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        testButton.setText(resourceMap.getString(
            "ValidatorPanel.testButton.text"));

        scanPortsButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        scanPortsButton.setText(resourceMap.getString(
            "actions.scanPortsButton.text"));

        portConfButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        portConfButton.setText(resourceMap.getString(
            "actions.portConfButton.text"));

        saveButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        saveButton.setText(resourceMap.getString(
            "actions.saveButton.text"));

        exitButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        exitButton.setText(resourceMap.getString(
            "actions.exitButton.text"));

        workButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        workButton.setText(resourceMap.getString(
            "ValidatorPanel.workButton.text"));

        // All eight components share one leading-aligned column, each with a preferred width of
        // 228 and able to stretch; 228 plus the two container gaps fits within the 260-pixel bound
        // set above.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(scanValidatorButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(testButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(exitButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(saveButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(workButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(portConfButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(scanPortsButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each button is fixed at 35 px high. The gap before saveButton has a preferred size of 86
        // and can grow to Short.MAX_VALUE, so extra height pushes Save and Exit to the bottom
        // while the other buttons stay at the top.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(scanValidatorButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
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
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 86, Short.MAX_VALUE)
                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        portParamsLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        // Right alignment places the port parameters at the far edge of the row they share with
        // portLabel.
        portParamsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        portParamsLabel.setText(">");

        // Keeps the ">" placeholder until a caller sets a description through
        // getTypeDescriptionLabel, because init does not clear this label.
        typeDescriptionLabel.setText(">");

        firmwareTitleLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        firmwareTitleLabel.setText(resourceMap.getString(
            "ValidatorPanel.firmwareTitleLabel.text"));

        firmwareLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        firmwareLabel.setText(resourceMap.getString(
            "ValidatorPanel.firmwareLabel.text"));

        // Both help lines use 12 point, smaller than the 15 point used everywhere else in the
        // panel.
        helpLabel1.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        helpLabel1.setText(resourceMap.getString(
            "ValidatorPanel.helpLabel1.text"));

        helpLabel2.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        helpLabel2.setText(resourceMap.getString(
            "ValidatorPanel.helpLabel2.text"));

        // Horizontally, jPanel1 keeps its preferred width, followed by an 18 px gap and the right
        // column, whose widgets stretch from a preferred width of 396. portLabel is fixed at 66 px
        // and firmwareTitleLabel takes its natural width, while the value label next to each takes
        // the rest of the row.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(typeDescriptionLabel, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
                    .addComponent(typesComboBox, 0, 396, Short.MAX_VALUE)
                    .addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
                    .addComponent(portsComboBox, 0, 396, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(portLabel, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(portParamsLabel, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(firmwareTitleLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(firmwareLabel, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE))
                    .addComponent(helpLabel1, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
                    .addComponent(helpLabel2, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, jPanel1 spans the full height beside the right column. The right column
        // stacks its rows with 18 px gaps between groups, keeps both combo boxes at 35 px and
        // aligns each caption/value label pair on its text baseline.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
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
                        .addComponent(helpLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(helpLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * These fields are assigned only in initComponents. firmwareTitleLabel, helpLabel1,
     * helpLabel2, jPanel1, jSeparator1, portLabel and typeLabel have no getters, so their text
     * stays as loaded from resources.
     */
    private JButton exitButton;
    private JLabel firmwareLabel;
    private JLabel firmwareTitleLabel;
    private JLabel helpLabel1;
    private JLabel helpLabel2;
    private JPanel jPanel1;
    private JSeparator jSeparator1;
    private JButton portConfButton;
    private JLabel portLabel;
    private JLabel portParamsLabel;
    /**
     * This box gets no model here, so it starts with an empty default model until outside code
     * fills it.
     */
    private JComboBox portsComboBox;
    private JButton saveButton;
    private JButton scanPortsButton;
    private JButton scanValidatorButton;
    private JButton testButton;
    private JLabel typeDescriptionLabel;
    private JLabel typeLabel;
    /**
     * init replaces this box's model with ComboBoxItem entries for the cash-acceptor device class.
     */
    private JComboBox typesComboBox;
    private JButton workButton;
    // End of variables declaration//GEN-END:variables
}
