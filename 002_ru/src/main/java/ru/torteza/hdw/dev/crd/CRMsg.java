/*
 * Maps numeric codes to text from the package's "messages" resource bundle. Track result codes use
 * keys "error.track.N" and card states use "state.card.N". When a key is missing, both methods
 * fall back to text built from the number.
 */
package ru.torteza.hdw.dev.crd;

import java.util.ResourceBundle;

public class CRMsg {

    /**
     * Loaded once, when the class initialises; if the bundle is missing, that failure surfaces
     * then, not inside get or getCardState.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle(CRMsg.class.getPackage().getName() + ".messages");

    public static String get(int resultCode) {
        try {
            return bundle.getString(String.format("error.track.%d", resultCode));
        } catch (Exception ex) {
            return String.format("error %d", resultCode);
        }
    }

    public static String getCardState(int state) {
        try {
            return bundle.getString(String.format("state.card.%d", state));
        } catch (Exception ex) {
            return "" + state;
        }
    }
}
