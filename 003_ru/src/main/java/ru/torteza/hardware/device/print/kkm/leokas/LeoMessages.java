/*
 * Turns device codes into text from the resource bundle "messages" in this package. Result and
 * answer codes map to keys "result.N" and "ans.N", and status words are spelled out bit by bit. A
 * missing key yields the key itself for codes and an empty name for a flag bit.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.util.ResourceBundle;

public final class LeoMessages {

    private static final ResourceBundle messages = ResourceBundle.getBundle(LeoMessages.class.getPackage().getName() + ".messages");

    private LeoMessages() {
    }

    public static String resultMessage(int err) {
        String key = "result." + err;
        try {
            return messages.getString(key);
        } catch (Exception ignore) {
            return key;
        }
    }

    private static String answerMessage(int ans) {
        String key = "ans." + ans;
        try {
            return messages.getString(key);
        } catch (Exception ignore) {
            return key;
        }
    }

    public static String statusFlagsText(int flags) {
        return describeFlags("status.flag.", flags);
    }

    private static String exStatusFlagsText(int flags) {
        return describeFlags("exstatus.flag.", flags);
    }

    /**
     * Walks bits 0 to 15 from the lowest up, joins the names of set bits with commas and appends
     * the word in hex; flags 0x0005 gives "<name 0>,<name 2>|0x0005". Bits above 15 get no name.
     */
    private static String describeFlags(String flagPrefix, int flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, l = 0x0001; i < 16; i++, l <<= 1) {
            if ((flags & l) != 0) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(bitName(flagPrefix, i));
            }
        }
        return sb.toString() + String.format("|0x%04X", flags);
    }

    private static String bitName(String flagPrefix, int i) {
        try {
            return messages.getString(flagPrefix + i);
        } catch (Exception ignore) {
        }
        return "";
    }


}
