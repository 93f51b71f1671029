/*
 * Opens the shared port configuration dialog for the serial port assigned to the device class
 * fixed at construction. When the initializator has no port for that class, the click does
 * nothing.
 */
package ru.torteza.configurator.app.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.serial.PortConfigurator;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.io.serial.SerialPort;

public class PortDetailsListener implements ActionListener {

	private final DeviceClass deviceClass;
	private final LazyInitializator initializator;

	public PortDetailsListener(DeviceClass deviceClass, LazyInitializator initializator) {
		this.deviceClass = deviceClass;
		this.initializator = initializator;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SerialPort sp;
		if ((sp = initializator.getSerialPort(deviceClass)) != null) {
			PortConfigurator pc = initializator.getPortConfigurator();
			// The shared configurator is initialised with this port before it is shown, so it
			// reflects the current device class.
			pc.init(sp);
			pc.setVisible(true);
		}
	}

}
