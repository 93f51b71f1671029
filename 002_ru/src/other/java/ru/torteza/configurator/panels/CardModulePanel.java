/*
 * Lays out a configuration form for a card module: a type selector, a checkbox, a host field and a
 * port field with a button beside each, plus Save and Exit in a titled action panel. The
 * constructor builds the components in initComponents. It then replaces the combo's placeholder
 * strings with three ComboBoxItem entries and selects the first one, whose key is null. The
 * host/port block and the checkbox start hidden, and the panel adds no listeners to its four
 * buttons. Getters hand the components to callers, who show, wire and read them.
 */
package ru.torteza.configurator.panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.elements.DigitalDocument;

/**
 * A plain JPanel with no own state beyond its child components; every value lives in those
 * components and is read back through the getters.
 */
public class CardModulePanel
    extends JPanel
{

    private JButton saveButton;
    private JButton exitButton;

    /**
     * Left-hand column holding Save and Exit at its bottom under a titled border.
     */
    private JPanel actionPanel;
    private JButton hostButton;
    private JLabel hostLabel;
    private JTextField hostTextField;
    private JButton portButton;
    private JLabel portLabel;
    private JTextField portTextField;
    private JLabel typeLabel;
    /**
     * Raw type; after construction its model holds ComboBoxItem objects, not the Strings set in
     * initComponents.
     */
    private JComboBox typeComboBox;
    private JCheckBox useDefsCheckBox;
    /**
     * Wraps the host and port labels, fields and buttons so they can be shown or hidden as one
     * block; hidden by the constructor.
     */
    private JPanel contentPanel;
    /**
     * Blank spacer at the bottom of the right column, below the flexible gap.
     */
    private JLabel jLabel1;

    public CardModulePanel() {
        initComponents();
        // Same class resource map as in initComponents, looked up again here to localize the type
        // titles.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(CardModulePanel.class);
        List<ComboBoxItem> items = new LinkedList<>();
        // First entry has a null key and the undefined name, standing for no type chosen; the
        // other two pair a fixed type key with a localized, NameExtractor-formatted title.
        items.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        items.add(new ComboBoxItem("Torteza", NameExtractor.getComboBoxTitle(resourceMap.getString("CardModulePanel.type.torteza"))));
        items.add(new ComboBoxItem("verifone-vx700", NameExtractor.getComboBoxTitle(resourceMap.getString("CardModulePanel.type.verifone"))));
        // Replaces the four placeholder strings from initComponents; the array is built from the
        // list in insertion order, so index 0 is the undefined entry.
        typeComboBox.setModel(new DefaultComboBoxModel(items.toArray(new ComboBoxItem[items.size()])));
        // Clears the selection and then selects index 0, so the combo starts on the undefined
        // entry.
        typeComboBox.setSelectedItem(null);
        typeComboBox.setSelectedIndex(0);
        // Installs a DigitalDocument built with 5 in place of the field's default document, so
        // that document governs what text the port field accepts.
        portTextField.setDocument(new DigitalDocument(5));
        // Both start hidden and stay hidden unless a caller makes them visible through
        // contentPanel's children or getUseDefsCheckBox.
        contentPanel.setVisible(false);
        useDefsCheckBox.setVisible(false);
    }

    /**
     * Save, Exit, host and port buttons have no listeners here; callers attach behaviour through
     * these getters.
     */
    public JButton getExitButton() {
        return exitButton;
    }

    public JButton getHostButton() {
        return hostButton;
    }

    public JTextField getHostTextField() {
        return hostTextField;
    }

    public JButton getPortButton() {
        return portButton;
    }

    public JTextField getPortTextField() {
        return portTextField;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    /**
     * Callers read the selection as a ComboBoxItem; index 0 carries the null key.
     */
    public JComboBox getTypeComboBox() {
        return typeComboBox;
    }

    public JCheckBox getUseDefsCheckBox() {
        return useDefsCheckBox;
    }

    /**
     * Labels are exposed too, so callers can change their text or visibility alongside the fields.
     */
    public JLabel getHostLabel() {
        return hostLabel;
    }

    public JLabel getPortLabel() {
        return portLabel;
    }

     // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        actionPanel = new JPanel();
        saveButton = new JButton();
        exitButton = new JButton();
        typeLabel = new JLabel();
        typeComboBox = new JComboBox<>();
        useDefsCheckBox = new JCheckBox();
        contentPanel = new JPanel();
        hostTextField = new JTextField();
        hostLabel = new JLabel();
        portLabel = new JLabel();
        hostButton = new JButton();
        portButton = new JButton();
        portTextField = new JTextField();
        jLabel1 = new JLabel();

        // Component names are fixed strings used as resource keys, not shown to the user.
        setName("Form"); // NOI18N

        // Captions come from this class's resource map, so the texts below change with the bundle,
        // not the code.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(CardModulePanel.class);
        actionPanel.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("actions.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 15))); // NOI18N
        actionPanel.setName("actionPanel"); // NOI18N
        // Preferred size 260 by 378; the outer horizontal layout keeps the action panel at its
        // preferred width.
        actionPanel.setPreferredSize(new Dimension(260, 378));

        saveButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        saveButton.setText(resourceMap.getString("actions.saveButton.text")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N

        exitButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        exitButton.setText(resourceMap.getString("actions.exitButton.text")); // NOI18N
        exitButton.setName("exitButton"); // NOI18N

        GroupLayout actionPanelLayout = new GroupLayout(actionPanel);
        actionPanel.setLayout(actionPanelLayout);
        actionPanelLayout.setHorizontalGroup(
                actionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, actionPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(actionPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(saveButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                                        .addComponent(exitButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // The leading gap has a minimum of 338 and grows without limit, pushing Save and Exit to
        // the panel's bottom, each 35 px high.
        actionPanelLayout.setVerticalGroup(
                actionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, actionPanelLayout.createSequentialGroup()
                                .addContainerGap(338, Short.MAX_VALUE)
                                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        typeLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        typeLabel.setText(resourceMap.getString("CardModulePanel.typeLabel.text")); // NOI18N
        typeLabel.setName("typeLabel"); // NOI18N

        typeComboBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        // Placeholder items, overwritten by the constructor's setModel call.
        typeComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        typeComboBox.setName("typeComboBox"); // NOI18N
        // Forwards selection events to typeComboBoxItemStateChanged, including those raised by the
        // constructor's setModel and setSelectedIndex calls.
        typeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                typeComboBoxItemStateChanged(evt);
            }
        });

        useDefsCheckBox.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        useDefsCheckBox.setText(resourceMap.getString("CardModulePanel.useDefsCheckBox.text")); // NOI18N
        useDefsCheckBox.setBorder(null);
        useDefsCheckBox.setName("useDefsCheckBox"); // NOI18N
        // A ChangeListener fires on any model change, such as rollover or press, not only on
        // checking and unchecking.
        useDefsCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                useDefsCheckBoxStateChanged(evt);
            }
        });

        contentPanel.setName("contentPanel"); // NOI18N

        hostTextField.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        hostTextField.setName("hostTextField"); // NOI18N

        hostLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        hostLabel.setText(resourceMap.getString("CardModulePanel.hostLabel.text")); // NOI18N
        hostLabel.setName("hostLabel"); // NOI18N

        portLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        portLabel.setText(resourceMap.getString("CardModulePanel.portLabel.text")); // NOI18N
        portLabel.setName("portLabel"); // NOI18N

        // Neither side button gets text or an icon here; callers must set any caption.
        hostButton.setName("hostButton"); // NOI18N

        portButton.setName("portButton"); // NOI18N

        portTextField.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        portTextField.setName("portTextField"); // NOI18N

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        // Each field grows from 391 px while its 40 px button stays fixed beside it; the labels
        // span the full 437 px width.
        contentPanelLayout.setHorizontalGroup(
                contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                                .addComponent(hostTextField, GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                        .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                                .addComponent(portTextField, GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(portButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                        .addComponent(portLabel, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
                        .addComponent(hostLabel, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
        );
        // Host row above port row, fields and buttons 35 px high, separated by an 18 px gap, with
        // the remaining space left below.
        contentPanelLayout.setVerticalGroup(
                contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(contentPanelLayout.createSequentialGroup()
                                .addComponent(hostLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(hostTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(portLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(portButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(portTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // A single space gives the spacer label a nonzero height so it still occupies its row.
        jLabel1.setText(" ");
        jLabel1.setName("jLabel1"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The action panel keeps its preferred width at the left, 18 px from a right column whose
        // members all share one width starting at 437 px.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(typeComboBox, 0, 437, Short.MAX_VALUE)
                                        .addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
                                        .addComponent(useDefsCheckBox, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
                                        .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // The right column stacks label, combo, checkbox and content block; a gap of at least 171
        // px then pushes the spacer to the bottom. The action panel beside it is at least 453 px
        // tall.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(typeLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(typeComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addComponent(useDefsCheckBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(contentPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 171, Short.MAX_VALUE)
                                                .addComponent(jLabel1))
                                        .addComponent(actionPanel, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE))
                                .addContainerGap())
        );
    }// </editor-fold>

    private void useDefsCheckBoxStateChanged(ChangeEvent evt) {
    }

    private void typeComboBoxItemStateChanged(ItemEvent evt) {
    }
}
