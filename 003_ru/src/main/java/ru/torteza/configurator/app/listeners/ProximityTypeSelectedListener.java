package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.panels.ProximityPanel;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;

/**
 * Records the proximity reader type. The Rosan reader works through the MPPK path instead of a
 * port, so the path fields show only for that type.
 */
public class ProximityTypeSelectedListener extends TypeSelectedListener {
    private final ProximityPanel panel;

    public ProximityTypeSelectedListener(LazyInitializator initializator, DeviceClass deviceClass, ProximityPanel panel) {
        super(initializator, deviceClass);
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        if (event != null && event.getStateChange() == ItemEvent.SELECTED) {
            panel.setMppkPathElementsVisible(
                    ((ComboBoxItem) event.getItem()).getObject() == DeviceType.RosanProximityReader);
        }
        super.itemStateChanged(event);
    }
}
