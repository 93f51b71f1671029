/*
 * Holds the values of one device setup, stored once at construction: unit type, firmware string,
 * main country code, protocol number and an array of Banknote entries.
 */
package ru.torteza.hardware.proto.essp;

import java.util.Arrays;

public final class DeviceSetup {

    private final int unitType;
    private final String firmware;
    private final String mainCountryCode;
    private final int protocol;
    private final Banknote[] banknotes;

    public DeviceSetup(final int unitType, final String firmwareVersion, final String mainCountryCode, final int proto, final Banknote[] banknotes) {
        this.unitType = unitType;
        this.firmware = firmwareVersion;
        this.mainCountryCode = mainCountryCode;
        this.protocol = proto;
        // The array reference itself is kept, so a caller that changes the array after
        // construction changes what getBanknotes returns.
        this.banknotes = banknotes;
    }

    /**
     * @return the banknotes
     */
    public final Banknote[] getBanknotes() {
        return banknotes;
    }

    /**
     * @return the firmvare version
     */
    public final String getFirmware() {
        return firmware;
    }

    /**
     * @return the mainCountryCode
     */
    public final String getMainCountryCode() {
        return mainCountryCode;
    }

    /**
     * @return the protocol version.
     */
    public final int getProtocol() {
        return protocol;
    }

    /**
     * @return the unitType
     */
    public final int getUnitType() {
        return unitType;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints each Banknote through its own toString rather than the array
        // identity.
        return "DeviceSetup{" + "unitType=" + unitType + ", firmvare=" + firmware + ", mainCountryCode=" + mainCountryCode + ", proto=" + protocol + ", descs=" + Arrays.toString(banknotes) + '}';
    }
}
