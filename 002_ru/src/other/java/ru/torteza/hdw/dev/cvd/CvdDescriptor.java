/*
 * Immutable feature set of a dispenser, stored as a bitmask of the FEATURE_ constants; DEFAULT has
 * no features.
 */
package ru.torteza.hdw.dev.cvd;

public class CvdDescriptor {

    public static final CvdDescriptor DEFAULT = new CvdDescriptor(0);
    public static final int FEATURE_REJECT_BOX = 1;
    public static final int FEATURE_EQUIPPED_BARCODE_SCANNER = 2;
    public static final int FEATURE_CAN_EQUIPPED_BARCODE_SCANNER = 4;
    public static final int FEATURE_EQUIPPED_RFID_MODULE = 8;
    public static final int FEATURE_CAN_EQUIPPED_RFID_MODULE = 16;
    private final int features;

    public CvdDescriptor() {
        this.features = 0;
    }

    public CvdDescriptor(int features) {
        this.features = features;
    }

    public boolean isFeatureSupport(int feature) {
        // True if any bit of the mask is set: with features 6 (2|4), asking for 2 gives 6&2=2,
        // true, and asking for 8 gives 0, false.
        return (features & feature) > 0;
    }

    @Override
    public String toString() {
        return "CvdDescriptor{"
                + "features=" + features
                + '}';
    }
}
