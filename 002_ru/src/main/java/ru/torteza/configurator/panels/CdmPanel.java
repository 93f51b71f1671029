/*
 * Builds the Swing form for setting up a cash dispenser. The left side is a titled column of
 * action buttons. The right side holds a device type selector and its description, a port row and
 * selector, a firmware row and a help text. The constructor runs initComponents to create and lay
 * out the components, then init fills the type selector from the cash dispenser device class. No
 * listeners are attached here, and the test button starts disabled. Only firmwareLabel of the
 * extra labels has a getter, so firmwareTitleLabel and helpLabel1 keep their construction-time
 * text.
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

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;

public class CdmPanel extends javax.swing.JPanel {

    /**
     * init needs the fields that initComponents assigns, so the two calls cannot be swapped.
     */
    public CdmPanel() {
        initComponents();
        init();
    }

    /**
     * Public so the type list can be rebuilt, and final because the constructor calls it. The
     * entries come only from the lookup, with no extra entry added. An empty list leaves the combo
     * box with no selection, while a non-empty one starts with its first item selected.
     */
    public final void init() {
        List<ComboBoxItem> model = NameExtractor.getModelByType(DeviceClass.CashDispenser);
        typesComboBox.setModel(new DefaultComboBoxModel(model.toArray(new ComboBoxItem[model.size()])));
        // Clears the ">" placeholder from initComponents; typeDescriptionLabel keeps its ">".
        portParamsLabel.setText("");
    }

    /**
     * The getters return the live components, which is the only way outside code can attach
     * listeners or change their state.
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

    public JLabel getPortParamsLabel() {
        return portParamsLabel;
    }

    public JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }

    public JButton getExitButton() {
        return exitButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JButton getTestButton() {
        return testButton;
    }

    public JButton getWorkButton() {
        return workButton;
    }

    /**
     * The text this label starts with comes from the resource map, so it shows that text until a
     * caller replaces it.
     */
    public JLabel getFirmwareLabel() {
        return firmwareLabel;
    }
    

    /**
     * Creates every component first, then sets fonts and texts, then builds the two group layouts,
     * which refer to all fields at once. Unlike the card reader form, no component is given a
     * name, and the titled border uses the default font.
     */
    private void initComponents() {

        typeLabel = new JLabel();
        typesComboBox = new JComboBox();
        portLabel = new JLabel();
        portsComboBox = new JComboBox();
        jPanel1 = new JPanel();
        scanCvdButton = new JButton();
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

        typeLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N

        // Shared keys under actions. and content. match those of CardReaderPanel; the firmware
        // texts are read from keys prefixed ValidatorPanel in this class's map.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).getContext().getResourceMap(CdmPanel.class);
        typeLabel.setText(resourceMap.getString("CdmPanel.typeLabel.text")); // NOI18N
        // The 100 by 19 minimum keeps the type label from collapsing when the right column
        // narrows.
        typeLabel.setMinimumSize(new Dimension(100, 19));

        typesComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N

        portLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        portLabel.setText(resourceMap.getString("content.portLabel.text")); // NOI18N

        portsComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N

        // The single-argument titled border draws its title in the look-and-feel default font, not
        // the 15-point Tahoma used by the buttons.
        jPanel1.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("actions.title"))); // NOI18N
        // Equal minimum and maximum width of 260 fix the action column's width.
        jPanel1.setMaximumSize(new Dimension(260, 32767));
        jPanel1.setMinimumSize(new Dimension(260, 100));

        scanCvdButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        scanCvdButton.setText(resourceMap.getString("CdmPanel.scanCdmButton.text")); // NOI18N

        testButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        testButton.setText(resourceMap.getString("CdmPanel.testButton.text")); // NOI18N
        // Starts disabled and nothing in this class enables it, so it stays unusable until a
        // caller enables it through getTestButton.
        testButton.setEnabled(false);

        scanPortsButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        scanPortsButton.setText(resourceMap.getString("actions.scanPortsButton.text")); // NOI18N

        portConfButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        portConfButton.setText(resourceMap.getString("actions.portConfButton.text")); // NOI18N

        saveButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        saveButton.setText(resourceMap.getString("actions.saveButton.text")); // NOI18N

        exitButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        exitButton.setText(resourceMap.getString("actions.exitButton.text")); // NOI18N

        workButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        workButton.setText(resourceMap.getString("CdmPanel.workButton.text")); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Each button has a preferred width of 228 and grows with jPanel1. Save and scan ports are
        // trailing-aligned with PREFERRED_SIZE as their minimum, so these two cannot shrink below
        // 228.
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
        // Top to bottom: scan and test, a separator, then work, port configuration and port scan,
        // all 35 pixels high. A gap of at least 65 then stretches to push save and exit to the
        // bottom edge.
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

        portParamsLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        portParamsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        portParamsLabel.setText(">"); // NOI18N

        typeDescriptionLabel.setText(">"); // NOI18N
        
        firmwareTitleLabel.setFont(new Font("Tahoma", 0, 15));
        firmwareTitleLabel.setText(resourceMap.getString("ValidatorPanel.firmwareTitleLabel.text")); // NOI18N
        firmwareLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        firmwareLabel.setText(resourceMap.getString("ValidatorPanel.firmwareLabel.text")); // NOI18N

        // The help text is set one size smaller, at 12 points, than the 15-point controls.
        helpLabel1.setFont(new Font("Tahoma", 0, 12));
        helpLabel1.setText(resourceMap.getString("CdmPanel.helpLabel.text"));
        
        
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontal: jPanel1 at its preferred width, a related gap, then a right column whose
        // items share a preferred width of 403. The port row splits it into portLabel, fixed at
        // 66, and portParamsLabel from 327 upward. The firmware row gives the title its natural
        // width and the value label 272 and up.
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
                    .addComponent(portParamsLabel, GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                    .addComponent(firmwareTitleLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(firmwareLabel, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE))
                    .addComponent(helpLabel1, GroupLayout.DEFAULT_SIZE, 403, Short.MAX_VALUE))
                    .addContainerGap())
        );

        // Vertical: jPanel1 stretches to the full height. The right column stacks the type label,
        // the 35-pixel type combo, the description, an 18-pixel gap, the baseline-aligned port
        // row, the port combo, the baseline-aligned firmware row, another 18-pixel gap and the
        // help label. A final gap from 0 to Short.MAX_VALUE takes the leftover height, so the
        // controls stay at the top.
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
                    .addComponent(helpLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(0,0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
    }

    /**
     * Set only in initComponents and never exposed, so its text cannot change after construction.
     */
    private JLabel firmwareTitleLabel;
    /**
     * The one firmware-row label with a getter, making it the place where outside code can show a
     * value.
     */
    private JLabel firmwareLabel;
    private JLabel helpLabel1;

    private JButton exitButton;
    private JPanel jPanel1;
    private JSeparator jSeparator1;
    private JButton portConfButton;
    private JLabel portLabel;
    /**
     * Blank after init; outside code fills it through getPortParamsLabel.
     */
    private JLabel portParamsLabel;
    private JComboBox portsComboBox;
    private JButton saveButton;
    private JButton scanCvdButton;
    private JButton scanPortsButton;
    private JButton testButton;
    private JLabel typeDescriptionLabel;
    private JLabel typeLabel;
    private JComboBox typesComboBox;
    /**
     * Placed in the action column between the separator and port configuration, and reached
     * through getWorkButton.
     */
    private JButton workButton;
}
