/*
 * Immutable value holding a unit's type, firmware text, country code, multiplier and protocol
 * version, set once in the constructor and read through getters.
 */
package ru.torteza.hdw.proto.essp;

public class UnitData {

    private final int unitType;
    private final String firmvare;
    private final String countyCode;
    private final int multiplier;
    private final int protocolVersion;

    /**
     * Stores the values as given, with no checks, so null strings are kept.
     */
    public UnitData(int unitType, String firmvare, String countyCode, int multiplier, int protocolVersion) {
        this.unitType = unitType;
        this.firmvare = firmvare;
        this.countyCode = countyCode;
        this.multiplier = multiplier;
        this.protocolVersion = protocolVersion;
    }

    public int getUnitType() {
        return unitType;
    }

    public String getFirmvare() {
        return firmvare;
    }

    public String getCountyCode() {
        return countyCode;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        // Lists all five fields, and a null string prints as null rather than throwing.
        return "UnitData{" + "unitType=" + unitType + ", firmvare=" + firmvare + ", countyCode=" + countyCode + ", multiplier=" + multiplier + ", protocolVersion=" + protocolVersion + '}';
    }
    
}
