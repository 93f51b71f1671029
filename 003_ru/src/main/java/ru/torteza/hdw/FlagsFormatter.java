/*
 * Turns an integer flag word into text, using a flags bundle loaded per context through
 * BundleLoader. For a given key, the bundle supplies the bit count, a hex mask of the bits to
 * describe, an optional text for the whole value, an optional divider and per-bit texts. A missing
 * required entry or a malformed number yields the fallback text "W/K" instead of an exception.
 */
package ru.torteza.hdw;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class FlagsFormatter {

    private final static String FALLBACK_TEXT = "W/K";
    private final static Map<String, ResourceBundle> BUNDLES = new HashMap<>();

    private FlagsFormatter() {
    }

    public static String describeFlags(Class<?> context, String key, int flags) {
        ResourceBundle bundle = BundleLoader.load(BUNDLES, context, ".flags");
        try {
            int count = Integer.parseInt(bundle.getString(key + ".count"));
            int mask = Integer.parseInt(bundle.getString(key + ".mask"), 16);
            String dropKey = key + ".drops";
            boolean drops = bundle.containsKey(dropKey) ? Boolean.parseBoolean(bundle.getString(dropKey)) : false;
            String divider = getOrDefault(bundle, key + ".divider", ",");
            // A whole-value entry takes precedence over the per-bit texts; for example, flags 10
            // look up "<key>.value.A".
            String value = getOrDefault(bundle, key + ".value." + String.format("%X", flags), null);
            
            if (value != null) {
                return value;
            } else {
                StringBuilder builder = new StringBuilder();
                int curr = 1;
                
                for (int i = 0; i < count; i++) {
                    // Example: count 4, mask 5, flags 4, no drops. Bit 1 is in the mask but clear,
                    // so it is skipped; bit 2 is outside the mask; bit 4 is set and appends
                    // "<key>.4.1"; bit 8 is outside the mask.
                    if ((curr & mask) != 0) {
                        boolean set = (curr & flags) != 0;
                        String bitValue = null;
                        
                        if (set) {
                            bitValue = bundle.getString(key + "." + String.format("%X", curr) + ".1");
                        } else if (drops) {
                            // With drops enabled, a clear bit in the mask also needs a ".0" text;
                            // if that text is missing, the whole call returns the fallback.
                            bitValue = bundle.getString(key + "." + String.format("%X", curr) + ".0");
                        }
                        if (bitValue != null) {
                            if (builder.length() != 0) {
                                builder.append(divider);
                            }
                            builder.append(bitValue);
                        }
                    }
                    curr = curr << 1;
                }
                return builder.toString();
            }
        } catch (NumberFormatException | MissingResourceException e) {
            return FALLBACK_TEXT;
        }
    }
    
    //Restricted methods
    private static String getOrDefault(ResourceBundle bundle, String key, String def) {
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return def;
    }

}
