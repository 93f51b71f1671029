package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.lookup.DeviceDescription;

/**
 * Records the device type chosen for a device class, like PortSelectedListener does for the port.
 */
public class TypeSelectedListener implements ItemListener {
    private final LazyInitializator initializator;
    private final DeviceClass deviceClass;

    public TypeSelectedListener(LazyInitializator initializator, DeviceClass deviceClass) {
        this.initializator = initializator;
        this.deviceClass = deviceClass;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // Only the newly selected item is recorded, not the DESELECTED old one.
        if (event == null || event.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        Object item = ((ComboBoxItem) event.getItem()).getObject();
        // The card reader's list holds device descriptions, which the view keeps apart from types.
        if (deviceClass == DeviceClass.CardReader) {
            initializator.getDeviceNames().put(deviceClass, (DeviceDescription) item);
        } else {
            initializator.getDeviceTypes().put(deviceClass, (DeviceType) item);
        }
        initializator.setModifyState(true);
        initializator.updateGui();
    }
}
