/*
 * Holds the firmware text read from a validator device; code outside the class can only read it.
 */
package ru.torteza.hardware.device.cashin.validator;

public final class FirmwareInfo {

    private String firmware;

    public FirmwareInfo(String firmware) {
        this.firmware = firmware;
    }

    public final String getFirmware() {
        return firmware;
    }

    private void setFirmware(String firmware) {
        this.firmware = firmware;
    }
}
