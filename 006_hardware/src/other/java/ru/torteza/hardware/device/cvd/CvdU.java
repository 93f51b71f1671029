/*
 * Resolves a driver name to a Searchable by scanning the card dispenser factories that
 * CardDispenserFactory.load supplies and asking the first one whose description matches to create
 * it. Any failure becomes null for the callers.
 */
package ru.torteza.hardware.device.cvd;

import java.util.List;
import java.util.Locale;

import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cvd.AbstractCardDispenserFactory;
import ru.torteza.hdw.dev.cvd.CardDispenserFactory;

public class CvdU {
    static Searchable createSearchable(String driverName) {
        if (driverName == null) return null;
        try {
            AbstractCardDispenserFactory factory = getFactory(CardDispenserFactory.load(), driverName.toLowerCase(Locale.ENGLISH));
            if (factory != null) return factory.createSearchable();
            return null;
        } catch (CreatingException e) {
            return null;
        }
    }

    static AbstractCardDispenserFactory getFactory(List<AbstractCardDispenserFactory> factoryList, String driverName) throws CreatingException {
        for (AbstractCardDispenserFactory abstractCardDispenserFactory : factoryList) {
            // List order decides which factory wins when several match the same name.
            if (abstractCardDispenserFactory.getDeviceDescription().isTypeMatch(driverName))
                return abstractCardDispenserFactory;
        }
        throw new CreatingException("Factory for type='" + driverName + "' is not found");
    }
}
