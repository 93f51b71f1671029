/*
 * Holds a hopper's reported setup: unit type, firmware string, main country code, protocol number
 * and the array of coin denominations it handles.
 */
package ru.torteza.hdw.proto.essp;

import java.util.Arrays;

public class HopperSetup {
    private final int unitType;
    private final String firmvare;
    private final String mainCountryCode;
    private final int proto;
    /**
     * Each entry is a Banknote, so coins share the nominal-plus-country equality of notes.
     */
    private final Banknote[] coins;

    public HopperSetup(int unitType, String firmvare, String mainCountryCode, int proto, Banknote[] coins) {
        this.unitType = unitType;
        this.firmvare = firmvare;
        this.mainCountryCode = mainCountryCode;
        this.proto = proto;
        this.coins = coins;
    }

    public Banknote[] getCoins() {
        return coins;
    }

    public String getFirmvare() {
        return firmvare;
    }

    public String getMainCountryCode() {
        return mainCountryCode;
    }

    public int getProto() {
        return proto;
    }

    public int getUnitType() {
        return unitType;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the coin entries element by element, or "null" if no array was
        // given.
        return "DeviceSetup{" + "unitType=" + unitType + ", firmvare=" + firmvare + ", mainCountryCode=" + mainCountryCode + ", proto=" + proto + ", descs=" + Arrays.toString(coins) + '}';
    }
}
