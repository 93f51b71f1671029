/*
 * Wraps a bit mask of supported modes and reports each of the three mode bits as a boolean for
 * logging.
 */
package ru.torteza.hdw.dev.crd.contactless;

public final class DriverCapabilities {
    private static int MODE_ICODE = 4;
    private static int MODE_14443B = 2;
    private static int MODE_NFC = 1;

    private final int abilities;

    private DriverCapabilities(int abilities) {
        this.abilities = abilities;
    }

    /**
     * Returns true when any bit of feature is also set in abilities. With abilities 5 (binary
     * 101), mode 4 and mode 1 report true and mode 2 reports false.
     */
    private boolean supportsMode(int feature) {
        if ((abilities & feature) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Description{");
        sb.append("MODE_ICODE = ").append(supportsMode(MODE_ICODE));
        sb.append("  MODE_14443B = ").append(supportsMode(MODE_14443B));
        sb.append("  MODE_NFC = ").append(supportsMode(MODE_NFC));
        sb.append('}');
        return sb.toString();
    }
}
