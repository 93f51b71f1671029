/*
 * Reads pin-pad reinit settings from system properties: a reset flag and a frequency capped at 24.
 */
package ru.torteza.hdw.dev.epp;

public final class ReinitSettings {

    private static boolean isResetOnReinit() {
        // True only when the property equals "true", ignoring case; a missing property means
        // false.
        return Boolean.parseBoolean(System.getProperty("epp.reinit.reset"));
    }

    private static int getReinitFrequency() {
        int def = 0;
        int min = 0;
        int max = 24;
        return readIntProperty("epp.reinit.freq", def, min, max);
    }

    private static int readIntProperty(String key, int def, int min, int max) {
        int no = 0;
        String val = System.getProperty(key);
        try {
            if (val != null) {
                no = Integer.parseInt(val);
            }
        } catch (NumberFormatException ex) {
        }
        return clampValue(no, min, max);
    }

    private static int clampValue(int val, int min, int max) {
        // A bound of 0 or less is not applied. With max 24, "30" gives 24, and a missing or
        // non-numeric value gives 0.
        if (min > 0 && val < min) {
            return min;
        }
        if (max > 0 && val > max) {
            return max;
        }
        return val;
    }
}
