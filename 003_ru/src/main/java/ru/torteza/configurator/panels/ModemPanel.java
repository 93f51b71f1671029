/*
 * Builds the modem tab on DevicePanel with the modem model list as types. Four buttons head the
 * action column before the shared port buttons, and the lower area stacks the balance and USSD
 * check boxes, the USSD caption, the read-only USSD field with its edit button, and the watchdog
 * check box. Nothing here attaches listeners or fills values; the getters hand every widget to the
 * code that does.
 */
package ru.torteza.configurator.panels;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.hardware.device.DeviceClass;

/**
 * The modem tab: scan and test, switching fiscal data sharing over the network on and off, then
 * the port and type fields, the balance check, the USSD request (edited on the on-screen
 * keyboard) and the software watchdog option.
 */
@SuppressWarnings("serial")
public class ModemPanel extends DevicePanel {
    private final JButton scanModemButton;
    private final JButton testButton;
    private final JButton onNetSharButton;
    private final JButton offNetSharButton;
    private final JCheckBox checkBalanceCheckBox;
    private final JCheckBox configureUssdCheckBox;
    private final JCheckBox setSoftwareWatchDogCheckBox;
    private final JLabel ussdLabel;
    private final JTextField ussdTextField = new JTextField();
    private final JButton ussdEditButton;

    public ModemPanel() {
        super(NameExtractor.getModelByType(DeviceClass.Modem));
        scanModemButton = button("ModemPanel.scanModemButton.text");
        testButton = button("ModemPanel.testButton.text");
        onNetSharButton = button("ModemPanel.onNetSharButton.text");
        offNetSharButton = button("ModemPanel.offNetSharButton.text");
        // FiscalShareListener tells the two apart by the action command.
        onNetSharButton.setActionCommand("enable");
        // Because each button carries its own command, one listener can serve both.
        offNetSharButton.setActionCommand("disable");
        // Check boxes are created unchecked, with text from this class's resource map.
        checkBalanceCheckBox = checkBox("ModemPanel.checkBalanceCheckBox.text");
        configureUssdCheckBox = checkBox("ModemPanel.configureUssdCheckBox.text");
        setSoftwareWatchDogCheckBox = checkBox("ModemPanel.setSoftwareWatchDogCheckBox.text");
        ussdLabel = label("ModemPanel.ussdLabel.text");
        ussdEditButton = button("ModemPanel.ussdEditButton.text");
        // The field is filled through the keyboard dialog only.
        ussdTextField.setEditable(false);
        // The field takes the caption's font so caption and value match.
        ussdTextField.setFont(ussdLabel.getFont());
        // The field stretches across the centre while the edit button keeps its preferred width on
        // the east.
        JPanel ussdPanel = new JPanel(new BorderLayout(5, 0));
        ussdPanel.add(ussdTextField, BorderLayout.CENTER);
        ussdPanel.add(ussdEditButton, BorderLayout.EAST);
        // The order of addExtra calls is the top-to-bottom order below the port fields, each
        // control followed by a 5-pixel gap.
        addExtra(checkBalanceCheckBox);
        addExtra(configureUssdCheckBox);
        addExtra(ussdLabel);
        addExtra(ussdPanel);
        addExtra(setSoftwareWatchDogCheckBox);
        // Called last, once all buttons exist, as DevicePanel requires; the column then holds
        // these four, port setup, port scan, and save and exit at the bottom.
        layoutActions(scanModemButton, testButton, onNetSharButton, offNetSharButton);
    }

    /**
     * Check box counterpart of DevicePanel's button and label helpers, using the same resource map
     * and shared font.
     */
    private JCheckBox checkBox(String key) {
        JCheckBox c = new JCheckBox(resourceMap.getString(key));
        c.setFont(DeviceFieldsPanel.FONT);
        return c;
    }

    public JButton getScanModemButton() {
        return scanModemButton;
    }

    public JButton getTestButton() {
        return testButton;
    }

    public JButton getOnNetSharButton() {
        return onNetSharButton;
    }

    public JButton getOffNetSharButton() {
        return offNetSharButton;
    }

    public JCheckBox getCheckBalanceCheckBox() {
        return checkBalanceCheckBox;
    }

    public JCheckBox getConfigureUssdCheckBox() {
        return configureUssdCheckBox;
    }

    public JCheckBox getSetSoftwareWatchDogCheckBox() {
        return setSoftwareWatchDogCheckBox;
    }

    public JLabel getUssdLabel() {
        return ussdLabel;
    }

    public JTextField getUssdTextField() {
        return ussdTextField;
    }

    public JButton getUssdEditButton() {
        return ussdEditButton;
    }
}
