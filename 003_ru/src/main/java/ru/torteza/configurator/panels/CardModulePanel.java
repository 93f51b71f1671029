/*
 * Builds a form for picking a card module type from a combo box and entering a host and a port,
 * with save and exit buttons in a titled column on the left. The constructor runs initComponents
 * to create and lay out every component. It then swaps in a three-entry type model, selects its
 * first entry, routes port input through a DigitalDocument, and hides the host/port group and the
 * check box. The panel attaches no listeners to its buttons; the getters hand the components to
 * outside code, which can attach listeners, read the values and show the hidden parts.
 */
package ru.torteza.configurator.panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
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

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.elements.DigitalDocument;

@SuppressWarnings("serial")
public class CardModulePanel extends JPanel {
    private JPanel       actionPanel;
    private JPanel       contentPanel;
    private JButton      exitButton;
    private JButton      hostButton;
    private JLabel       hostLabel;
    private JTextField   hostTextField;
    private JLabel       jLabel1;
    private JButton      portButton;
    private JLabel       portLabel;
    private JTextField   portTextField;
    private JButton      saveButton;
    /**
     * Raw JComboBox; once the constructor has run, its model holds ComboBoxItem entries, so
     * getSelectedItem returns one of those.
     */
    private JComboBox typeComboBox;
    private JLabel       typeLabel;
    private JCheckBox    useDefsCheckBox;

    /**
     * These getters return the components themselves, so callers can add listeners and read or
     * change their state directly.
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

    public JComboBox getTypeComboBox() {
        return typeComboBox;
    }

    public JCheckBox getUseDefsCheckBox() {
        return useDefsCheckBox;
    }

    public JLabel getHostLabel() {
        return hostLabel;
    }

    public JLabel getPortLabel() {
        return portLabel;
    }

    /** Creates new form CardModulePanel */
    public CardModulePanel() {
        // initComponents must run first, since every step below uses the components it creates.
        initComponents();
        // Unlike initComponents, this lookup asks for the base Application class.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(CardModulePanel.class);
        List<ComboBoxItem> items = new LinkedList<ComboBoxItem>();
        // The first entry carries null as its first argument, with the undefined name from
        // NameExtractor as its shown text.
        items.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        // The other two entries carry a fixed type string ("Torteza", "verifone-vx700") and a
        // title built from this class's resource string through NameExtractor.getComboBoxTitle.
        items.add(new ComboBoxItem("Torteza", NameExtractor.getComboBoxTitle(resourceMap.getString("CardModulePanel.type.torteza"))));
        items.add(new ComboBoxItem("verifone-vx700", NameExtractor.getComboBoxTitle(resourceMap.getString("CardModulePanel.type.verifone"))));
        // Replaces the four-string model set in initComponents; a DefaultComboBoxModel built from
        // an array selects its first element, so index 0 is already selected here.
        typeComboBox.setModel(new DefaultComboBoxModel<ComboBoxItem>(items.toArray(new ComboBoxItem[] {})));
        // Clearing the selection first makes the next call a real change, so item listeners get a
        // SELECTED event for the first entry instead of no event.
        typeComboBox.setSelectedItem(null);
        typeComboBox.setSelectedIndex(0);
        // Port text goes through a DigitalDocument built with 5 instead of the field's default
        // document.
        portTextField.setDocument(new DigitalDocument(5));
        // The host and port inputs start hidden; outside code reaches them through the getters.
        contentPanel.setVisible(false);
        useDefsCheckBox.setVisible(false);
    }

