/*
 * A device whose scan events can be watched by adding and removing BarcodeListener instances.
 */
package ru.torteza.hdw.dev.barcode;

import ru.torteza.hdw.base.Device;

public interface BarcodeEventSource extends Device
{

    public void addListener(BarcodeListener listener);

    public void removeListener(BarcodeListener listener);

}
