/*
 * Decodes an integer bit mask of reader features, which are shown only through toString.
 */
package ru.torteza.hdw.dev.crd;

public final class CardReaderAbilities {
    private static int FEATURE_MOTORIZED = 1 << 0;
    private static int FEATURE_MAGNETIC = 1 << 1;
    private static int FEATURE_IC = 1 << 2;
    private static int FEATURE_CUSTOM_API = 1 << 3;
    private static int FEATURE_16 = 1 << 4;
    private final int abilities;

    /**
     * Bits: 1 motorized, 2 magnetic, 4 IC, 8 custom API; for example, 6 reports magnetic and IC as
     * true and the others as false.
     */
    public CardReaderAbilities(int abilities) {
        this.abilities = abilities;
    }

    private boolean hasFeature(int feature) {
        // Any set bit from the tested mask makes the AND positive.
        if ((this.abilities & feature) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return "Description{"
                + "isMotorized = " + hasFeature(FEATURE_MOTORIZED)
                + "  isMagnetic = " + hasFeature(FEATURE_MAGNETIC)
                + "  isIC = " + hasFeature(FEATURE_IC)
                + "  ISCusmomApi= " + hasFeature(FEATURE_CUSTOM_API)
                + '}';
    }
}
