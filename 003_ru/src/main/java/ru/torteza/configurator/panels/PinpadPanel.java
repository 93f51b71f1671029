/*
 * Builds the PIN pad tab on the DevicePanel base from the device model of the pin pad class and
 * adds two action buttons, scan and test, labelled from resource keys; callers attach their
 * behaviour through the getters.
 */
package ru.torteza.configurator.panels;

import javax.swing.JButton;

import ru.torteza.configurator.app.NameExtractor;
import ru.torteza.hardware.device.DeviceClass;

/**
 * The PIN pad tab: scan and test, then the port and type fields.
 */
@SuppressWarnings("serial")
public class PinpadPanel extends DevicePanel {
    private final JButton scanPinpadButton;
    private final JButton testButton;

    public PinpadPanel() {
        super(NameExtractor.getModelByType(DeviceClass.Pinpad));
        scanPinpadButton = button("PinpadPanel.scanPinpadButton.text");
        testButton = button("PinpadPanel.testButton.text");
        layoutActions(scanPinpadButton, testButton);
    }

    public JButton getScanPinpadButton() {
        return scanPinpadButton;
    }

    public JButton getTestButton() {
        return testButton;
    }
}
