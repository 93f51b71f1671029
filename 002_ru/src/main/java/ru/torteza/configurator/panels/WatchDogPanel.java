/*
 * Builds a Swing screen for configuring a watchdog device and hands its widgets to outside code,
 * which attaches all behaviour through the getters. The layout has three parts: a left column of
 * action buttons, a stack of type and port selectors, and three tabs: a blank main tab, a tab with
 * two short numeric fields each paired with a button, and a table mapping switch ids to channels.
 * The constructor first builds every widget, then loads the type list for DeviceClass.WatchDog,
 * then gives the two text fields their DigitalDocument. The mapping table is filled in this order:
 * setMappingRows writes the ids, setChannel fills in channels, and setChannelColumnModel supplies
 * the choices for the channel editor.
 */
package ru.torteza.configurator.panels;

import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.elements.DigitalDocument;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.watchdog.SwitchMap;

/**
 * Every widget field stays null until initComponents runs, so the constructor must call it before
 * anything else touches the fields.
 */
public class WatchDogPanel extends javax.swing.JPanel {

    /**
     * Second tab, holding the modem channel and reboot timeout rows; its height is capped at 250
     * pixels.
     */
    private JPanel addTabPanel;
    private JButton exitButton;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator2;
    /**
     * First tab; its layout holds only a stretchable empty gap, so it shows nothing.
     */
    private JPanel mainTabPanel;
    private JPanel mappingTabPanel;
    /**
     * Two-column table: column 0 holds switch ids and is read-only, column 1 holds channels and is
     * editable. It is created disabled.
     */
    private JTable mappingTable;
    private JButton modemChannelButton;
    private JLabel modemChannelLabel;
    private JTextField modemChannelTextField;
    private JButton portConfButton;
    private JLabel portLabel;
    private JLabel portParamsLabel;
    /**
     * No model is set on this combo here, so it stays empty until outside code fills it.
     */
    private JComboBox portsComboBox;
    private JButton rebootPcTimeoutButton;
    private JLabel rebootPcTimeoutLabel;
    private JTextField rebootPcTimeoutTextField;
    private JButton saveButton;
    private JButton scanPortsButton;
    private JButton scanWatchDogButton;
    private JTabbedPane tabbedPane;
    private JButton testButton;
    private JLabel typeDescriptionLabel;
    private JLabel typeLabel;
    /**
     * Its model is replaced on every call to init.
     */
    private JComboBox typesComboBox;

    /**
     * Order matters: init and the setDocument calls use fields that only exist after
     * initComponents has run.
     */
    public WatchDogPanel() {
        initComponents();
        init();
        myInit();

        // Each field gets its own DigitalDocument instance; if the two fields shared one Document,
        // they would show the same text.
        modemChannelTextField.setDocument(new DigitalDocument(2));
        rebootPcTimeoutTextField.setDocument(new DigitalDocument(2));

    }

    /**
     * Rebuilds the type list from NameExtractor each time it is called. DefaultComboBoxModel
     * selects the first item of a non-empty array, so a call resets the selection to the first
     * type; an empty list leaves nothing selected.
     */
    public final void init() {
        List<ComboBoxItem> model = NameExtractor.getModelByType(DeviceClass.WatchDog);

        typesComboBox.setModel(new DefaultComboBoxModel<ComboBoxItem>(
                model.toArray(new ComboBoxItem[model.size()])));

        // Clears the ">" placeholder that initComponents put on this label.
        portParamsLabel.setText("");

    }

    private void myInit() {
    }

    /**
     * Wraps the given channel items in a new combo box and installs it as the editor of column 1.
     * Each call replaces the previous editor. Column 1 always exists because initComponents builds
     * a two-column model. A value picked in the editor is stored in the table model as the
     * ComboBoxItem itself.
     */
    public void setChannelColumnModel(List<ComboBoxItem> channelsModel) {
        TableColumn channelColumn = mappingTable.getColumnModel().getColumn(1);
        JComboBox comboBox = new JComboBox(new DefaultComboBoxModel(channelsModel.toArray(new ComboBoxItem[channelsModel.size()])));
        channelColumn.setCellEditor(new DefaultCellEditor(comboBox));
    }

    /**
     * These getters expose the widgets so that controller code can add listeners and read values;
     * the panel registers no listeners of its own.
     */
    public JComboBox getPortsComboBox() {
        return portsComboBox;
    }

    public JButton getScanPortsButton() {
        return scanPortsButton;
    }

    public JButton getExitButton() {
        return exitButton;
    }

    public JButton getPortConfButton() {
        return portConfButton;
    }

