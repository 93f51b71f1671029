/*
 * Picks a card dispenser factory by driver type and builds drivers, default options and
 * descriptors through it. Implementations of AbstractCardDispenserFactory are found with
 * ServiceLoader once, when the class initializes, and kept in one list. Every lookup walks that
 * list and takes the first factory whose device description matches the type.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public final class CardDispenserFactory extends BaseFactory {

    /**
     * Filled only by the static block below, in ServiceLoader iteration order; that order decides
     * which factory wins when two of them match the same type.
     */
    private static final List<AbstractCardDispenserFactory> FACTORIES = new LinkedList<AbstractCardDispenserFactory>();

    static {
        for (AbstractCardDispenserFactory factory : ServiceLoader.load(AbstractCardDispenserFactory.class)) {
            FACTORIES.add(factory);
        }
    }

    public static CardDispenserDriver createDriver(String type, SerialPort port, CvdOptions options, Logger log) throws CreatingException {
        check(type, port, log);
        // Options are not part of the shared check above, so a null value is rejected here before
        // any factory lookup.
        if (options == null) {
            throw new NullPointerException("Options is not set");
        }
        return getFactory(type).create(port, options, log);
    }

    public static CvdOptions createDefaultOptions(String type) throws CreatingException {
        return getFactory(type).getDefaultOptions();
    }

    public static CvdOptions createDefaultOptionsQuietly(String type) {
        try {
            return createDefaultOptions(type);
        } catch (CreatingException ex) {
            // Any lookup failure yields the shared CvdOptions.DEFAULT rather than an exception.
            return CvdOptions.DEFAULT;
        }
    }

    public static CvdDescriptor createDescriptor(String type) throws CreatingException {
        return getFactory(type).getDescriptor();
    }

    public static CvdDescriptor createDescriptorQuietly(String type) {
        try {
            return createDescriptor(type);
        } catch (CreatingException e) {
            return CvdDescriptor.DEFAULT;
        }
    }

    private static AbstractCardDispenserFactory getFactory(String type) throws CreatingException {
        for (AbstractCardDispenserFactory factory : FACTORIES) {
            if (factory.getDeviceDescription().isTypeMatch(type)) {
                return factory;
            }
        }
        // Reached when no factory matches, including when ServiceLoader found none at all.
        throw new CreatingException("Factory for type='" + type + "' is not found");
    }

    public static List<AbstractCardDispenserFactory> load() {
        // Returns the list object itself, so a caller that changes it also changes what getFactory
        // searches.
        return FACTORIES;
    }
}
