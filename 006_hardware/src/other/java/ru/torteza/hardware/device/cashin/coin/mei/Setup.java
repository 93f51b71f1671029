/*
 * Holds what getSetup parses from the setup answer, with coin values already multiplied by the
 * scaling factor and the country text possibly "???".
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import java.util.Arrays;

class Setup {
    private final int featureLevel;
    private final String countryCode;
    private final int scaling;
    private final int decimalPlaces;
    private final int canRouted;
    private final int[] nominals;

    public Setup(int featureLevel, String countryCode, int scaling, int decimalPlaces, int canRouted, int[] nominals) {
        this.featureLevel = featureLevel;
        this.countryCode = countryCode;
        this.scaling = scaling;
        this.decimalPlaces = decimalPlaces;
        this.canRouted = canRouted;
        // The array is stored and returned by reference, so changes made through it show up in
        // getNominals.
        this.nominals = nominals;
    }

    public int getFeatureLevel() {
        return featureLevel;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getScaling() {
        return scaling;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public int getCanRouted() {
        return canRouted;
    }

    public int[] getNominals() {
        return nominals;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the coin values element by element instead of the array's
        // identity.
        return "Setup{" +
                "featureLevel=" + featureLevel +
                ", countryCode=" + countryCode +
                ", scaling=" + scaling +
                ", decimalPlaces=" + decimalPlaces +
                ", canRouted=" + canRouted +
                ", nominals=" + Arrays.toString(nominals) +
                '}';
    }
}