    public JLabel getPortParamsLabel() {
        return portParamsLabel;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JButton getScanWatchDogButton() {
        return scanWatchDogButton;
    }

    public JLabel getTypeDescriptionLabel() {
        return typeDescriptionLabel;
    }

    public JComboBox getTypesComboBox() {
        return typesComboBox;
    }

    public JButton getTestButton() {
        return testButton;
    }

    public JButton getModemChannelButton() {
        return modemChannelButton;
    }

    public JTextField getModemChannelTextField() {
        return modemChannelTextField;
    }

    public JLabel getModemChannelLabel() {
        return modemChannelLabel;
    }

    public JButton getRebootPcTimeoutButton() {
        return rebootPcTimeoutButton;
    }

    public JLabel getRebootPcTimeoutLabel() {
        return rebootPcTimeoutLabel;
    }

    public JTextField getRebootPcTimeoutTextField() {
        return rebootPcTimeoutTextField;
    }

    public JPanel getMappingTabPanel() {
        return mappingTabPanel;
    }

    public JTable getMappingTable() {
        return mappingTable;
    }

    /**
     * Drops every row. The cast only works while the table keeps the DefaultTableModel set in
     * initComponents; a different model set through getMappingTable would make it throw
     * ClassCastException.
     */
    public void clearMappingTable() {
        ((DefaultTableModel) mappingTable.getModel()).setRowCount(0);
    }

    /**
     * Scans column 0 from the top for the first id equal to the given one, writes the channel into
     * column 1 of that row, and stops. If no row matches, nothing changes. A null id throws
     * NullPointerException at equals. Example: for rows with ids 3, 5, 7, setChannel(5, item)
     * skips row 0 and sets cell (1,1).
     */
    public void setChannel(Integer id, ComboBoxItem channel) {
        int rowCount = mappingTable.getModel().getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // Integer.equals matches only Integer cell values, which is what setMappingRows
            // stores.
            if (id.equals(mappingTable.getModel().getValueAt(i, 0))) {
                mappingTable.getModel().setValueAt(channel, i, 1);
                break;
            }
        }
    }

    /**
     * Resizes the table to the number of switch ids and writes the ids into column 0 in the set's
     * iteration order. setRowCount keeps the leading rows, so their old channel cells survive.
     * Example: 4 old rows and ids {1,2} leave 2 rows with new ids and their previous channels.
     * Call clearMappingTable first for a fresh table.
     */
    public void setMappingRows(SwitchMap watchDogDescriptor) {
        Set<Integer> switches = watchDogDescriptor.getSwitchIds();
        int i = 0;
        ((DefaultTableModel) mappingTable.getModel()).setRowCount(switches.size());
        for (Integer id : switches) {
            // The post-increment puts the first id in row 0 and the last one in row size minus 1.
            mappingTable.getModel().setValueAt(id, i++, 0);
        }
    }



