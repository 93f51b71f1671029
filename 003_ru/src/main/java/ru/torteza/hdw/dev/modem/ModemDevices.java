package ru.torteza.hdw.dev.modem;

import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.io.serial.SerialPort;

public final class ModemDevices extends DeviceParams {

    /**
     * Filled once when the class loads and returned as is by getFactories.
     */
    private static final List<ModemDeviceFactory> factories;

    /**
     * Загрузка фабрик модемов через ServiceLoader
     */
    static {
        factories = new LinkedList<>();
        // Factories are kept in the order ServiceLoader finds them.
        for (ModemDeviceFactory factory : ServiceLoader.load(ModemDeviceFactory.class)) {
            factories.add(factory);
        }
    }

    private ModemDevices() {
    }

    /**
     * Фабрика модема
     *
     * @param type    тип устройства
     * @param port    порт
     * @param options опции
     * @param logger  регистратор
     * @return созданный экземпляр
     * @throws ru.torteza.hdw.CreatingException если опции не заданы или фабрика не найдена
     */
    public static ModemDevice createDevice(String type,
                                            SerialPort port,
                                            ModemOptions options,
                                            Logger logger) throws CreatingException {
        validateAll(type, port, logger);

        // Checked after the common parameters; no factory is asked to build a modem without
        // options.
        if (options == null) {
            throw new CreatingException("ModOptions is not set");
        }

        // The first factory whose description matches the type wins, so with several matches the
        // order of discovery decides.
        for (ModemDeviceFactory factory : factories) {
            if (factory.getDeviceDescription().isTypeMatch(type)) {
                return factory.create(port, options, logger);
            }
        }
        throw new CreatingException("Factory for type='" + type + "' is not found");
    }

    public static List<ModemDeviceFactory> getFactories() {
        return factories;
    }

}
