/*
 * Resolves a device type name to a Searchable by scanning the card-dispenser factories from
 * CardDispenserRegistry. Lookup failures come back as null rather than as exceptions, and the
 * dispenser probes turn that null into NoSuchDeviceException.
 */
package ru.torteza.hardware.device.dispenser;

import java.util.List;
import java.util.Locale;

import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cvd.ImplementationFactory;
import ru.torteza.hdw.dev.cvd.CardDispenserRegistry;

public final class FactoryLookup {
    private FactoryLookup() {
        
    }

    static Searchable findSearchable(String deviceType) {
        if (deviceType != null) {
            try {
                List<ImplementationFactory> factories = CardDispenserRegistry.getFactories();
                // Lowercasing with Locale.ENGLISH keeps the match independent of the default
                // locale. A CreatingException from findFactory or createSearchable is swallowed,
                // so the caller sees only null.
                return findFactory(factories, deviceType.toLowerCase(Locale.ENGLISH)).createSearchable();
            } catch (CreatingException ignore) {
            }
        }
        return null;
    }

    private static ImplementationFactory findFactory(final List<ImplementationFactory> factories,
                                                            final String type) throws CreatingException {
        for (ImplementationFactory factory : factories) {
            // The first factory in list order whose description matches wins.
            if (factory.getDeviceDescription().isTypeMatch(type)) return factory;
        }
        throw new CreatingException(
                new StringBuilder("Factory for type='").append(type).append("' is not found").toString());
    }
}
