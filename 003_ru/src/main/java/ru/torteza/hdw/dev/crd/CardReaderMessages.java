/*
 * Looks up display text for card states in the package's "messages" resource bundle, which is
 * loaded once during class initialization.
 */
package ru.torteza.hdw.dev.crd;

import java.util.ResourceBundle;

public class CardReaderMessages {
    /**
     * If the bundle is absent, getBundle throws MissingResourceException, which surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle(CardReaderMessages.class.getPackage().getName() + ".messages");

    private CardReaderMessages() {
    }

    private static String errorMessage(int resultCode) {
        try {
            return bundle.getString(String.format("error.track.%d", resultCode));
        } catch (Exception ex) {
            return String.format("error %d", resultCode);
        }
    }

    /**
     * The key is "state.card." plus the number; any lookup failure returns the number as text, so
     * state 3 with no entry gives "3".
     */
    static public String stateMessage(int state) {
        try {
            return bundle.getString(String.format("state.card.%d", state));
        } catch (Exception ex) {
            return state + "";
        }
    }


}
