/*
 * Holds the decoded setup reply of a coin device: a feature level, a code string, a scaling
 * factor, decimal places, a routing value and sixteen credit values. All are set once by the
 * constructor. Only getNominals and toString are reachable from outside the class, since the other
 * getters are private.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import java.util.Arrays;

final class DeviceSetup {
    private final int featureLevel;
    private final String countryCode;
    private final int scaling;
    private final int decimalPlaces;
    private final int canRouted;
    /**
     * There is one entry per coin type. When built by MeiCf7900Driver.getSetup, each entry is the
     * raw credit byte already multiplied by scaling, so byte 5 with scaling 10 gives 50.
     */
    private final int[] nominals;

    public DeviceSetup(int featureLevel, String countryCode, int scaling, int decimalPlaces, int canRouted, int[] nominals) {
        this.featureLevel = featureLevel;
        this.countryCode = countryCode;
        this.scaling = scaling;
        this.decimalPlaces = decimalPlaces;
        this.canRouted = canRouted;
        // The array reference is stored as given, so later changes made by the caller show through
        // getNominals.
        this.nominals = nominals;
    }

    private int getFeatureLevel() {
        return featureLevel;
    }

    private String getCountryCode() {
        return countryCode;
    }

    private int getScaling() {
        return scaling;
    }

    private int getDecimalPlaces() {
        return decimalPlaces;
    }

    private int getCanRouted() {
        return canRouted;
    }

    public final int[] getNominals() {
        return nominals;
    }

    @Override
    public final String toString() {
        return "Setup{" + "featureLevel=" + featureLevel + ", countryCode=" + countryCode + ", scaling=" + scaling + ", decimalPlaces=" + decimalPlaces + ", canRouted=" + canRouted + ", nominals=" + Arrays.toString(nominals) + '}';
    }
}
