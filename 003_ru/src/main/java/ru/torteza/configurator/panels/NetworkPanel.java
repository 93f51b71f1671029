/*
 * Builds the network tab as a panel of its own rather than a DevicePanel, repeating that layout by
 * hand: a titled action column on the west and one column of fields in the north of the centre.
 * Every text field but the point field sits in a row with its button, and the captions of those
 * rows are kept in fields with getters. The proxy, proxy authentication and dial-up check boxes
 * each head the group of rows after them. Widgets are created in add order inside the constructor,
 * so the final fields are assigned as the column is built.
 */
package ru.torteza.configurator.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The network tab: loading the terminal key, the connection test, time sync, the scan of all
 * hardware and the dial-up connect and disconnect in the action column; the point (from the key),
 * the server address and ports, the proxy, and the dial-up connection on the right. Each text
 * field has a button that opens the on-screen keyboard. The panel attaches no listeners; callers
 * wire the widgets through the getters.
 */
@SuppressWarnings({"serial", "rawtypes"})
public class NetworkPanel extends JPanel {
    // Resource texts for this class; the button and label helpers read it, so the constructor
    // assigns it before any of them runs.
    private final ResourceMap resourceMap;
    private final JButton loadKeyButton;
    private final JButton testConnectionButton;
    private final JButton syncTimeButton;
    private final JButton scanHardwareButton;
    private final JButton connectButton;
    private final JButton disconnectButton;
    private final JButton saveButton;
    private final JButton exitButton;
    private final JCheckBox useModemCheckBox;
    private final JCheckBox useProxyCheckBox;
    private final JCheckBox useProxyAuthCheckBox;
    // Created with an empty model and the combo's default font, which the constructor replaces
    // with the shared one.
    private final JComboBox connectionsComboBox = new JComboBox();
    private final JTextField pointIdTextField = new JTextField();
    private final JLabel serverAddressLabel;
    private final JTextField serverAddressTextField = new JTextField();
    private final JButton serverAddressButton;
    private final JLabel httpsPortLabel;
    private final JTextField httpsPortTextField = new JTextField();
    private final JButton httpsPortButton;
    private final JLabel httpPortLabel;
    private final JTextField httpPortTextField = new JTextField();
    private final JButton httpPortButton;
    private final JLabel proxyHostLabel;
    private final JTextField proxyHostTextField = new JTextField();
    private final JButton proxyHostButton;
    private final JLabel proxyPortLabel;
    private final JTextField proxyPortTextField = new JTextField();
    private final JButton proxyPortButton;
    private final JLabel proxyUserLabel;
    private final JTextField proxyUserTextField = new JTextField();
    private final JButton proxyUserButton;
    private final JLabel proxyPasswordLabel;
    // Declared as JTextField but built as a JPasswordField, so typed characters show masked while
    // the getter's type stays JTextField.
    private final JTextField proxyPasswordTextField = new JPasswordField();
    private final JButton proxyPasswordButton;

