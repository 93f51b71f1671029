/*
 * Immutable identity record read from the device. MdbCoinAcceptor copies its vendor, model, serial
 * and software into DeviceInfo during initialisation.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import ru.torteza.io.util.ByteUtils;

/**
 * Union device info
 */
public final class MdbInfo {
    /***
     * production maker;
     */
    private final String manufacturer;
    /**
     * production serial;
     */
    private final String serial;
    /**
     * install product code of device;
     */
    private final String model;
    /**
     * used software version.
     */
    private final String software;

    /**
     * Feature flags as read from the device; toString() and the acceptor's device info both show
     * them as a hex byte through ByteUtils.
     */
    private final int features;

    /**
     * The vendor argument is stored as manufacturer and serialNumber as serial. Nothing is
     * checked, so any value may be null.
     */
    public MdbInfo(String vendor, String serialNumber, String model, String software, int features) {
        this.manufacturer = vendor;
        this.serial = serialNumber;
        this.model = model;
        this.software = software;
        this.features = features;
    }

    public final String getManufacturer() {
        return manufacturer;
    }

    public final String getSerial() {
        return serial;
    }

    public final String getModel() {
        return model;
    }

    public final String getSoftware() {
        return software;
    }

    public final int getFeatures() {
        return features;
    }

    @Override
    public final String toString() {
        return "MDBInfo{" +
                "manufacturer=" + manufacturer +
                ", serial=" + serial +
                ", model=" + model +
                ", software=" + software +
                ", features=" + ByteUtils.intToHexByte(features) +
                '}';
    }
}
