package ru.torteza.hardware.lookup;

import ru.torteza.hardware.search.Searchable;

/**
 * Supplies one device description and the search object for that device.
 */
public interface DeviceFactory {

    DeviceDescription getDeviceDescription();

    Searchable createSearchable();
}
