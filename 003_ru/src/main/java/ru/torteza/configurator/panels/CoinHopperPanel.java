/*
 * Builds the coin hopper tab on DevicePanel with the coin dispenser model list as types, adding
 * one hopper scan button above the shared port setup, port scan, save and exit buttons.
 */
package ru.torteza.configurator.panels;

import javax.swing.JButton;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.hardware.device.DeviceClass;

/**
 * The coin hopper tab: scan, then the port and type fields.
 */
@SuppressWarnings("serial")
public class CoinHopperPanel extends DevicePanel {
    private final JButton scanHopperButton;

    public CoinHopperPanel() {
        super(NameExtractor.getModelByType(DeviceClass.CoinDispenser));
        scanHopperButton = button("CoinHopperPanel.scanHopperButton.text");
        layoutActions(scanHopperButton);
    }

    public JButton getScanHopperButton() {
        return scanHopperButton;
    }
}
