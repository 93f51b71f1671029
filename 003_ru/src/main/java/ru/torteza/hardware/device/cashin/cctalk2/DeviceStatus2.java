/*
 * Pairs a main status code with a sub-code and renders the pair for logs, with readable text
 * looked up in the package's messages resource bundle. The lookup tries the full pair first and
 * then the main code alone. If neither key exists, it falls back to the raw key. Equality and
 * hashing use both codes, so two instances built from the same pair compare equal.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import java.util.ResourceBundle;

import ru.torteza.io.util.ByteUtils;

/**
 * Статус аппаратуры.
 * Пары байт имеют вид Class.ErrorNo, где второй байт определяет идентификатор
 * внутри состояния, и может иметь единственную расшифровку либо быть максимально обобщенным.
 */
public class DeviceStatus2 {
    /**
     * The bundle is loaded once per class, from the package name plus ".messages". If the bundle
     * is missing, getBundle throws during class initialization.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(DeviceStatus2.class.getPackage().getName() + ".messages");
    private final int mainCode;
    private final int subCode;

    public DeviceStatus2(int mainCode, int subCode) {
        this.mainCode = mainCode;
        this.subCode = subCode;
    }

    public final int getMainCode() {
        return mainCode;
    }

    public final int getSubCode() {
        return subCode;
    }

    // текст из ресурсов: сначала по полному коду, затем по основному
    private String lookupMessage() {
        // The key uses two lowercase hex digits per code, so main 0x12 with sub 0x3 gives
        // "status.12.03".
        String key = String.format("status.%02x.%02x", this.mainCode, this.subCode);
        if (messages.containsKey(key)) {
            return messages.getString(key);
        }
        String mainKey = String.format("status.%02x", this.mainCode);
        if (messages.containsKey(mainKey)) {
            // Falls back to the main-code text and appends the sub-code in decimal, so sub 0x0A
            // shows as "(#10)".
            return messages.getString(mainKey) + "(#" + this.subCode + ")";
        }
        // With no text in the bundle, the full key itself is returned, so unknown codes still
        // print.
        return key;
    }
    
    @Override
    public String toString() {
        return "Status{" + "mainCode=" + ByteUtils.intToHexByte(mainCode) +
                ", subCode=" + ByteUtils.intToHexByte(subCode) + ", msg=[" + lookupMessage() + "]}";
    }

    @Override
    public int hashCode() {
        // Computes 11*(11*3+main)+sub, which keeps equal pairs on equal hashes as equals requires.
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
        final DeviceStatus2 other = (DeviceStatus2) obj;
        if (this.mainCode != other.mainCode) {
            return false;
        }
        if (this.subCode != other.subCode) {
            return false;
        }
        return true;
    }
    
}
