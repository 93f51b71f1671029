/*
 * Immutable holder for the model, firmware, part number and serial number strings of one device,
 * with a readable toString.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

/**
 * Модельноспецифічна інфа
 */
public final class CcnetInfo {
    private final String partNumber;
    private final String serialNumber;
    private final String model;
    private final String firmware;

    /**
     * The parameters come in the order model, firmware, part number, serial number. That differs
     * from the order the fields are declared in, so positional arguments must follow this
     * parameter list.
     */
    public CcnetInfo(String model, String firmware, String partNumber, String serialNumber) {
        this.model = model;
        this.firmware = firmware;
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
    }

    public final String getPartNumber(){
        return partNumber;
    }

    public final String getSerialNumber(){
        return serialNumber;
    }

    public final String getModel(){
        return model;
    }

    public final String getFirmware(){
        return firmware;
    }

    @Override
    public final String toString() {
        // Any null field prints as the text null rather than failing.
        return "CcnetInfo{" +
                "model=" + model +
                ", firmware=" + firmware +
                ", partNumber=" + partNumber +
                ", serialNumber=" + serialNumber +
                '}';
    }
}
