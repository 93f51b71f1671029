/*
 * Device factory that builds a card dispenser driver from a full DispenserConfiguration;
 * CardDispenserRegistry picks one by type.
 */
package ru.torteza.hdw.dev.cvd;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;

public interface ImplementationFactory extends DeviceFactory {
    CardDispenserDriver create(DispenserConfiguration dispenserConfiguration) throws CreatingException;
}
