/*
 * Gives access to a created scanner's event source, its character-level scan listener and the
 * threads it runs.
 */
package ru.torteza.hdw.dev.barcode;

import java.util.List;

public interface BarcodeDevice
{

    public BarcodeEventSource getEventSource();

    public ScanListener2 getScanListener();

    public List<Thread> getThreads();

}
