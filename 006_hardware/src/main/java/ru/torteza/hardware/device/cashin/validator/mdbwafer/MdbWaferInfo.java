/*
 * Immutable holder for five identification strings of a device, set once in the constructor and
 * exposed through getters.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

public class MdbWaferInfo {
    private final String manufacturer;
    private final String serialNumber;
    private final String model;
    private final String softwareVersion;
    private final String firmware;

    public MdbWaferInfo(String manufacturer, String serialNumber, String model, String softwareVersion, String firmware) {
        this.manufacturer = manufacturer;
        this.serialNumber = serialNumber;
        this.model = model;
        this.softwareVersion = softwareVersion;
        this.firmware = firmware;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getFirmware() {
        return firmware;
    }

    @Override
    public String toString() {
        return "MdbWaferInfo{" +
                "manufacturer=" + manufacturer +
                ", serialNumber=" + serialNumber +
                ", model=" + model +
                ", softwareVersion=" + softwareVersion +
                ", firmware=" + firmware +
                '}';
    }
}
