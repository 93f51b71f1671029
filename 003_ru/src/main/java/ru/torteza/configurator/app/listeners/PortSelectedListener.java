/*
 * Stores the port chosen in a combo box as the port of one fixed device class, then asks the
 * initializator to refresh the GUI.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.hardware.device.DeviceClass;

public class PortSelectedListener implements ItemListener {
	private final DeviceClass deviceClass;
	private final LazyInitializator initializator;

	public PortSelectedListener(DeviceClass deviceClass, LazyInitializator initializator) {
		this.deviceClass = deviceClass;
		this.initializator = initializator;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// Changing a combo selection fires DESELECTED for the old item and SELECTED for the new
		// one. Skipping everything but SELECTED makes each change update the map once.
		if (event == null || (event.getStateChange() != ItemEvent.SELECTED)) {
			return;
		}
		ComboBoxItem i = (ComboBoxItem) event.getItem();
		// The item's payload must be a String port name, or this cast throws.
		String port = (String) i.getObject();

		// put replaces any port stored earlier for this device class.
		initializator.getDevicePorts().put(deviceClass, port);

		initializator.updateGui();
	}
}
