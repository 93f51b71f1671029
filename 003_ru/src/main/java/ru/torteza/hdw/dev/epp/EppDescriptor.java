/*
 * Immutable set of capability values that a pin-pad factory reports: a feature bit mask tested by
 * hasFeature, watchdog timeout bounds, and a reinstall-key value and length. Values are stored as
 * given, with no range checks.
 */
package ru.torteza.hdw.dev.epp;

public class EppDescriptor {

    /**
     * Bit flags for features that combine with OR, e.g. 0x03 means both.
     */
    private static int FEATURE_PIN = 0x01;
    private static int FEATURE_MAC = 0x02;

    private final int features;
    private final int minWatchdogTimeout;
    private final int maxWatchdogTimeout;
    private final String reinstallKeyValue;
    private final int reinstallKeyLength;

    public EppDescriptor(int features, int minWdTimeout, int maxWdTimeout,
            String reinstallKeyValue, int reinstallKeyLength) {
        this.features = features;
        this.minWatchdogTimeout = minWdTimeout;
        this.maxWatchdogTimeout = maxWdTimeout;
        this.reinstallKeyValue = reinstallKeyValue;
        this.reinstallKeyLength = reinstallKeyLength;
    }

    @SuppressWarnings("unused")
    private boolean hasFeature(int flag) {
        // True when any bit of flag is set in features. Features 0x03 with FEATURE_MAC 0x02 give
        // 0x02 > 0, so true; features 0x01 give 0, so false.
        if ((features & flag) > 0) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    private int getFeatures() {
        return features;
    }

    private int getMinWatchdogTimeout() {
        return minWatchdogTimeout;
    }

    private int getMaxWatchdogTimeout() {
        return maxWatchdogTimeout;
    }

    private String getReinstallKeyValue() {
        return reinstallKeyValue;
    }

    private int getReinstallKeyLength() {
        return reinstallKeyLength;
    }

    /**
     * features prints in decimal, so 0x03 appears as 3.
     */
    @Override
    public String toString() {
        return "EppDescriptor{"
                .concat("features=").concat(String.valueOf(features))
                .concat(", minWatchdogTimeout=").concat(String.valueOf(minWatchdogTimeout))
                .concat(", maxWatchdogTimeout=").concat(String.valueOf(maxWatchdogTimeout))
                .concat(", reinstallKeyValue=").concat(String.valueOf(reinstallKeyValue))
                .concat(", reinstallKeyLenght=").concat(String.valueOf(reinstallKeyLength))
                .concat("}");
    }
}
