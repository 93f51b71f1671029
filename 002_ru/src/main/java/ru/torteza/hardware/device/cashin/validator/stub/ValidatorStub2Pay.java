package ru.torteza.hardware.device.cashin.validator.stub;

import ru.torteza.hardware.device.DeviceType;

/** The portless stub validator under the ValidatorStub2Pay device type. */
public class ValidatorStub2Pay extends ValidatorStub {
    public ValidatorStub2Pay() {
        super(DeviceType.ValidatorStub2Pay);
    }
}
