/*
 * Builds the terminal driver for this device type: create checks the properties, prepares an
 * "upos" subdirectory of the given storage and hands that directory, with the converted
 * properties, to a new UposTerminal.
 */
package ru.torteza.pos.upos;

import java.io.File;
import java.util.Properties;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.pos.PosCreatingException;
import ru.torteza.pos.PosDriver;
import ru.torteza.pos.impl.AbstractImplementationFactory;

public class Factory extends AbstractImplementationFactory implements DeviceFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bcm", "upos", "Sberbank UPos");

    @Override
    public PosDriver create(File storage, Properties properties) throws PosCreatingException {
        if (properties == null) {
            throw new IllegalArgumentException("Properties is null");
        }
        File dir = new File(storage, "upos");
        prepareStorage(dir);
        return new UposTerminal(dir, getPosProperties(properties));
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        // No searchable is offered for this device, so callers get null.
        return null;
    }
}
