package ru.torteza.hardware.device.cashin.validator.stub;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;

/**
 * Validator with no hardware and no port behind it: it reports itself ready and takes no notes.
 * The cash acceptor factory builds it for the ValidatorStub device type.
 */
public class ValidatorStub extends BaseCashValidator {
    private final DeviceInfo info;

    public ValidatorStub() {
        this(DeviceType.ValidatorStub);
    }

    protected ValidatorStub(DeviceType type) {
        super("cashin");
        info = new DeviceInfo(type);
        info.setVendor("N/A");
        info.setPort("N/A");
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    public void run() {
        notifyStatus(ValidatorStatus.Init);
        notifyStatus(ValidatorStatus.Ok);
    }

    @Override
    public String toString() {
        return info.getDeviceType() + "{}";
    }
}
