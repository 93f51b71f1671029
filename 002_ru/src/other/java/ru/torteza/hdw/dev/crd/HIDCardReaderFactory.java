/*
 * Creation contract for card reader drivers identified by USB vendor, product and serial number.
 */
package ru.torteza.hdw.dev.crd;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;

public interface HIDCardReaderFactory {

    CardReaderDriver create(Integer vendorId, Integer productId, String serialNo, Logger log) throws CreatingException;
}
