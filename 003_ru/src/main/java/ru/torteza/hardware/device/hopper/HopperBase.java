/*
 * Holds one process-wide default Hopper in a static field. setDefault replaces it for every caller
 * of getDefault, which returns null until it is set.
 */
package ru.torteza.hardware.device.hopper;

public abstract class HopperBase implements Hopper {
    private static int zeroValue = 0;
    private static int oneValue = 1;
    private static Hopper defaultHopper;

    public static Hopper getDefault() {
        return defaultHopper;
    }

    public static void setDefault(Hopper newHopper) {
        defaultHopper = newHopper;
    }
}
