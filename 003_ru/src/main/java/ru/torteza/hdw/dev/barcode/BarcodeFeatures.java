/*
 * Immutable bit mask of scanner capabilities.
 */
package ru.torteza.hdw.dev.barcode;

public class BarcodeFeatures
{

    private static int FLAG_ZERO = 0;
    private static int FLAG_ONE = 1;

    private final int features;

    public BarcodeFeatures(int features)
    {
        this.features = features;
    }

    private boolean hasFeature(int feature)
    {
        // A feature counts as present when its bits overlap the mask, e.g. mask 3 and feature 1
        // give 3 & 1 = 1, so true.
        if ((features & feature) > 0) return true;
        return false;
    }

    private int getFeatures()
    {
        return features;
    }
}
