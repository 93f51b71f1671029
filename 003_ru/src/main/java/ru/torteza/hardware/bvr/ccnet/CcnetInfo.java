/*
 * Immutable holder for the identity text read by getInfo: model and firmware split from the part
 * number, plus the serial number. It only stores and returns the strings, and toString prints all
 * four.
 */
package ru.torteza.hardware.bvr.ccnet;

final class CcnetInfo {
    private final String model;
    private final String firmware;
    /**
     * Full trimmed part number. Model and firmware are its pieces around the first hyphen, or
     * copies of it when there is none.
     */
    private final String partNumber;
    private final String serialNumber;

    public CcnetInfo(String model, String firmware, String partNumber, String serialNumber) {
        this.model = model;
        this.firmware = firmware;
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
    }

    public final String getPartNumber() {
        return partNumber;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final String getModel() {
        return model;
    }

    public final String getFirmware() {
        return firmware;
    }

    @Override
    public final String toString() {
        return "CcnetInfo{" +
                "model='" + model + '\'' +
                ", firmware='" + firmware + '\'' +
                ", partNumber='" + partNumber + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
