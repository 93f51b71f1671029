package ru.torteza.storage.cash;

import java.io.Serializable;

/**
 * What a cash box is: its type, capacity in pieces (null when not given), feature bits (1 collect,
 * 2 refill, 4 several denominations, 8 dispenser, 32 refill when not empty, 64 coins), minimum
 * filling in percent and dispensing accuracy. The same description as BoxFeatures, under the name
 * the cash boxes and drivers use.
 */
public final class BoxInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final Integer capacity;
    private final int features;
    private final double minimumFilling;
    private final int dispensingAccuracy;

    public BoxInfo(int type, Integer capacity, int features) {
        this(type, capacity, features, 0.00, 0);
    }

    public BoxInfo(int type, Integer capacity, int features, double minimumFilling, int dispensingAccuracy) {
        this.type = type;
        this.capacity = capacity;
        this.features = features;
        this.minimumFilling = minimumFilling;
        this.dispensingAccuracy = dispensingAccuracy;
    }

    public int getType() {
        return type;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public int getFeatures() {
        return features;
    }

    public double getMinimumFilling() {
        return minimumFilling;
    }

    public int getDispensingAccuracy() {
        return dispensingAccuracy;
    }

    /**
     * True when any bit of the argument is among the box's features.
     */
    public boolean isFeatureSupport(int feature) {
        return (feature & features) != 0;
    }

    @Override
    public String toString() {
        return "BoxInfo{type=" + BoxInfoNames.typeName(type) + ", capacity=" + capacity + ", features="
                + BoxInfoNames.featureNames(features) + ", minimumFilling=" + minimumFilling
                + ", dispensingAccuracy=" + dispensingAccuracy + '}';
    }
}
