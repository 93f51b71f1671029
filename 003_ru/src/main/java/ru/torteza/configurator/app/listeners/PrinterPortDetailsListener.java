/*
 * Opens the shared port configuration dialog for the device class picked in a printer-type combo
 * box. The class is read at click time, so it follows the current selection.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.io.serial.SerialPort;

public class PrinterPortDetailsListener implements ActionListener {
	private final LazyInitializator initializator;
	private final JComboBox typeComboBox;

	public PrinterPortDetailsListener(JComboBox combo, LazyInitializator initializator) {
		this.typeComboBox = combo;
		this.initializator = initializator;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ComboBoxItem ci;
		SerialPort sp;
		// Nothing happens when no item is selected or the item carries a null payload.
		if ((ci = (ComboBoxItem) typeComboBox.getSelectedItem()) != null && ci.getObject() != null) {
			// The payload must be a DeviceClass. A class with no serial port assigned also ends
			// the click silently.
			if ((sp = initializator.getSerialPort((DeviceClass) ci.getObject())) != null) {
				PortConfigurator pc = initializator.getPortConfigurator();
				pc.init(sp);
				pc.setVisible(true);
			}
		}
	}
}
