/*
 * Holds five identification values fixed at construction, exposed through getters and joined by
 * toString into one line with the features value in hex.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import ru.torteza.io.util.ByteUtils;

/**
 * Immutable device identification read during initialization. Driver copies the strings into
 * DeviceInfo and shows the features in hex.
 */
public class MdbInfo2 {

    private final String manufacturer;
    private final String serial;
    private final String model;
    private final String software;
    /**
     * Kept as a raw int; this class never splits it into flags, and only toString formats it.
     */
    private final int features;

    /**
     * Arguments are stored without checks, so a null string stays null here and toString prints it
     * as "null".
     */
    public MdbInfo2 (String manufacturer, String serial, String model, String software, int features) {
        this.manufacturer = manufacturer;
        this.serial = serial;
        this.model = model;
        this.software = software;
        this.features = features;
    }

    public String getManufacturer () {
        return manufacturer;
    }

    public String getSerial () {
        return serial;
    }

    public String getModel () {
        return model;
    }

    public String getSoftware () {
        return software;
    }

    public int getFeatures () {
        return features;
    }

    @Override
    public String toString () {
        return "MDBInfo{" + "manufacturer=" + manufacturer + ", serial=" + serial + ", model=" + model + ", software=" + software + ", features=" + ByteUtils.toHex (features) + '}';
    }

}
