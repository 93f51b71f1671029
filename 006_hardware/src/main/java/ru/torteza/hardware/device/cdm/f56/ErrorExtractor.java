/*
 * Looks up a message for a device error code in the package's errors bundle, trying the exact code
 * first, then its high byte as a group, and otherwise returns "unknown".
 */
package ru.torteza.hardware.device.cdm.f56;

import java.util.Locale;
import java.util.ResourceBundle;

public class ErrorExtractor {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(ErrorExtractor.class.getPackage().getName()+".errors");

    public static String getMessage(int code) {
        // The whole key is uppercased, so code 0x1a2b tries ERROR.1A2B, then ERRORCOM.1A.
        String erKey = String.format("error.%04x", code).toUpperCase(Locale.US);
        String erComKey = String.format("errorcom.%02x", code >> 8).toUpperCase(Locale.US);

        if (bundle.containsKey(erKey))
            return bundle.getString(erKey);
        if (bundle.containsKey(erComKey))
            return bundle.getString(erComKey);
        return "unknown";
    }

}
