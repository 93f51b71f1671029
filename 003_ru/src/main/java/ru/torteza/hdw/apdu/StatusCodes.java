/*
 * Maps ISO 7816 status word pairs to text from the arc bundle of this package. The bundle loads in
 * the static initializer, so a missing bundle makes class initialization fail.
 */
package ru.torteza.hdw.apdu;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.smartcardio.ResponseAPDU;

import ru.torteza.hdw.dev.crd.ABDUResponse;

public class StatusCodes {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(StatusCodes.class.getPackage().getName() + ".arc");

    private StatusCodes() {
    }

    private static String describe(byte sw1, byte sw2) {
        try {
            // %02x prints a negative byte as its unsigned value, so (byte) 0x90 with 0x00 builds
            // the key arc.90.00.
            return bundle.getString(String.format("arc.%02x.%02x", sw1, sw2));
        } catch (MissingResourceException e) {
            // An absent key gives this fixed text instead of an exception.
            return "Unknown code";
        }
    }

    private static String describe(int sw1, int sw2) {
        try {
            return bundle.getString(String.format("arc.%02x.%02x", sw1, sw2));
        } catch (MissingResourceException e) {
            return "Unknown code";
        }
    }

    private static String describe(ABDUResponse apr) {
        return describe(apr.getSw1(), apr.getSw2());
    }

    private static String describe(ResponseAPDU apr) {
        // ResponseAPDU returns SW1 and SW2 as 0 to 255, which yields the same two-digit keys as
        // the byte overload.
        return describe(apr.getSW1(), apr.getSW2());
    }
}
