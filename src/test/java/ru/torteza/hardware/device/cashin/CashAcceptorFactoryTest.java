/*
 * CashAcceptorFactory.createValidator builds the portless stub validators from a null port: the
 * cashless stub reports its DeviceType name in its device info, and the manual stub is a
 * DriverManual. Avangard, a type that is not a cash acceptor, makes it throw
 * IllegalArgumentException rather than return a driver.
 */
package ru.torteza.hardware.device.cashin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.stub.DriverManual;

class CashAcceptorFactoryTest {

    @Test
    void portlessTypesGetTheirStubValidators() {
        assertEquals(DeviceType.ValidatorCashless.getName(), CashAcceptorFactory
                .createValidator(DeviceType.ValidatorCashless, null).getDeviceInfo().getDeviceType());
        assertEquals(DriverManual.class,
                CashAcceptorFactory.createValidator(DeviceType.ValidatorStubManual, null).getClass());
    }

    @Test
    void otherDeviceClassIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> CashAcceptorFactory.createValidator(DeviceType.Avangard, null));
    }
}
