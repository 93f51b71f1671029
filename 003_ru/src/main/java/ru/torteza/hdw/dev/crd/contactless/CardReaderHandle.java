/*
 * Gives access to a reader's driver together with the list of threads that belong to it.
 */
package ru.torteza.hdw.dev.crd.contactless;

import java.util.List;

import ru.torteza.hdw.base.Device;

public interface CardReaderHandle extends Device {
    CardReaderDriver getDriver();
    List<Thread> getThreads();
}
