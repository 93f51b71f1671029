/*
 * Holds a dispenser's feature flags as an int; DEFAULT and the no-argument constructor both mean
 * no features are set.
 */
package ru.torteza.hdw.dev.cvd;

public class CvdDescriptor {

    public final static CvdDescriptor DEFAULT = new CvdDescriptor(0);

    private final int features;

    public CvdDescriptor() {
        this.features = 0;
    }

    public CvdDescriptor(int features) {
        this.features = features;
    }

    @Override
    public String toString() {
        return "CvdDescriptor{" +
                "features=" + features +
                '}';
    }
}
