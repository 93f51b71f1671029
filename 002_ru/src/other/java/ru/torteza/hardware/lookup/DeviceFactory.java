package ru.torteza.hardware.lookup;

import ru.torteza.hardware.search.Searchable;

/**
 * HardwareLookup keys each factory by its description's category and type.
 */
public interface DeviceFactory {

    /**
     * Возвращает описание.
     */
    public DeviceDescription getDeviceDescription();

    /**
     * Создаёт объект, но не связывает его с источником данных.
     */
    public Searchable createSearchable();

}