    /**
     * Creates every component, sets fonts, resource texts and names, then builds three
     * GroupLayouts: one for actionPanel, one for contentPanel and one for the panel as a whole.
     */
    private void initComponents() {
        actionPanel = new JPanel();
        saveButton = new JButton();
        exitButton = new JButton();
        typeLabel = new JLabel();
        typeComboBox = new JComboBox();
        useDefsCheckBox = new JCheckBox();
        contentPanel = new JPanel();
        hostTextField = new JTextField();
        hostLabel = new JLabel();
        portLabel = new JLabel();
        hostButton = new JButton();
        portButton = new JButton();
        portTextField = new JTextField();
        jLabel1 = new JLabel();

        // The panel and each component are given a name with setName so they can be identified by
        // name.
        setName("Form"); // NOI18N

        // The cast requires the running application instance to be
        // ru.torteza.configurator.Application. Any other Application subclass throws
        // ClassCastException here.
        ResourceMap resourceMap = Application.getInstance(ru.torteza.configurator.Application.class).getContext().getResourceMap(CardModulePanel.class);
        // The action column's border is titled from the actions.title resource, in the 15-point
        // Tahoma used for the other texts here.
        actionPanel.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("actions.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                new Font("Tahoma", 0, 15))); // NOI18N
        actionPanel.setName("actionPanel"); // NOI18N
        // The outer layout keeps actionPanel at its preferred size, so this 260 by 378 sets the
        // column's width.
        actionPanel.setPreferredSize(new Dimension(260, 378));

        saveButton.setFont(new Font("Tahoma", 0, 15));
        saveButton.setText(resourceMap.getString("actions.saveButton.text")); // NOI18N
        saveButton.setName("saveButton"); // NOI18N

        exitButton.setFont(new Font("Tahoma", 0, 15));
        exitButton.setText(resourceMap.getString("actions.exitButton.text")); // NOI18N
        exitButton.setName("exitButton"); // NOI18N

        GroupLayout actionPanelLayout = new GroupLayout(actionPanel);
        actionPanel.setLayout(actionPanelLayout);
        // Save and exit fill the action column's width, preferring 228 and able to grow.
        actionPanelLayout.setHorizontalGroup(actionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING,
                actionPanelLayout.createSequentialGroup().addContainerGap()
                        .addGroup(actionPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(saveButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                                .addComponent(exitButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)).addContainerGap()));
        // A flexible gap of at least 338 above the buttons pushes both 35-high buttons to the
        // bottom of the action panel, with exit below save.
        actionPanelLayout.setVerticalGroup(actionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING,
                actionPanelLayout.createSequentialGroup().addContainerGap(338, Short.MAX_VALUE).addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addContainerGap()));

        typeLabel.setFont(new Font("Tahoma", 0, 15));
        typeLabel.setText(resourceMap.getString("CardModulePanel.typeLabel.text")); // NOI18N
        typeLabel.setName("typeLabel"); // NOI18N

        typeComboBox.setFont(new Font("Tahoma", 0, 15));
        // This four-string model lasts only until the constructor installs the ComboBoxItem
        // entries.
        typeComboBox.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        typeComboBox.setName("typeComboBox"); // NOI18N
        // Item events go to typeComboBoxItemStateChanged, including those caused by the
        // constructor's own selection calls.
        typeComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                typeComboBoxItemStateChanged(evt);
            }
        });

        useDefsCheckBox.setFont(new Font("Tahoma", 0, 15));
        useDefsCheckBox.setText(resourceMap.getString("CardModulePanel.useDefsCheckBox.text")); // NOI18N
        useDefsCheckBox.setBorder(null);
        useDefsCheckBox.setName("useDefsCheckBox"); // NOI18N
        // A ChangeListener on a check box fires on any button model change, such as rollover,
        // press or arming, not only when the box is ticked.
        useDefsCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                useDefsCheckBoxStateChanged(evt);
            }
        });

        contentPanel.setName("contentPanel"); // NOI18N

        hostTextField.setFont(new Font("Tahoma", 0, 15));
        hostTextField.setName("hostTextField"); // NOI18N

        hostLabel.setFont(new Font("Tahoma", 0, 15));
        hostLabel.setText(resourceMap.getString("CardModulePanel.hostLabel.text")); // NOI18N
        hostLabel.setName("hostLabel"); // NOI18N

        portLabel.setFont(new Font("Tahoma", 0, 15));
        portLabel.setText(resourceMap.getString("CardModulePanel.portLabel.text")); // NOI18N
        portLabel.setName("portLabel"); // NOI18N

        // hostButton and portButton get no text or font here; the layout gives each a fixed width
        // of 40.
        hostButton.setName("hostButton"); // NOI18N

        portButton.setName("portButton"); // NOI18N

        portTextField.setFont(new Font("Tahoma", 0, 15));
        portTextField.setName("portTextField"); // NOI18N

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        // Each text field stretches from a preferred width of 391 while its button stays 40 wide
        // at its right; both labels span the full 437.
        contentPanelLayout.setHorizontalGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                GroupLayout.Alignment.TRAILING,
                contentPanelLayout.createSequentialGroup().addComponent(hostTextField, GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addGroup(
                GroupLayout.Alignment.TRAILING,
                contentPanelLayout.createSequentialGroup().addComponent(portTextField, GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(portButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addComponent(portLabel, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
                .addComponent(hostLabel, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE));
        // Top to bottom: host label, a host row 35 high, an 18 gap, port label, a port row 35
        // high, and any spare height left free below.
        contentPanelLayout.setVerticalGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                contentPanelLayout.createSequentialGroup().addComponent(hostLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(hostTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18).addComponent(portLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(portButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addComponent(portTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // A one-space label at the bottom of the right column, placed after the flexible gap in
        // the vertical group.
        jLabel1.setText(" "); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // actionPanel keeps its preferred width on the left, 18 pixels from a right column in
        // which the type label, combo box, check box, contentPanel and spacer share one width that
        // grows with the panel.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(
                                        layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(typeComboBox, 0, 437, Short.MAX_VALUE).addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
                                                .addComponent(useDefsCheckBox, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE).addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE))
                                .addContainerGap()));
        // The right column stacks the label, a 35-high combo box, an 18 gap, a 35-high check box
        // and contentPanel, then a gap of at least 171 before the spacer; actionPanel runs
        // alongside, preferring 453 and growing with the panel.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(typeLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(typeComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(useDefsCheckBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(contentPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 171, Short.MAX_VALUE).addComponent(jLabel1)).addComponent(actionPanel, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE))
                        .addContainerGap()));
    }

    private void useDefsCheckBoxStateChanged(javax.swing.event.ChangeEvent evt) {
    }

    private void typeComboBoxItemStateChanged(ItemEvent evt) {
    }

}
