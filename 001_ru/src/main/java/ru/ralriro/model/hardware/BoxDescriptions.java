/*
 * Turns numeric box type codes and feature bitmasks into display text from the package's boxes
 * resource bundle, which is loaded once when the class initialises. Each lookup falls back to the
 * bundle key itself, so a missing entry yields the key rather than an exception.
 */
package ru.ralriro.model.hardware;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BoxDescriptions {

    private static final ResourceBundle typeBundle;

    static {
        typeBundle = ResourceBundle.getBundle(BoxDescriptions.class.getPackage().getName() + ".boxes");
    }

    private BoxDescriptions() {
    }

    public static String typeName(int type) {
        final String id = "type." + type;
        try {
            return typeBundle.getString(id);
        } catch (MissingResourceException e) {
            return id;
        }
    }

    public static String featureNames(int features) {
        if (features == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();

            // Only bits 0 to 6 are checked and higher bits are dropped. For example, 0x05 gives
            // the names for 0x0001 and 0x0004 joined by a comma, while 0x80 alone gives an empty
            // string.
            for (int i = 0; i < 7; ++i) {
                int flag = 1 << i;
                if ((features & flag) > 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(featureName(flag));
                }
            }

            return sb.toString();
        }
    }

    public static String featureName(int fid) {
        // The key uses zero-padded hex, so flag 4 looks up feature.0x0004.
        final String id = "feature." + String.format("0x%04x", fid);
        try {
            return typeBundle.getString(id);
        } catch (MissingResourceException e) {
            return id;
        }
    }
}
