package ru.torteza.pos;

import java.io.File;
import java.util.Properties;

import ru.torteza.hardware.lookup.DeviceFactory;

/**
 * The pos-terminal factory. Implementation of this interface is used for loading
 * with {@link java.util.ServiceLoader}. So META-INF/services/ru.torteza.pos.ImplementationFactory
 * file will contain name of current implementation.
 */
public interface ImplementationFactory extends DeviceFactory {

	/**
	 * 
	 * @param storage The directory to store configuration files or other POS related resources
	 * @param properties Custom POS properties 
	 * 
	 * @return Instance of POS driver
	 */
	PosDriver create(File storage, Properties properties) throws PosCreatingException;
}
