package ru.torteza.hdw.dev.ioc;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

/**
 * Фабрика для создания драйвера контроллера внешнего оборудования
 * по заданным параметрам из конфигурации.
 */
public final class IOControllerFactory extends DeviceParams {

	private IOControllerFactory() {
	}

	private static IOControllerDevice createDriver(String type, SerialPort port, Logger log) throws CreatingException {
		requireAll(type, (Port) port, log);
		// The class name is built from the lower-cased type. For example, type "ABC" loads
		// ru.torteza.hardware.ioc.abc.driver.Driver.
		String pkg = "ru.torteza.hardware.ioc." + type.toLowerCase() + ".driver.Driver";
		try {
			Class clz = Class.forName(pkg);
			// The class needs a public constructor that takes SerialPort and Logger. A missing
			// class, a missing constructor or a constructor that throws all become
			// CreatingException.
			Constructor<IOControllerDevice> ctor = clz.getConstructor(SerialPort.class, Logger.class);
			return ctor.newInstance(port, log);
		} catch (ClassNotFoundException ex) {
			throw new CreatingException(ex);
		} catch (Exception ex) {
			throw new CreatingException(ex);
		}
	}

}
