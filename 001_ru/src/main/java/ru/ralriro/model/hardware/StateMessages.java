/*
 * Builds human-readable text for device states and flag bits from the package's messages bundle.
 * When no entry exists it returns the lookup key itself. describe joins stateKey and flagsText
 * into the form state[flags], and both of those go through localize.
 */
package ru.ralriro.model.hardware;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class StateMessages {

    private StateMessages() {
    }

    private static final ResourceBundle messageBundle;

    static {
        messageBundle = ResourceBundle.getBundle(StateMessages.class.getPackage().getName() + ".messages");
    }

    public static String localize(String id) {
        try {
            return messageBundle.getString(id);
        } catch (MissingResourceException e) {
            return id;
        }
    }

    public static String describe(DeviceState state) {
        if (state == null) {
            // A null state gives null rather than text.
            return null;
        } else {
            return stateKey(state.getDeviceClass(), state.getState()) + '[' + flagsText(state.getDeviceClass(), state.getFlags()) + ']';
        }
    }

    public static String stateKey(int deviceClass, int state) {
        // Non-positive states share keys across all classes, so -2 looks up state.-2. Positive
        // states are looked up per class, so class 2 with state 3 looks up state.2.3.
        return localize("state." + (state <= 0 ? "" : deviceClass + ".") + state);
    }

    public static String flagsText(int deviceClass, int flags) {
        if (flags == 0) {
            return "OK";
        } else {
            StringBuilder sb = new StringBuilder();

            // Only the low 16 bits are read. A value holding just FLAG_UNSTABLE_CONNECTION (bit
            // 31) is non-zero, yet it yields an empty string rather than OK.
            for (int i = 0; i < 16; ++i) {
                int flag = 1 << i;
                if ((flags & flag) > 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(flagKey(deviceClass, flag));
                }
            }

            return sb.toString();
        }
    }

    public static String flagKey(int deviceClass, int flag) {
        // The flag is printed as zero-padded hex, so class 2 with flag 8 looks up flag.2.0x0008.
        return localize("flag." + deviceClass + "." + String.format("0x%04x", flag));
    }
}
