package ru.torteza.pos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.pos.stub.StubDriver;

/**
 * The responsibility of this class is to create POS driver.
 * Layer can use the following model to retrieve instance <br>
 * 1) Use properties - server, pos etc. 2) Use own working directory to store
 * files
 */
public final class PosFactory {

	/**
	 * Filled once by the static initializer and not changed afterwards; keyed by device type, in
	 * TreeMap order.
	 */
	private static Map<String, ImplementationFactory> factories;

	private static final Logger logger = LoggerFactory.getLogger(PosFactory.class);

	static {
		// Factories are found once, when the class initializes, and no reload happens after that.
		factories = loadFactories();
	}

	private PosFactory() {
		// not instantiated
	}

	/**
	 * Create POS-driver regarding configuration stored in config-file.
	 * 
	 * @param config Configuration file
	 * @param storage The directory to store operational (temp) files.
	 * 
	 * @return
	 * @throws PosCreatingException if driver was not created. This exception normally
	 *             thrown during IO or model (type) issue.
	 */
	public static PosDriver create(File config, File storage) throws PosCreatingException {

		// The stream is closed by try-with-resources; a missing or unreadable file becomes a
		// PosCreatingException.
		try (InputStream is = new FileInputStream(config)) {
			Properties properties = new Properties();
			properties.load(is);

			return createFromProperties(properties, storage);

		} catch (IOException ex) {
			throw new PosCreatingException(ex);
		}

	}

	/**
	 * Creates a driver instance if it exists, or creates the stub driver unlike
	 * {@link #create(File, File)}. Never returns null.
	 *
	 * @param config
	 * @param storage
	 * @return return always result
	 */
	private static PosDriver createOrStub(File config, File storage) {

		// A missing file, an inactive flag, an IO error or a creation failure all lead to the
		// stub; no checked exception escapes.
		if (config.exists()) {
			try (InputStream is = new FileInputStream(config)) {
				Properties properties = new Properties();
				properties.load(is);

				if (isActive(properties)) {
					return createFromProperties(properties, storage);
				}
			} catch (IOException | PosCreatingException ex) {
				logger.error("Error on create driver", ex);
			}
		}

		// If is not active or exception thrown - create stub
		logger.info("Create stub with 'MISSING' state");
		// State -1 is what the log line above calls 'MISSING'.
		return createStub(-1);
	}

	/**
	 * Creates explicit stub
	 * 
	 * @return
	 */
	private static PosDriver createStub(int state) {
		return new StubDriver("ralriro-stub", new PosProperties("ralriro", true, false, 2200), state);
	}

	private static boolean isActive(Properties properties) {
		// A missing 'active' counts as true; any value other than "true", ignoring case, disables
		// the driver.
		String active = properties.getProperty("active", "true");
		return "true".equalsIgnoreCase(active);
	}

	private static PosDriver createFromProperties(Properties properties, File storage) throws PosCreatingException {

		// Do we have the 'type' property ?
		String type = properties.getProperty("type");
		// The type check runs before the active check, so a config lacking both reports the
		// missing type.
		if (type == null || type.isEmpty()) {
			throw new PosCreatingException("Property 'type' is not found or empty");
		}

		// Driver is not active
		if (!isActive(properties)) {
			throw new PosCreatingException("Driver is not active");
		}

		// Do we have the factory for given 'type' ?
		ImplementationFactory factory = factories.get(type);
		if (factory == null) {
			throw new PosCreatingException("Factory for '" + type + "' is not found");
		}

		return factory.create(storage, properties);
	}

	/**
	 * Loads all factories, keyed by device type.
	 *
	 * @return
	 */
	private static Map<String, ImplementationFactory> loadFactories() {
		Map<String, ImplementationFactory> res = new TreeMap<>();
		for (ImplementationFactory factory : ServiceLoader.load(ImplementationFactory.class)) {
			// If two factories report the same type, the one loaded later replaces the earlier one
			// in the map.
			res.put(factory.getDeviceDescription().getType(), factory);
		}
		return res;
	}

}
