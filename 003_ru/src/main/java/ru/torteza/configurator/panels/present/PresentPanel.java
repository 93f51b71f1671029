/*
 * Shows a type combo box above a content area, beside a panel holding save and exit buttons, and
 * swaps one of three pre-built sub-panels into the content area as the selected type changes. The
 * constructor builds the widgets and the item listener, fills the combo box with an undefined
 * entry plus network, internal and external entries, then creates the network, external and
 * internal panels once. On a new selection the listener clears the content area, adds the panel
 * matching the entry's object, asks the LazyInitializator to refresh the GUI and shows the area
 * again. Getters expose the buttons, combo box and sub-panels so other code can attach actions and
 * read values.
 */
package ru.torteza.configurator.panels.present;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;

public class PresentPanel extends JPanel {

    /**
     * Supplied by the caller and used only for its updateGui() call after each content swap.
     */
    private final LazyInitializator initializator;
    /**
     * Created once and reused, so values entered in a sub-panel survive switching to another type
     * and back.
     */
    private final NetworkPresentPanel npp;
    private final ExternalPresentPanel epp;
    private final InternalPresentPanel ipp;

    public PresentPanel(LazyInitializator initializator) {
        this.initializator = initializator;
        initComponents();
        // Entry titles come from this resource map, each passed through
        // NameExtractor.getComboBoxTitle, while each entry's object is the fixed key string the
        // listener compares against.
        ResourceMap resourceMap = Application.getInstance(Application.class).
                getContext().getResourceMap(PresentPanel.class);
        List<ComboBoxItem> items = new LinkedList<ComboBoxItem>();
        items.add(new ComboBoxItem(null, NameExtractor.getUndefinedName()));
        items.add(new ComboBoxItem("NetworkModule", NameExtractor.getComboBoxTitle(
                resourceMap.getString("PrinterPanel.type.network"))));
        items.add(new ComboBoxItem("InternalModule", NameExtractor.getComboBoxTitle(
                resourceMap.getString("PrinterPanel.type.internal"))));
        items.add(new ComboBoxItem("ExternalModule", NameExtractor.getComboBoxTitle(
                resourceMap.getString("PrinterPanel.type.external"))));
        // The item listener is already attached at this point, so any selection event raised here
        // reaches the handler before npp, epp and ipp are assigned; the entry at index 0 carries a
        // null object, so the handler adds no sub-panel for it.
        typeComboBox.setModel(new DefaultComboBoxModel(items.toArray(
                new ComboBoxItem[items.size()])));
        typeComboBox.setSelectedIndex(0);
        // Built after the combo box is set up, and only placed in the content area once the user
        // picks a matching type.
        npp = new NetworkPresentPanel();
        epp = new ExternalPresentPanel();
        ipp = new InternalPresentPanel();
    }

    public NetworkPresentPanel getNetworkPresentPanel() {
        return npp;
    }

    public ExternalPresentPanel getExternalPresentPanel() {
        return epp;
    }

    public InternalPresentPanel getInternalPresentPanel() {
        return ipp;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JButton getExitButton() {
        return exitButton;
    }

    public JComboBox getTypeComboBox() {
        return typeComboBox;
    }

    /**
     * Creates the components, styles the action panel's titled border and the buttons from the
     * resource map, wires the combo box listener, then lays out the action panel on the left with
     * the label, combo box and content panel stacked on the right.
     */
    private void initComponents() {

        actionPanel = new JPanel();
        saveButton = new JButton();
        exitButton = new JButton();
        typeLabel = new JLabel();
        typeComboBox = new JComboBox();
        contentPanel = new JPanel();

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ru.torteza.configurator.Application.class).getContext().getResourceMap(PresentPanel.class);
        actionPanel.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("actions.title"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 15))); // NOI18N

        saveButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        saveButton.setText(resourceMap.getString("actions.saveButton.text")); // NOI18N

        exitButton.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        exitButton.setText(resourceMap.getString("actions.exitButton.text")); // NOI18N

        GroupLayout actionPanelLayout = new GroupLayout(actionPanel);
        actionPanel.setLayout(actionPanelLayout);
        actionPanelLayout.setHorizontalGroup(
                actionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, actionPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(actionPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(saveButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 228, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(exitButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // The growable 374-pixel container gap above the buttons pushes save and exit to the
        // bottom of the action panel, each 35 pixels high.
        actionPanelLayout.setVerticalGroup(
                actionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, actionPanelLayout.createSequentialGroup()
                                .addContainerGap(374, Short.MAX_VALUE)
                                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        typeLabel.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        typeLabel.setText(resourceMap.getString("PresentPanel.typeLabel.text")); // NOI18N

        typeComboBox.setFont(new java.awt.Font("Tahoma", 0, 15)); // NOI18N
        // Only the combo box gets a listener here; the save and exit buttons are left for callers
        // to wire through their getters.
        typeComboBox.addItemListener(new java.awt.event.ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                typeComboBoxItemStateChanged(evt);
            }
        });

        // With BorderLayout, a sub-panel added without a constraint fills the center of the
        // content area.
        contentPanel.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The action panel keeps its preferred width with an 18-pixel gap after it, while the
        // right column (preferred 418) takes the extra horizontal space.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(actionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE)
                                        .addComponent(typeComboBox, 0, 418, Short.MAX_VALUE)
                                        .addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Vertically the content panel grows from 411 below the 35-pixel combo box, and the action
        // panel stretches alongside the whole right column.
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
                                                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 411, Short.MAX_VALUE))
                                        .addComponent(actionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
    }

    /**
     * A combo box change fires a DESELECTED event for the old item and a SELECTED event for the
     * new one, so filtering on SELECTED does the swap once per change; for example, choosing the
     * "InternalModule" entry removes whatever was shown and adds ipp.
     */
    private void typeComboBoxItemStateChanged(ItemEvent evt) {
        if (evt != null && evt.getStateChange() == ItemEvent.SELECTED) {
            // The area stays hidden while it is emptied and refilled, and is shown again only
            // after updateGui runs.
            contentPanel.setVisible(false);
            contentPanel.removeAll();
            ComboBoxItem cbi;
            String type;
            // An entry with a null object, such as the undefined one at index 0, or a type string
            // matching none of the three keys leaves the content area empty.
            if ((cbi = (ComboBoxItem) evt.getItem()) != null && (type = (String) cbi.getObject()) != null) {
                if ("NetworkModule".equals(type)) {
                    contentPanel.add(npp);
                } else if ("InternalModule".equals(type)) {
                    contentPanel.add(ipp);
                } else if ("ExternalModule".equals(type)) {
                    contentPanel.add(epp);
                }
            }
            // Runs for every SELECTED event, including those that leave the area empty.
            initializator.updateGui();
            contentPanel.setVisible(true);
        }
    }

    /**
     * Assigned in initComponents; contentPanel holds at most one sub-panel at a time because the
     * handler clears it before each add.
     */
    private JPanel actionPanel;
    private JPanel contentPanel;
    private JButton exitButton;
    private JButton saveButton;
    private JComboBox typeComboBox;
    private JLabel typeLabel;
}