    public NetworkPanel() {
        super(new BorderLayout(18, 0));
        // Must come first: every button and label call below reads this map, and using it earlier
        // would throw on null.
        resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(NetworkPanel.class);
        loadKeyButton = button("NetworkPanel.loadKeyButton.text");
        testConnectionButton = button("NetworkPanel.testConnectionButton.text");
        syncTimeButton = button("NetworkPanel.syncTimeButton.text");
        scanHardwareButton = button("NetworkPanel.scanHardwareButton.text");
        connectButton = button("NetworkPanel.connectButton.text");
        disconnectButton = button("NetworkPanel.disconnectButton.text");
        // Save and exit use the same resource keys as DevicePanel's, so their captions match the
        // device tabs.
        saveButton = button("actions.saveButton.text");
        exitButton = button("actions.exitButton.text");
        // Check boxes get the shared font here by hand, as no check box helper exists in this
        // class.
        useModemCheckBox = new JCheckBox(resourceMap.getString("NetworkPanel.useModemCheckBox.text"));
        useModemCheckBox.setFont(DeviceFieldsPanel.FONT);
        useProxyCheckBox = new JCheckBox(resourceMap.getString("NetworkPanel.useProxyCheckBox.text"));
        useProxyCheckBox.setFont(DeviceFieldsPanel.FONT);
        useProxyAuthCheckBox = new JCheckBox(resourceMap.getString("NetworkPanel.useProxyAuthCheckBox.text"));
        useProxyAuthCheckBox.setFont(DeviceFieldsPanel.FONT);

        // The same column DeviceFieldsPanel.actionColumn builds, built inline so a separator can
        // sit between the first four buttons and connect and disconnect.
        JPanel actions = new JPanel();
        actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS));
        actions.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("actions.title")));
        // In the west slot only the width counts: 260 matches the device tabs' action columns, and
        // the height is stretched to the panel.
        actions.setPreferredSize(new Dimension(260, 100));
        for (JButton b : new JButton[] {loadKeyButton, testConnectionButton, syncTimeButton, scanHardwareButton}) {
            addAction(actions, b);
        }
        // Separates the first four buttons from connect and disconnect.
        actions.add(new JSeparator());
        addAction(actions, connectButton);
        addAction(actions, disconnectButton);
        // Glue takes the spare height so save and exit sit at the bottom, as on the device tabs.
        actions.add(Box.createVerticalGlue());
        addAction(actions, saveButton);
        addAction(actions, exitButton);
        // The column goes west before the fields are built; BorderLayout places by constraint, so
        // this order does not change the layout.
        add(actions, BorderLayout.WEST);

        // The point comes from the loaded key and is not typed in.
        pointIdTextField.setEditable(false);
        // One component per row, all rows as high as the tallest, 5 pixels apart; captions and
        // their field rows alternate.
        JPanel fields = new JPanel(new GridLayout(0, 1, 0, 5));
        // The point caption is added without being kept, unlike the other captions, which have
        // getters.
        fields.add(label("NetworkPanel.pointIdLabel.text"));
        fields.add(pointIdTextField);
        // Each caption and button is created just before it is added, which fixes the
        // top-to-bottom order of the rows.
        serverAddressLabel = label("NetworkPanel.serverAddressLabel.text");
        serverAddressButton = button("NetworkPanel.serverAddressButton.text");
        fields.add(serverAddressLabel);
        fields.add(row(serverAddressTextField, serverAddressButton));
        httpsPortLabel = label("NetworkPanel.httpsPortLabel.text");
        httpsPortButton = button("NetworkPanel.httpsPortButton.text");
        fields.add(httpsPortLabel);
        fields.add(row(httpsPortTextField, httpsPortButton));
        httpPortLabel = label("NetworkPanel.httpPortLabel.text");
        httpPortButton = button("NetworkPanel.httpPortButton.text");
        fields.add(httpPortLabel);
        fields.add(row(httpPortTextField, httpPortButton));
        // The proxy check box comes before the host and port rows, and the authentication check
        // box before the user and password rows.
        fields.add(useProxyCheckBox);
        proxyHostLabel = label("NetworkPanel.proxyHostLabel.text");
        proxyHostButton = button("NetworkPanel.proxyHostButton.text");
        fields.add(proxyHostLabel);
        fields.add(row(proxyHostTextField, proxyHostButton));
        proxyPortLabel = label("NetworkPanel.proxyPortLabel.text");
        proxyPortButton = button("NetworkPanel.proxyPortButton.text");
        fields.add(proxyPortLabel);
        fields.add(row(proxyPortTextField, proxyPortButton));
        fields.add(useProxyAuthCheckBox);
        proxyUserLabel = label("NetworkPanel.proxyUserLabel.text");
        proxyUserButton = button("NetworkPanel.proxyUserButton.text");
        fields.add(proxyUserLabel);
        fields.add(row(proxyUserTextField, proxyUserButton));
        proxyPasswordLabel = label("NetworkPanel.proxyPasswordLabel.text");
        proxyPasswordButton = button("NetworkPanel.proxyPasswordButton.text");
        fields.add(proxyPasswordLabel);
        fields.add(row(proxyPasswordTextField, proxyPasswordButton));
        // The dial-up check box comes just before the connection combo.
        fields.add(useModemCheckBox);
        connectionsComboBox.setFont(DeviceFieldsPanel.FONT);
        fields.add(connectionsComboBox);
        // Putting the fields in the north keeps the grid at its preferred height instead of
        // stretching its equal rows over the whole tab.
        JPanel right = new JPanel(new BorderLayout());
        right.add(fields, BorderLayout.NORTH);
        add(right, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    // Same sizing as DeviceFieldsPanel's addAction, which is private there: full column width, 35
    // pixels high, left aligned, and a 5-pixel gap after each button.
    private static void addAction(JPanel actions, JButton b) {
        b.setMaximumSize(new Dimension(Short.MAX_VALUE, 35));
        b.setAlignmentX(LEFT_ALIGNMENT);
        actions.add(b);
        actions.add(Box.createVerticalStrut(5));
    }

    // Gives the field the shared font and lets it take the width left over by its button, which
    // keeps its preferred width on the east.
    private static JPanel row(JTextField field, JButton button) {
        field.setFont(DeviceFieldsPanel.FONT);
        JPanel p = new JPanel(new BorderLayout(5, 0));
        p.add(field, BorderLayout.CENTER);
        p.add(button, BorderLayout.EAST);
        return p;
    }

    // Like DevicePanel's helper; both helpers here read resourceMap, so they work only after the
    // constructor has set it.
    private JButton button(String key) {
        JButton b = new JButton(resourceMap.getString(key));
        b.setFont(DeviceFieldsPanel.FONT);
        return b;
    }

    private JLabel label(String key) {
        JLabel l = new JLabel(resourceMap.getString(key));
        l.setFont(DeviceFieldsPanel.FONT);
        return l;
    }

    public JButton getLoadKeyButton() {
        return loadKeyButton;
    }

    public JButton getTestConnectionButton() {
        return testConnectionButton;
    }

    public JButton getSyncTimeButton() {
        return syncTimeButton;
    }

    public JButton getScanHardwareButton() {
        return scanHardwareButton;
    }

    public JButton getConnectButton() {
        return connectButton;
    }

    public JButton getDisconnectButton() {
        return disconnectButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public JButton getExitButton() {
        return exitButton;
    }

    public JCheckBox getUseModemCheckBox() {
        return useModemCheckBox;
    }

    public JCheckBox getUseProxyCheckBox() {
        return useProxyCheckBox;
    }

    public JCheckBox getUseProxyAuthCheckBox() {
        return useProxyAuthCheckBox;
    }

    public JComboBox getConnectionsComboBox() {
        return connectionsComboBox;
    }

    public JTextField getPointIdTextField() {
        return pointIdTextField;
    }

    public JLabel getServerAddressLabel() {
        return serverAddressLabel;
    }

    public JTextField getServerAddressTextField() {
        return serverAddressTextField;
    }

    public JButton getServerAddressButton() {
        return serverAddressButton;
    }

    public JLabel getHttpsPortLabel() {
        return httpsPortLabel;
    }

    public JTextField getHttpsPortTextField() {
        return httpsPortTextField;
    }

    public JButton getHttpsPortButton() {
        return httpsPortButton;
    }

    public JLabel getHttpPortLabel() {
        return httpPortLabel;
    }

    public JTextField getHttpPortTextField() {
        return httpPortTextField;
    }

    public JButton getHttpPortButton() {
        return httpPortButton;
    }

    public JLabel getProxyHostLabel() {
        return proxyHostLabel;
    }

    public JTextField getProxyHostTextField() {
        return proxyHostTextField;
    }

    public JButton getProxyHostButton() {
        return proxyHostButton;
    }

    public JLabel getProxyPortLabel() {
        return proxyPortLabel;
    }

    public JTextField getProxyPortTextField() {
        return proxyPortTextField;
    }

    public JButton getProxyPortButton() {
        return proxyPortButton;
    }

    public JLabel getProxyUserLabel() {
        return proxyUserLabel;
    }

    public JTextField getProxyUserTextField() {
        return proxyUserTextField;
    }

    public JButton getProxyUserButton() {
        return proxyUserButton;
    }

    public JLabel getProxyPasswordLabel() {
        return proxyPasswordLabel;
    }

    public JTextField getProxyPasswordTextField() {
        return proxyPasswordTextField;
    }

    public JButton getProxyPasswordButton() {
        return proxyPasswordButton;
    }
}
