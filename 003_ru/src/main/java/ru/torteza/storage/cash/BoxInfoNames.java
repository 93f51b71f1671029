package ru.torteza.storage.cash;

/**
 * Readable names of a box's type and feature bits, for logs.
 */
final class BoxInfoNames {

    private static final String[] FEATURES = {"COLLECT", "REFILL", "PORTABLE", "DISPENSER", "CHECK_DEBIT", "TODAY", "ANGLE"};

    private BoxInfoNames() {
    }

    static String typeName(int type) {
        return "TYPE_" + type;
    }

    /**
     * The names of the set bits joined by '|', "NONE" for 0; bits without a name show as their
     * value, so 0b101 gives "COLLECT|PORTABLE".
     */
    static String featureNames(int features) {
        if (features == 0) {
            return "NONE";
        }
        StringBuilder sb = new StringBuilder();
        for (int bit = 0; bit < 32; bit++) {
            int mask = 1 << bit;
            if ((features & mask) != 0) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(bit < FEATURES.length ? FEATURES[bit] : Integer.toString(mask));
            }
        }
        return sb.toString();
    }
}
