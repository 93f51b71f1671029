package ru.torteza.hardware.device.cashin.validator.stub;

import ru.torteza.hardware.device.DeviceType;

/** The portless stub validator under the ValidatorCashless device type. */
public class ValidatorCashless extends ValidatorStub {
    public ValidatorCashless() {
        super(DeviceType.ValidatorCashless);
    }
}
