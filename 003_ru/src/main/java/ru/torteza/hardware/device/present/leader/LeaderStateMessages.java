/*
 * Resolves a raw dispenser state to display text from the messages resource bundle, which is
 * loaded once at class initialisation.
 */
package ru.torteza.hardware.device.present.leader;

import java.util.ResourceBundle;

public final class LeaderStateMessages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.present.leader.messages");

    public static String getStateMessage(int state) {
        try {
            // Tries the hex key first, so 207 looks up state.0xCF; on any failure it tries the
            // decimal key, and a miss there propagates.
            return bundle.getString(String.format("state.0x%02X", state));
        } catch (Throwable th) {
            return bundle.getString("state " + state);
        }
    }
}
