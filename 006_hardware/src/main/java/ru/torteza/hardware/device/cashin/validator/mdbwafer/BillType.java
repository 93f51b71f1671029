/*
 * Holds one bill table entry read from the device: its index, a raw numeric currency code and a
 * nominal value, with the code turned into a name only when asked.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

/**
 * Bill type. Contains currency, nominal and bill id.
 */
public class BillType {
    private final int currencyCode;
    private final int nominal;
    private final int id;

    public BillType(int id, int currencyCode, int nominal) {
        this.id = id;
        this.currencyCode = currencyCode;
        this.nominal = nominal;
    }

    public String getCurrency() {
        return resolveCurrencyCode(currencyCode);
    }

    public int getNominal() {
        return nominal;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("BillType[id=%d,curr=%s,nominal=%d]", id, getCurrency(), nominal);
    }
    
    /**
     * Maps four listed codes to names, two of them to RON. Any other code comes back as its
     * decimal digits, so 0x1000 gives "4096".
     */
    private static String resolveCurrencyCode(int currencyCode) {
        switch (currencyCode) {
            case 0x1642:
                return "ROU";
            case 0x1854:
                return "RON";
            case 0x1946:
                return "RON";
            case 0x1978:
                return "EUR";
            default:
                return String.valueOf(currencyCode); // Returns the code as a string if unknown
        }
    }
}
