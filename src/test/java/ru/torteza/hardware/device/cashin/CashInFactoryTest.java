/*
 * CashInFactory.createInstance turns each cash-in type into its driver. The two stub types get
 * DriverManual and ValidatorCashless without a port. NV200 given a null port returns null, not an
 * exception, and Avangard throws IllegalArgumentException.
 */
package ru.torteza.hardware.device.cashin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.stub.DriverManual;
import ru.torteza.hardware.device.cashin.validator.stub.ValidatorCashless;

class CashInFactoryTest {

    @Test
    void eachTypeReachesItsDriverOrNothing() {
        assertEquals(DriverManual.class, CashInFactory.createInstance(DeviceType.ValidatorStubManual, null).getClass());
        assertEquals(ValidatorCashless.class, CashInFactory.createInstance(DeviceType.ValidatorCashless, null).getClass());
        // Types that need a port yield nothing when the port is null, unlike the portless stubs
        // above.
        assertNull(CashInFactory.createInstance(DeviceType.NV200, null));
    }

    @Test
    void otherDeviceClassIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> CashInFactory.createInstance(DeviceType.Avangard, null));
    }
}
