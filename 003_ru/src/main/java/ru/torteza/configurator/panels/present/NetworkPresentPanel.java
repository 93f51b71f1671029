/*
 * Builds a form with a driver choice and cost, host and port rows, where each of the last three
 * rows pairs a text field with a narrow button. Every component is exposed through a getter so
 * other code can read values and attach behavior. The constructor first lets initComponents create
 * and lay out the widgets, then replaces the cost and port documents with DigitalDocument
 * instances and fills the driver combo box. Labels take their text from the application's resource
 * map for this class, while the buttons get neither text nor listeners here.
 */
package ru.torteza.configurator.panels.present;

import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.elements.DigitalDocument;

public class NetworkPresentPanel extends JPanel {
    
    /**
     * Order matters: the fields stay null until initComponents runs, so the document swaps and the
     * combo model below must come after it.
     */
    public NetworkPresentPanel() {
        initComponents();
        // Setting a new document discards whatever the field's previous document held;
        // DigitalDocument gets 4 here and 5 for the port field.
        costTextField.setDocument(new DigitalDocument(4));
        portTextField.setDocument(new DigitalDocument(5));
        List<ComboBoxItem> items = new LinkedList<ComboBoxItem>();
        // The first entry carries a null object with the undefined-name title, so a caller reading
        // getObject() from the selection gets null when no driver is chosen and "Leader" when the
        // second entry is picked.
        items.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        items.add(new ComboBoxItem("Leader", NameExtractor.getComboBoxTitle("Leader")));
        driverComboBox.setModel(new DefaultComboBoxModel(items.toArray(
                new ComboBoxItem [items.size()])));
        // Starts the form on the undefined entry at index 0.
        driverComboBox.setSelectedIndex(0);
    }
    
    /**
     * The getters hand out the live components rather than their values, so callers read text,
     * swap documents or add listeners directly; this panel keeps no state beyond these fields.
     */
    public JButton getCostButton() {
        return costButton;
    }
    
    public JLabel getCostLabel() {
        return costLabel;
    }
    
    public JTextField getCostTextField() {
        return costTextField;
    }
    
    public JComboBox getDriverComboBox() {
        return driverComboBox;
    }
    
    public JLabel getDriverLabel() {
        return driverLabel;
    }
    
    public JButton getHostButton() {
        return hostButton;
    }
    
    public JLabel getHostLabel() {
        return hostLabel;
    }
    
    public JTextField getHostTextField() {
        return hostTextField;
    }
    
    public JButton getPortButton() {
        return portButton;
    }
    
    public JLabel getPortLabel() {
        return portLabel;
    }
    
    public JTextField getPortTextField() {
        return portTextField;
    }
    
    /**
     * Creates every component first, then sets fonts and resource-map texts, then builds a
     * GroupLayout on this panel; the layout calls need all eleven fields assigned, so creation has
     * to come first.
     */
    private void initComponents() {

        driverLabel = new javax.swing.JLabel();
        driverComboBox = new javax.swing.JComboBox();
        costLabel = new javax.swing.JLabel();
        costTextField = new javax.swing.JTextField();
        costButton = new javax.swing.JButton();
        hostLabel = new javax.swing.JLabel();
        hostTextField = new javax.swing.JTextField();
        hostButton = new javax.swing.JButton();
        portLabel = new javax.swing.JLabel();
        portTextField = new javax.swing.JTextField();
        portButton = new javax.swing.JButton();

        driverLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        // The resource map is looked up for NetworkPresentPanel.class, so the label keys below
        // resolve against this class's resources.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ru.torteza.configurator.Application.class).getContext().getResourceMap(NetworkPresentPanel.class);
        driverLabel.setText(resourceMap.getString("NetworkPresentPanel.driverLabel.text")); // NOI18N

        driverComboBox.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N

        costLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        costLabel.setText(resourceMap.getString("NetworkPresentPanel.costLabel.text")); // NOI18N

        costTextField.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N

        hostLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        hostLabel.setText(resourceMap.getString("hostLabel.text")); // NOI18N

        hostTextField.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N

        portLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        portLabel.setText(resourceMap.getString("NetworkPresentPanel.portLabel.text")); // NOI18N

        portTextField.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N

        // Horizontally every label and the combo box span the full width (preferred 392,
        // growable), while each text field grows from 346 next to a button fixed at 40 pixels,
        // with each field-and-button pair aligned to the trailing edge.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(driverLabel, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
                        .addComponent(driverComboBox, 0, 392, Short.MAX_VALUE)
                        .addComponent(costLabel, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(costTextField, GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(costButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(hostTextField, GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                        .addComponent(hostLabel, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
                        .addComponent(portLabel, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(portTextField, GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(portButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
        );
        // Vertically the rows stack top to bottom: a label, a related gap, a 35-pixel control row,
        // then an 18-pixel gap before the next label, ending with a 30-pixel gap below the port
        // row; the host label is fixed at 19 pixels high and its row aligns field and button on
        // the baseline, the others on the leading edge.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(driverLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(driverComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(costLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(costButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(costTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(hostLabel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(hostTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(portLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(portTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(portButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                                .addGap(30, 30, 30))
        );
    }

    /**
     * Assigned only in initComponents and then handed out by the getters.
     */
    private JButton costButton;
    private JLabel costLabel;
    private JTextField costTextField;
    private JComboBox driverComboBox;
    private JLabel driverLabel;
    private JButton hostButton;
    private JLabel hostLabel;
    private JTextField hostTextField;
    private JButton portButton;
    private JLabel portLabel;
    private JTextField portTextField;
}
