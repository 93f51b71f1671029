package ru.torteza.hardware.device.cashin.validator.stub;

import ru.torteza.hardware.device.DeviceType;

/** The portless stub validator under the ValidatorStub2 device type. */
public class ValidatorStub2 extends ValidatorStub {
    public ValidatorStub2() {
        super(DeviceType.ValidatorStub2);
    }
}
