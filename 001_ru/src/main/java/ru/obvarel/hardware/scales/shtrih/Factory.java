package ru.obvarel.hardware.scales.shtrih;

import ru.torteza.hardware.lookup.DeviceDescription;

/**
 * The description of the Shtrih scales driver.
 */
public class Factory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("scales", "shtrih", "Shtrih scales");
}
