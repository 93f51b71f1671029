/*
 * Builds a Swing form for a DeviceClass.FiscalController device, with an action column on the left
 * and a type selector, its description and a serial-number row on the right. Choosing a type
 * writes the selection into the maps of the shared LazyInitializator and then asks it to refresh
 * the GUI. The serial-number row is hidden at construction. It is shown only while the selected
 * item wraps a DeviceType. Other controls are handed to callers through getters so that they can
 * attach their own behaviour.
 */
package ru.torteza.configurator.panels;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;

/**
 * Unlike the card-dispenser panel, this one reacts to its own type combo and writes the result
 * into shared state.
 */
public class FiscalControllerPanel extends JPanel {
    /**
     * Shared with other code. This panel writes the FiscalController entries of its device-type
     * and device-name maps and triggers its updateGui.
     */
    private final LazyInitializator initializator;

    /**
     * The field is assigned before initComponents, which registers the item listener that reads
     * it, so the listener reads the constructor argument rather than an unset field.
     */
    public FiscalControllerPanel(LazyInitializator initializator) {
        this.initializator = initializator;
        
        initComponents();
        init();
    }

    /**
     * Replaces the type model with the ComboBoxItem list for DeviceClass.FiscalController. It
     * resets no labels, unlike the card-dispenser panel's init.
     */
    public final void init() {
        List<ComboBoxItem> tempModel = NameExtractor.getModelByType(DeviceClass.FiscalController);
        // A zero-length array makes toArray allocate one of exactly the list's size.
        typesComboBox.setModel(new DefaultComboBoxModel(
                tempModel.toArray(new ComboBoxItem[0])));

    }

    public JButton getExitButton() {
        return exitButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JLabel getTypeLabel() {
        return typeLabel;
    }

    /**
     * Typed to ComboBoxItem, matching the field, so callers get the items without casting.
     */
    public JComboBox<ComboBoxItem> getTypesComboBox() {
        return typesComboBox;
    }

    public JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }
    
    /**
     * The three serial-number controls are returned even while hidden, and their visibility is
     * switched only by the type combo's handler.
     */
    public JButton getSerialSNButton() {
        return serialSNButton;
    }

    public JLabel getSerialSNLabel() {
        return serialSNLabel;
    }

    public JTextField getSerialSNTextField() {
        return serialSNTextField;
    }

    /**
     * A scan button sits at the top of the action column; this class attaches no listener to it.
     */
    public JButton getScanButton() {
        return scanButton;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The action container and its separator are locals with no field or getter, so they live
        // on only inside the layout.
        JPanel jPanel1 = new javax.swing.JPanel();
        exitButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        scanButton = new javax.swing.JButton();
        JSeparator jSeparator1 = new javax.swing.JSeparator();
        serialSNLabel = new javax.swing.JLabel();
        serialSNTextField = new javax.swing.JTextField();
        serialSNButton = new javax.swing.JButton();
        typeLabel = new javax.swing.JLabel();
        typesComboBox = new javax.swing.JComboBox<>();
        typeDescriptionLabel = new javax.swing.JLabel();

        setName("Form"); // NOI18N

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.jdesktop.application.Application.class).getContext().getResourceMap(FiscalControllerPanel.class);
        // Unlike the card-dispenser panel, the titled border gets an explicit 15-point font so
        // that its caption matches the buttons.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, resourceMap.getString("actions.title"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 15))); // NOI18N
        jPanel1.setMaximumSize(new java.awt.Dimension(260, 32767));
        jPanel1.setMinimumSize(new java.awt.Dimension(260, 100));
        jPanel1.setName("jPanel1"); // NOI18N

        exitButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        exitButton.setText(resourceMap.getString("actions.exitButton.text")); // NOI18N
        exitButton.setName("exitButton"); // NOI18N

        saveButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        saveButton.setText(resourceMap.getString("actions.saveButton.text")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N

        scanButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        scanButton.setText(resourceMap.getString("FiscalControllerPanel.scanButton.text")); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        serialSNLabel.setText(resourceMap.getString("serialSNLabel.text")); // NOI18N
        serialSNLabel.setName("serialSNLabel"); // NOI18N

        // deriveFont changes only the size to 15 and keeps the field's default font family and
        // style.
        serialSNTextField.setFont(serialSNTextField.getFont().deriveFont(15.0f));
        serialSNTextField.setName("serialSNTextField"); // NOI18N

        // A fixed "..." caption, not a resource string; the button sits to the right of the serial
        // text field.
        serialSNButton.setText("..."); // NOI18N
        serialSNButton.setName("serialSNButton"); // NOI18N
        
        // The row is hidden before the layout is built. GroupLayout honours visibility by default,
        // so the hidden label, field and button take no space until serialVisible(true) runs.
        serialVisible(false);

        GroupLayout actionsPanelLayout = new GroupLayout(jPanel1);
        jPanel1.setLayout(actionsPanelLayout);
        // All three buttons and the separator stretch together, with preferred width 228 and no
        // upper bound, inside the 260-pixel action column.
        actionsPanelLayout.setHorizontalGroup(
            actionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(actionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(actionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(exitButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(saveButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(scanButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Scan sits at the top and save and exit at the bottom. The gap between them has a minimum
        // of 155 and no upper bound, so extra height grows only that gap.
        actionsPanelLayout.setVerticalGroup(
            actionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, actionsPanelLayout.createSequentialGroup()
                .addComponent(scanButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 155, Short.MAX_VALUE)
                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        typeLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        typeLabel.setText(resourceMap.getString("FiscalControllerPanel.typeLabel.text")); // NOI18N
        typeLabel.setName("typeLabel"); // NOI18N

        typesComboBox.setFont(new java.awt.Font("Tahoma", 0, 15));
        typesComboBox.setName("typesComboBox"); // NOI18N
        // Every item event, both selections and deselections, goes to
        // typeComboBoxItemStateChanged.
        typesComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                typeComboBoxItemStateChanged(evt);
            }
        });

        // A ">" placeholder that nothing in this class replaces.
        typeDescriptionLabel.setText(">");
        typeDescriptionLabel.setName("typeDescriptionLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The right column sits 18 pixels from the action panel. The serial text field prefers 438
        // pixels and shares its row with the "..." button, while the other right-hand components
        // prefer 396.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(typeDescriptionLabel, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
                    .addComponent(typesComboBox, 0, 396, Short.MAX_VALUE)
                    .addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
                    .addComponent(serialSNLabel, 0, 396, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(serialSNTextField, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(serialSNButton)))
                .addContainerGap())
        );
        // The type caption, the combo (fixed 35 pixels) and the description are stacked, then an
        // 18-pixel gap plus an unrelated gap, then the serial caption, with the text field and
        // button baseline-aligned beneath it.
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
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(serialSNLabel)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(serialSNTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(serialSNButton))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                .addContainerGap())
        );
    }

    /**
     * JComboBox fires DESELECTED for the old item before SELECTED for the new one, so one change
     * of choice arrives here twice. Example: moving from a DeviceType item to one without a
     * DeviceType hides the row on DESELECTED, then on SELECTED clears both map entries and leaves
     * the row hidden.
     */
    private void typeComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {

        // The row is hidden up front so that it ends visible only when the SELECTED branch below
        // finds a DeviceType.
        serialVisible(false);

        // A DESELECTED event or a null event only hides the row and leaves the maps and GUI
        // untouched.
        if (evt != null && evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {

            // A null object also fails instanceof, so an item that wraps nothing goes to the
            // clearing branch.
            if (((ComboBoxItem)evt.getItem()).getObject() instanceof DeviceType) {
                DeviceType dt = (DeviceType) ((ComboBoxItem)evt.getItem()).getObject();
                // Only the type map is updated here; any device name already stored under
                // FiscalController stays as it was.
                initializator.getDeviceTypes().put(DeviceClass.FiscalController, dt);
                
                serialVisible(true);
            } else {
                // Both the name and type entries are set to null, not removed, so the
                // FiscalController key stays present with null values.
                initializator.getDeviceNames().put(DeviceClass.FiscalController, null);
                initializator.getDeviceTypes().put(DeviceClass.FiscalController, null);
            }

            // Runs once per SELECTED event, after the map writes, so the refresh sees the new
            // entries.
            initializator.updateGui();
        }
    }

    /**
     * The caption, text field and button are always shown or hidden together, keeping the serial
     * row consistent.
     */
    private void serialVisible(boolean visible) {
        serialSNLabel.setVisible(visible);
        serialSNTextField.setVisible(visible);
        serialSNButton.setVisible(visible);
    }


    /**
     * Assigned only inside initComponents; the serial-number controls among them start hidden.
     */
    private javax.swing.JButton exitButton;
    private javax.swing.JButton serialSNButton;
    private javax.swing.JLabel serialSNLabel;
    private javax.swing.JButton scanButton;
    private javax.swing.JTextField serialSNTextField;
    private javax.swing.JButton saveButton;
    private javax.swing.JLabel typeDescriptionLabel;
    private javax.swing.JLabel typeLabel;
    private javax.swing.JComboBox<ComboBoxItem> typesComboBox;

}
