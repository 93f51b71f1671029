/*
 * Builds a reader provider from a USB vendor id, product id and serial number.
 */
package ru.torteza.hdw.dev.crd;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;

public interface HidCardReaderFactory {

    CardReaderProvider create(Integer usbVendorId, Integer usbProductId, String usbSerialNo, Logger log)
            throws CreatingException;
        
}
