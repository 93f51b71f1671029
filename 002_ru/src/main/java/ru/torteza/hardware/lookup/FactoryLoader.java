/*
 * Supplies a list of device factories of one kind.
 */
package ru.torteza.hardware.lookup;

import java.util.List;

public interface FactoryLoader<T extends DeviceFactory> {

    public List<T> load();

}
