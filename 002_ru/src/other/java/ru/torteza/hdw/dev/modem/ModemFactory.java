/*
 * Chooses and runs a modem factory by type name. Every ModemDeviceFactory provider visible to
 * ServiceLoader is collected once, when the class is initialized. createModem then hands its
 * arguments to the first one whose device description matches the type.
 */
package ru.torteza.hdw.dev.modem;

import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public final class ModemFactory extends BaseFactory {

    private final static List<ModemDeviceFactory> FACTORIES = new LinkedList<>();

    static {
        ServiceLoader<ModemDeviceFactory> loader = ServiceLoader.load(ModemDeviceFactory.class);
        for (ModemDeviceFactory factory : loader) {
            FACTORIES.add(factory);
        }
    }

    public static Modem createModem(String type, SerialPort port, ModOptions options, Logger log)
            throws CreatingException {
        checkEx(type, port, log);
        if (options==null)
            throw new CreatingException("ModOptions is not set");

        // The first match in ServiceLoader iteration order wins; if none matches, the
        // CreatingException names the type.
        for (ModemDeviceFactory factory:FACTORIES){
            if (factory.getDeviceDescription().isTypeMatch(type)){
                return factory.create(port, options, log);
            }
        }
        throw new CreatingException("Factory for type='" + type + "' is not found");
    }

    /**
     * Returns the shared list itself, so changes made by a caller alter what createModem searches.
     */
    public static List<ModemDeviceFactory> load(){
        return FACTORIES;
    }
}
