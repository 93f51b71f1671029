package ru.torteza.hardware.device.cashin.validator;

/**
 * What a validator reports of itself: its firmware name.
 */
public class ValidatorInfo {
    private final String firmware;

    public ValidatorInfo(String firmware) {
        this.firmware = firmware;
    }

    public String getFirmware() {
        return firmware;
    }

    @Override
    public String toString() {
        return "ValidatorInfo[firmware=" + firmware + "]";
    }
}
