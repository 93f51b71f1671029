/*
 * Turns the two APDU status bytes into a text message found in a resource bundle, and returns
 * "Unknown code" when the bundle has no entry for them.
 */
package ru.torteza.hdw.card;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.smartcardio.ResponseAPDU;

import ru.torteza.hdw.dev.crd.APDUResponse;

public class ApduResMsg {
    /**
     * The bundle is loaded once, when the class is first used, under the package name plus ".arc";
     * if it is missing, class initialisation fails.
     */
    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle(ApduResMsg.class.getPackage().getName() + ".arc");
    
    public final static String getMessage(byte sw1, byte sw2) {
        try {
            // A byte is formatted as its unsigned value, so (byte) 0x90 and 0x00 give the key
            // "arc.90.00".
            return BUNDLE.getString(String.format("arc.%02x.%02x", sw1, sw2));
        } catch (MissingResourceException ex) {
            return "Unknown code";
        }
    }
    public final static String getMessage(int sw1, int sw2) {
        try {
            // An int is formatted as is, so the values must lie in 0..255 to give two hex digits
            // each.
            return BUNDLE.getString(String.format("arc.%02x.%02x", sw1, sw2));
        } catch (MissingResourceException ex) {
            return "Unknown code";
        }
    }
    public final static String getMessage(APDUResponse apr) {
        return getMessage(apr.getSW1(), apr.getSW2());
    }
    public final static String getMessage(ResponseAPDU apr) {
        // ResponseAPDU returns both status bytes as ints from 0 to 255, so this call goes to the
        // int overload.
        return getMessage(apr.getSW1(), apr.getSW2());
    }
}
