/*
 * Port-aware acceptance test for detected descriptions, plus register to remember one.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;

public interface SearchFilter {
    boolean accepts(DeviceDescription result, String port);
    void register(DeviceDescription result);
}
