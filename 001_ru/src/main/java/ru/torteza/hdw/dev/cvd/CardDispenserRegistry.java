/*
 * Finds the dispenser factory for a configured type and lets it build the driver. Factories are
 * discovered once, through ServiceLoader, when the class is first loaded, and are then searched in
 * discovery order.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.FactoryRegistry;

public final class CardDispenserRegistry extends FactoryRegistry {

    private final static List<ImplementationFactory> factories = new LinkedList<>();

    static {
        // Each ImplementationFactory registered as a service on the classpath is instantiated
        // here; with none registered, every create call fails with CreatingException.
        for (ImplementationFactory dispenserFactory : ServiceLoader.load(ImplementationFactory.class)) {
            factories.add(dispenserFactory);
        }
    }

    public static CardDispenserDriver create(DispenserConfiguration dispenserConfiguration) throws CreatingException {
        ImplementationFactory factory = findFactory(dispenserConfiguration.getType());
        return factory.create(dispenserConfiguration);
    }

    public static List<ImplementationFactory> getFactories() {
        return factories;
    }

    private static ImplementationFactory findFactory(String type) throws CreatingException {
        for (ImplementationFactory factory : factories) {
            // The first factory whose description accepts the type wins, so when two factories
            // match, discovery order decides.
            if (factory.getDeviceDescription().isTypeMatch(type)) return factory;
        }

        throw new CreatingException("Factory for type='" + type + "' is not found");
    }
}
