/*
 * Immutable result of Api.identification. It holds the trimmed part and serial numbers, plus model
 * and firmware split from the part number at its first dash; both equal the whole part number when
 * there is no dash.
 */
package ru.torteza.hardware.bvr.ccnet;

class CcnetInfo {

    private final String model;
    private final String firmware;
    private final String partNumber;
    private final String serialNumber;

    public CcnetInfo(String model, String firmware, String partNumber, String serialNumber) {
        this.model = model;
        this.firmware = firmware;
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getFirmware() {
        return firmware;
    }

    @Override
    public String toString() {
        // Every field is quoted, so an empty value shows as '' rather than vanishing from the
        // text.
        return "CcnetInfo{"
                + "model='" + model + '\''
                + ", firmware='" + firmware + '\''
                + ", partNumber='" + partNumber + '\''
                + ", serialNumber='" + serialNumber + '\''
                + '}';
    }
}
