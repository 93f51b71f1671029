/*
 * Search filter that admits every description on every port and keeps no record of registered
 * devices.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;

public final class AcceptAllFilter implements SearchFilter {
    @Override
    public final boolean accepts(DeviceDescription description, String portId) { return true; }

    @Override
    public final void register(DeviceDescription description) { }
}
