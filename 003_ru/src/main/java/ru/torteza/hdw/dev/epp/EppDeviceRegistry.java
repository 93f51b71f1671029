/*
 * Static lookup that turns a device type string into the matching EppDeviceFactory and asks it for
 * drivers, initializators and key tasks. Factories are loaded once, at class initialization,
 * through ServiceLoader into a shared list. Each create method checks its arguments, finds the
 * first factory whose description matches the type, and delegates to it. XFS devices are instead
 * built by reflection from fixed class names, so they need no factory.
 */
package ru.torteza.hdw.dev.epp;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.hdw.dev.epp.init.InitCallback;
import ru.torteza.hdw.dev.epp.init.InitDevice;
import ru.torteza.hdw.dev.epp.init.InitOptions;
import ru.torteza.hdw.dev.epp.init.InitTask;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

public final class EppDeviceRegistry extends DeviceParams {

    /**
     * Filled only by the static block and kept in ServiceLoader order, which decides the winner
     * when two factories match the same type.
     */
    private static final List<EppDeviceFactory> factories = new LinkedList<>();

    static {
        // Загрузка фабрик через SPI
        ServiceLoader<EppDeviceFactory> loader = ServiceLoader.load(EppDeviceFactory.class);
        // Iterating the loader instantiates each provider; a provider that fails to load throws
        // ServiceConfigurationError, which aborts initialization of the registry.
        for (EppDeviceFactory factory : loader) {
            factories.add(factory);
        }
    }

    private EppDeviceRegistry() {
    }

    private static InitTask createChangeKeyTask(String type, SerialPort port, Logger log)
            throws CreatingException {
        requireAll(type, (Port) port, log);
        EppDeviceFactory factory = loadPropertiesOrNull(type);
        return factory.createChangeKeyRunnable(port, log);
    }

    private static InitCallback createInstallTask(String type, SerialPort port, Logger log)
            throws CreatingException {
        requireAll(type, (Port) port, log);
        EppDeviceFactory factory = loadPropertiesOrNull(type);
        return factory.createInstallRunnable(port, log);
    }

    private static EppDescriptor loadProperties(String type)
            throws CreatingException {
        return loadPropertiesOrNull(type).getDescriptor();
    }

    public static EppDriver createDriver(String type,
            SerialPort port, UidStore uidStore, EppOptions2 options, Logger log)
            throws CreatingException {
        // type, port and log are checked first, then uidStore gets its own null check; options are
        // passed on unchecked.
        validateAll(type, (Port) port, log);
        if (uidStore == null) {
            throw new CreatingException("UIDStore is not set");
        }
        EppDeviceFactory factory = loadPropertiesOrNull(type);
        return factory.createDriver(port, uidStore, options, log);
    }

    private static InitDevice createInitializator(String type, SerialPort port,
            UidStore store, Locale locale, Logger log) throws CreatingException {
        validateType(type);
        EppDeviceFactory factory = loadPropertiesOrNull(type);
        return factory.createInitializator(port, store, locale, log);
    }

    /**
     * Builds an initializator only so that construction errors surface as CreatingException; the
     * instance is dropped and null is always returned.
     */
    private static InitOptions probeInitializator(String type, SerialPort port,
            UidStore store, Locale locale, Logger log) throws CreatingException {
        validateType(type);
        EppDeviceFactory factory = loadPropertiesOrNull(type);
        factory.createInitializator(port, store, locale, log);
        return null;
    }

    public static EppDriver createXfsDriver(String name,
            EppOptions2 options, Logger log) throws CreatingException {
        try {
            // The driver class needs a public constructor taking (String, EppOptions2, Logger). A
            // missing class, a missing constructor or a throwing constructor all end as
            // CreatingException, with the cause kept.
            @SuppressWarnings("all")
            Class<EppDriver> c = (Class<EppDriver>) Class
                    .forName("ru.torteza.hardware.epp.xfs.driver.Driver");
            Constructor<EppDriver> co = c.getConstructor(String.class, EppOptions2.class, Logger.class);
            return co.newInstance(name, options, log);
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

    private static InitDevice createXfsInitializator(
            String name, Locale locale, Logger log)
            throws CreatingException {
        // A null name gives null rather than an exception, so callers must check the result.
        if (name == null) {
            return null;
        }
        final String pkg = "ru.torteza.hardware.epp.xfs.init.Initializator";
        try {
            @SuppressWarnings("all")
            Class<InitDevice> c = (Class<InitDevice>) Class.forName(pkg);
            Constructor<InitDevice> co = c.getConstructor(
                    String.class, Locale.class, Logger.class);
            return co.newInstance(name, locale, log);
        } catch (Exception ex) {
            throw new CreatingException("Cant' create epp initializator", ex);
        }
    }

    private static InitOptions probeXfsInitializator(
            String name, Locale locale, Logger log)
            throws CreatingException {
        createXfsInitializator(name, locale, log);
        return null;
    }

    /**
     * Never returns null: with no matching factory it throws CreatingException naming the type,
     * e.g. "type='abc' is not found".
     */
    private static EppDeviceFactory loadPropertiesOrNull(String type)
            throws CreatingException {
        for (EppDeviceFactory factory : factories) {
            if (factory.getDeviceDescription().isTypeMatch(type)) {
                return factory;
            }
        }
        throw new CreatingException("Epp factory with "
                .concat("type='").concat(String.valueOf(type)).concat("' is not found"));
    }

    /**
     * Returns the live static list itself, so a caller that changes it changes later lookups.
     */
    public static List<EppDeviceFactory> getFactories() {
        return factories;
    }
}
