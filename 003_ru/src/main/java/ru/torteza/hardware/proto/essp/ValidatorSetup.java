/*
 * Holds the device description: unit type, firmware version, country code, banknotes, secure
 * codes, multiplier and protocol version. Values come through the full constructor, or stay at
 * Java defaults with the empty one. unitType and every setter are private, so from outside the
 * class the object is read-only.
 */
package ru.torteza.hardware.proto.essp;

import java.util.Arrays;

/**
 * Информация об устройстве.
 */
public final class ValidatorSetup {
    /**
     * Readable only through the private accessors below.
     */
    private int unitType;
    private String firmwareVersion;
    private String countryCode;
    private Banknote banknotes[];
    private int secureCodes[];
    private int multiplier;
    private int protocolVersion;


    /**
     * Creates an empty instance.
     */
    public ValidatorSetup() {

    }

    /**
     * Creates new Setup object with given field values.
     */
    @SuppressWarnings("LocalCanBeFinal")
    public ValidatorSetup(
            int unitType,
            String firmwareVersion,
            String mainCountryCode,
            Banknote[] banknotes,
            int[] secureCodes,
            int multiplier,
            int protocolVersion) {
        // Nothing is checked or copied: null values are kept, and the arrays are shared with the
        // caller, so later changes to them show through.
        this.unitType = unitType;
        this.firmwareVersion = firmwareVersion;
        this.countryCode = mainCountryCode;
        this.banknotes = banknotes;
        this.secureCodes = secureCodes;
        this.multiplier = multiplier;
        this.protocolVersion = protocolVersion;
    }
    @SuppressWarnings("UnusedDeclaration")
    private int getUnitType() {
        return unitType;
    }
    @SuppressWarnings("UnusedDeclaration")
    private void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public final String getFirmwareVersion() {
        return firmwareVersion;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Returns the stored array itself, or null after the empty constructor.
     */
    public final Banknote[] getBanknotes() {
        return banknotes;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setBanknotes(Banknote[] banknotes) {
        this.banknotes = banknotes;
    }

    public final int getMultiplier() {
        return multiplier;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * Also returns the stored array, not a copy.
     */
    public final int[] getSecureCodes() {
        return secureCodes;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setSecureCodes(int[] secureCodes) {
        this.secureCodes = secureCodes;
    }

    public final int getProtocolVersion() {
        return protocolVersion;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Arrays.toString lists each array's elements, or prints null for a null array.
     */
    @Override
    public final String toString() {
        return "ValidatoSetup{" +
                "unitType=" + unitType +
                ", firmvare=" + firmwareVersion +
                ", mainCountryCode=" + countryCode +
                ", banknotes=" + Arrays.toString(banknotes) +
                ", secures=" + Arrays.toString(secureCodes) +
                ", muliplier=" + multiplier +
                ", proto=" + protocolVersion +
                '}';
    }
}
