/*
 * Groups a validator's setup values: unit type, firmware, country code, banknote and secure
 * arrays, multiplier and protocol version. All are fixed at construction and exposed through
 * getters.
 */
package ru.torteza.hdw.proto.essp;

import java.util.Arrays;

public class ValidatorSetup {

    private final int unitType;
    private final String firmvare;
    private final String mainCountryCode;
    /**
     * Both arrays are stored and returned as the same references, so changes made by the caller or
     * through a getter show through this object.
     */
    private final Banknote[] banknotes;
    private final int[] secures;
    private final int muliplier;
    private final int proto;

    public ValidatorSetup(int unitType, String firmvare, String mainCountryCode, Banknote[] banknotes, int[] secures, int muliplier, int proto) {
        this.unitType = unitType;
        this.firmvare = firmvare;
        this.mainCountryCode = mainCountryCode;
        this.banknotes = banknotes;
        this.secures = secures;
        this.muliplier = muliplier;
        this.proto = proto;
    }

    public int getUnitType() {
        return unitType;
    }

    public String getFirmvare() {
        return firmvare;
    }

    public String getMainCountryCode() {
        return mainCountryCode;
    }

    public Banknote[] getBanknotes() {
        return banknotes;
    }

    public int getMuliplier() {
        return muliplier;
    }

    public int[] getSecures() {
        return secures;
    }

    public int getProto() {
        return proto;
    }

    @Override
    public String toString() {
        // Arrays.toString prints element contents rather than array identities.
        return "ValidatoSetup{" + "unitType=" + unitType + ", firmvare=" + firmvare + ", mainCountryCode=" + mainCountryCode + ", banknotes=" + Arrays.toString(banknotes) + ", secures=" + Arrays.toString(secures) + ", muliplier=" + muliplier + ", proto=" + proto + '}';
    }

    
}
