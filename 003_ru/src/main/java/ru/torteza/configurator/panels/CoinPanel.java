/*
 * Builds the coin acceptor tab on DevicePanel with the coin acceptor model list as types. Its
 * scan, test and work buttons are placed above the shared port buttons, and a firmware caption
 * with a value label goes below the type and port fields.
 */
package ru.torteza.configurator.panels;

import javax.swing.JButton;
import javax.swing.JLabel;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.hardware.device.DeviceClass;

/**
 * The coin acceptor tab: scan, test and live work test, then the port and type fields.
 */
@SuppressWarnings("serial")
public class CoinPanel extends DevicePanel {
    private final JButton scanCoinButton;
    private final JButton testButton;
    private final JButton workButton;
    private final JLabel firmwareLabel;

    public CoinPanel() {
        super(NameExtractor.getModelByType(DeviceClass.CoinAcceptor));
        scanCoinButton = button("CoinPanel.scanCoinButton.text");
        testButton = button("CoinPanel.testButton.text");
        workButton = button("CoinPanel.workButton.text");
        // Starts with its resource text; getFirmwareLabel lets other code replace that text.
        firmwareLabel = label("CoinPanel.firmwareLabel.text");
        addExtra(label("CoinPanel.firmwareTitleLabel.text"));
        addExtra(firmwareLabel);
        // Called last, once all three buttons exist, so they head the action column in this order.
        layoutActions(scanCoinButton, testButton, workButton);
    }

    public JButton getScanCoinButton() {
        return scanCoinButton;
    }

    public JButton getTestButton() {
        return testButton;
    }

    public JButton getWorkButton() {
        return workButton;
    }

    public JLabel getFirmwareLabel() {
        return firmwareLabel;
    }
}
