/*
 * Pairs a main and sub status code from the diagnostic answer and turns them into a message from
 * the package's messages bundle, falling back from the exact pair to the main code alone and then
 * to the bare key.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import java.util.ResourceBundle;

import ru.torteza.io.util.ByteUtils;

public class Status {
    /**
     * Loaded once when the class initialises; if the bundle is missing, class initialisation
     * fails.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Status.class.getPackage().getName() + ".messages");

    private final int mainCode;
    private final int subCode;

    public Status(int mainCode, int subCode) {
        this.mainCode = mainCode;
        this.subCode = subCode;
    }

    public int getMainCode() {
        return mainCode;
    }

    public int getSubCode() {
        return subCode;
    }


    private String getAsString() {
        // Codes are two-digit lowercase hex: main 0x12 with sub 0x03 looks up "status.12.03", then
        // "status.12" with "(#3)" appended, and otherwise returns the first key unchanged.
        final String key = String.format("status.%02x.%02x", mainCode, subCode);
        if (BUNDLE.containsKey(key)) {
            return BUNDLE.getString(key);
        }

        final String key1 = String.format("status.%02x", mainCode);
        if (BUNDLE.containsKey(key1)) {
            return BUNDLE.getString(key1) + "(#" + subCode + ")";
        }

        return key;
    }

    @Override
    public String toString() {
        return "Status{" +
                "mainCode=" + ByteUtils.intToHexByte(mainCode) +
                ", subCode=" + ByteUtils.intToHexByte(subCode) +
                ", msg=[" + getAsString() + "]" +
                '}';
    }

    @Override
    public int hashCode() {
        // Hash and equals both use exactly the two codes.
        int hash = 3;
        hash = 11 * hash + this.mainCode;
        hash = 11 * hash + this.subCode;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Status other = (Status) obj;
        if (this.mainCode != other.mainCode) {
            return false;
        }
        if (this.subCode != other.subCode) {
            return false;
        }
        return true;
    }
}
