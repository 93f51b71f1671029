/*
 * Checks that the metrologic scanner factory is registered under its type. It also checks that
 * asking BarcodeDevices for an unknown type throws CreatingException whose cause says no factory
 * was found.
 */
package ru.torteza.hdw.dev.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;

class BarcodeDevicesTest {

    @Test
    void scannerFactoriesAreRegisteredByTheirType() {
        assertEquals("metrologic", HardwareLookup.lookupBar("metrologic").getDeviceDescription().getType());
        CreatingException e = assertThrows(CreatingException.class,
                () -> BarcodeDevices.createDevice("no-such-scanner", null, new BarcodeScannerOptions(), LoggerFactory.getLogger("t")));
        // The reason sits on the cause, not on the CreatingException itself.
        assertEquals("Can't find device factory", e.getCause().getMessage());
    }
}