    /**
     * Creates all widgets, sets their texts from the application ResourceMap for this class, and
     * lays them out with nested GroupLayouts. Fonts are Tahoma, style 0 (plain), size 15.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel2 = new JPanel();
        scanWatchDogButton = new JButton();
        testButton = new JButton();
        jSeparator2 = new JSeparator();
        portConfButton = new JButton();
        scanPortsButton = new JButton();
        exitButton = new JButton();
        saveButton = new JButton();
        typeLabel = new JLabel();
        typesComboBox = new JComboBox();
        typeDescriptionLabel = new JLabel();
        portLabel = new JLabel();
        portsComboBox = new JComboBox();
        portParamsLabel = new JLabel();
        tabbedPane = new JTabbedPane();
        mainTabPanel = new JPanel();
        addTabPanel = new JPanel();
        modemChannelLabel = new JLabel();
        modemChannelTextField = new JTextField();
        modemChannelButton = new JButton();
        rebootPcTimeoutButton = new JButton();
        rebootPcTimeoutLabel = new JLabel();
        rebootPcTimeoutTextField = new JTextField();
        mappingTabPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        mappingTable = new JTable();

        // Texts are looked up by key, and the empty Object array passes no format arguments to
        // getString.
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(WatchDogPanel.class);
        // The 0, 0 arguments are TitledBorder's default justification and position. The 260-pixel
        // maximum width keeps the action column narrow.
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, resourceMap.getString("actions.title", new Object[0]), 0, 0, new Font("Tahoma", 0, 15))); // NOI18N
        jPanel2.setMaximumSize(new Dimension(260, 800));

        scanWatchDogButton.setFont(new Font("Tahoma", 0, 15));
        scanWatchDogButton.setText(resourceMap.getString("WatchDogPanel.scanWatchDogButton.text", new Object[0])); // NOI18N

        testButton.setFont(new Font("Tahoma", 0, 15));
        testButton.setText(resourceMap.getString("WatchDogPanel.testButton.text", new Object[0])); // NOI18N

        portConfButton.setFont(new Font("Tahoma", 0, 15));
        portConfButton.setText(resourceMap.getString("actions.portConfButton.text", new Object[0])); // NOI18N

        scanPortsButton.setFont(new Font("Tahoma", 0, 15));
        scanPortsButton.setText(resourceMap.getString("actions.scanPortsButton.text", new Object[0])); // NOI18N

        exitButton.setFont(new Font("Tahoma", 0, 15));
        exitButton.setText(resourceMap.getString("actions.exitButton.text", new Object[0])); // NOI18N

        saveButton.setFont(new Font("Tahoma", 0, 15));
        saveButton.setText(resourceMap.getString("actions.saveButton.text", new Object[0])); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Every button and the separator share one parallel column 228 pixels wide that can
        // stretch without limit, so all of them take the same width.
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup().addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE).addComponent(testButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE).addComponent(scanWatchDogButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE).addComponent(portConfButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE).addComponent(scanPortsButton, GroupLayout.PREFERRED_SIZE, 228, Short.MAX_VALUE).addComponent(exitButton, GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE).addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 228, Short.MAX_VALUE)).addContainerGap()));
        // Buttons are fixed at 35 pixels high. The gap before the save button prefers 188 pixels
        // and can grow without limit, so save and exit stay at the bottom while the other buttons
        // stay at the top.
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                jPanel2Layout.createSequentialGroup().addComponent(scanWatchDogButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(testButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(portConfButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(scanPortsButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 188, Short.MAX_VALUE)
                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(exitButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addContainerGap()));

        typeLabel.setFont(new Font("Tahoma", 0, 15));
        typeLabel.setText(resourceMap.getString("WatchDogPanel.typeLabel.text", new Object[0])); // NOI18N

        typesComboBox.setFont(new Font("Tahoma", 0, 15));
        typesComboBox.setMaximumRowCount(15);

        // This ">" placeholder stays until outside code sets the text; init clears only the port
        // parameters label.
        typeDescriptionLabel.setText(">");

        portLabel.setFont(new Font("Tahoma", 0, 15));
        portLabel.setText(resourceMap.getString("content.portLabel.text", new Object[0])); // NOI18N

        portsComboBox.setFont(new Font("Tahoma", 0, 15));

        portParamsLabel.setFont(new Font("Tahoma", 0, 15));
        // Right alignment puts the port parameters at the far end of the row they share with the
        // port label.
        portParamsLabel.setHorizontalAlignment(JLabel.RIGHT);
        portParamsLabel.setText(">");

        tabbedPane.setFont(new Font("Tahoma", 0, 15));

        GroupLayout mainTabPanelLayout = new GroupLayout(mainTabPanel);
        mainTabPanel.setLayout(mainTabPanelLayout);
        // A single zero-minimum gap that can stretch lets the empty main tab take whatever size
        // the tab pane gives it.
        mainTabPanelLayout.setHorizontalGroup(
                mainTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));
        mainTabPanelLayout.setVerticalGroup(
                mainTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 0, Short.MAX_VALUE));

        // Tabs are added in the order main, additional, mapping, so their indices are 0, 1 and 2.
        tabbedPane.addTab(resourceMap.getString("WathcDogPanel.main.tabTitle", new Object[0]), mainTabPanel); // NOI18N

        // The maximum height of 250 keeps the additional tab from growing taller; its preferred
        // size is 400 by 250.
        addTabPanel.setMaximumSize(new Dimension(32767, 250));
        addTabPanel.setPreferredSize(new Dimension(400, 250));

        modemChannelLabel.setFont(new Font("Tahoma", 0, 15));
        modemChannelLabel.setText(resourceMap.getString("WatchDogPanel.modemChannelLabel.text", new Object[0])); // NOI18N

        modemChannelTextField.setFont(new Font("Tahoma", 0, 15));

        rebootPcTimeoutLabel.setFont(new Font("Tahoma", 0, 15));
        rebootPcTimeoutLabel.setText(resourceMap.getString("WatchDogPanel.rebootPcTimeoutLabel.text", new Object[0])); // NOI18N

        rebootPcTimeoutTextField.setFont(new Font("Tahoma", 0, 15));

        GroupLayout addTabPanelLayout = new GroupLayout(addTabPanel);
        addTabPanel.setLayout(addTabPanelLayout);
        // Each text field sits in a row with its 40-pixel button, and the two labels span the full
        // width above their rows.
        addTabPanelLayout.setHorizontalGroup(
                addTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING,
                addTabPanelLayout.createSequentialGroup().addContainerGap()
                .addGroup(addTabPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(rebootPcTimeoutLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE).addGroup(GroupLayout.Alignment.LEADING, addTabPanelLayout.createSequentialGroup().addGroup(addTabPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(modemChannelLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 401, Short.MAX_VALUE).addComponent(modemChannelTextField, GroupLayout.DEFAULT_SIZE, 401, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(modemChannelButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addGroup(GroupLayout.Alignment.LEADING, addTabPanelLayout.createSequentialGroup().addComponent(rebootPcTimeoutTextField, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(rebootPcTimeoutButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        // The parallel group with resizable set to false holds the modem channel button to that
        // row's height, which is the text field's 35 pixels. The reboot button is fixed at 35. The
        // final container gap takes up any extra height.
        addTabPanelLayout.setVerticalGroup(
                addTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                addTabPanelLayout.createSequentialGroup().addContainerGap().addComponent(modemChannelLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(addTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(modemChannelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(modemChannelTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(rebootPcTimeoutLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(addTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(rebootPcTimeoutTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addComponent(rebootPcTimeoutButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        tabbedPane.addTab(resourceMap.getString("WatchDogPanel.add.tabTitle", new Object[0]), addTabPanel); // NOI18N

        // The table starts with no rows. The HTML header strings given here are replaced by
        // resource texts once the columns exist.
        mappingTable.setModel(new DefaultTableModel(new Object[][]{}, new String[]{
                    "<html><table><td style=\"width:140px;height:20px;text-align:center;vertical-align:middle\">Датчик</td></table>", "<html><table><td style=\"width:140px;height:20px;text-align:center;vertical-align:middle\">Канал</td></table>"}) {

            // Indexed by column number, so column 0 is never editable and column 1 always is; a
            // third column would throw ArrayIndexOutOfBoundsException here.
            boolean[] canEdit = new boolean[]{
                false, true
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // Disabled at creation, with rows 32 pixels high.
        mappingTable.setEnabled(false);
        mappingTable.setRowHeight(32);
        jScrollPane1.setViewportView(mappingTable);
        // The table creates its columns from the model, so two columns exist and this branch runs.
        // It makes both columns fixed-width and sets their headers from resources.
        if (mappingTable.getColumnModel().getColumnCount() > 0) {
            mappingTable.getColumnModel().getColumn(0).setResizable(false);
            mappingTable.getColumnModel().getColumn(0).setHeaderValue(resourceMap.getString("WatchDogPanel.mapping.sensorColumn", new Object[0])); // NOI18N
            mappingTable.getColumnModel().getColumn(1).setResizable(false);
            mappingTable.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("WatchDogPanel.mapping.channelColumn", new Object[0])); // NOI18N
        }

        GroupLayout mappingTabPanelLayout = new GroupLayout(mappingTabPanel);
        mappingTabPanel.setLayout(mappingTabPanelLayout);
        // The scroll pane fills the mapping tab except for the container gaps; its preferred
        // height is 173 pixels, and it can grow without limit.
        mappingTabPanelLayout.setHorizontalGroup(
                mappingTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING,
                mappingTabPanelLayout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1).addContainerGap()));
        mappingTabPanelLayout.setVerticalGroup(
                mappingTabPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING,
                mappingTabPanelLayout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 173, Short.MAX_VALUE).addContainerGap()));

        tabbedPane.addTab(resourceMap.getString("WatchDogPanel.mapping.tabTitle", new Object[0]), mappingTabPanel); // NOI18N

        // The action panel sits on the left at its preferred width, followed by an 18-pixel gap
        // and a right-hand column. That column stacks the type label, type combo, description, a
        // baseline-aligned row of port label and parameters, the port combo, and the tab pane. The
        // tab pane prefers 304 pixels and absorbs extra height, while the action panel stretches
        // over the full height beside it.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                layout.createSequentialGroup().addContainerGap().addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(tabbedPane).addComponent(typesComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(typeDescriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(portsComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(portLabel, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(portParamsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(typeLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(typesComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(typeDescriptionLabel).addGap(18, 18, 18).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(portLabel).addComponent(portParamsLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(portsComboBox, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)).addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
    }

}
