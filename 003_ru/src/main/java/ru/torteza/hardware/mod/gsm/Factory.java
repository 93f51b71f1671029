package ru.torteza.hardware.mod.gsm;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.modem.ModemDevice;
import ru.torteza.hdw.dev.modem.ModemDeviceFactory;
import ru.torteza.hdw.dev.modem.ModemOptions;
import ru.torteza.io.serial.SerialPort;

/**
 * Фабрика модема
 *
 */
public class Factory implements ModemDeviceFactory {

    /**
     * Описание устройства
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("mod", "gsm", "GENERIC MODEM");

    /**
     * Создать фабрику
     */
    public Factory() {
    }

    /**
     * Создать устройство модема
     *
     * @param port   порт
     * @param opt    опции работы с модемом
     * @param logger логер для работы с модемом
     * @return объект модема
     */
    @Override
    public ModemDevice create(final SerialPort port, final ModemOptions opt, final Logger logger) {
        // Each call builds a new device over the given port and caches nothing, so two calls on
        // one port give two independent devices driving the same port.
        return new GsmModemDevice(port, opt, logger);
    }

    /**
     * Вернуть описание устройства
     *
     * @return описание устройства
     */
    @Override
    public DeviceDescription getDeviceDescription() {
        // The same static instance is returned every time, and GsmModemDevice reads its type when
        // building DeviceInfo.
        return DESCRIPTION;
    }

    /**
     * Создать поисковик модема (ищет на ком порту)
     *
     * @return поисковик
     */
    @Override
    public Searchable createSearchable() {
        // A new searcher is made per call and is not tied to any device built by create.
        return new GsmSearcher();
    }
}
