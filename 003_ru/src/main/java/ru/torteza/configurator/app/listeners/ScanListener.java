package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.hardware.device.DeviceClass;

/**
 * A panel's scan button: scans for one device class (null: all classes) through the shared
 * hardware scan.
 */
public class ScanListener implements ActionListener {
    private final DeviceClass deviceClass;
    private final ScanAllHardwareListener scanner;

    public ScanListener(DeviceClass deviceClass, ScanAllHardwareListener scanner) {
        this.deviceClass = deviceClass;
        this.scanner = scanner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        scanner.init(deviceClass);
        scanner.actionPerformed(e);
    }
}
