/*
 * Holds a bit mask of features that a barcode device supports, set once at construction.
 */
package ru.torteza.hdw.dev.barcode;

public class Descriptor {
    public static final int FEATURE_BASE = 0;

    public static final int FEATURE_KEYBOARD_MODE = 1;

    private final int features;

    public Descriptor(int features) {
        this.features = features;
    }

    /**
     * Tests the bits with AND, so FEATURE_BASE (0) always gives false and FEATURE_KEYBOARD_MODE
     * (1) needs bit 0 set.
     */
    public final boolean isFeatureSupport(int feature) {
        return (getFeatures() & feature) > 0;
    }

    public int getFeatures() {
        return features;
    }
}
