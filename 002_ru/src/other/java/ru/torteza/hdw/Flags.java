/*
 * Turns a flag word into text using entries from the ".flags" resource bundle of the context
 * class's package, passing its BUNDLES map to Util.getBundle. For a given key, the bundle supplies
 * how many bits to scan, a hex mask of the bits to describe, whether cleared bits are described
 * too, and a divider. An entry for the exact whole value takes priority over building the text bit
 * by bit. A missing required entry or an unparsable number yields "W/K".
 */
package ru.torteza.hdw;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Flags {

    private static final String WRONG_KEY = "W/K";

    private static final Map<String, ResourceBundle> BUNDLES = new HashMap<>();

    /**
     * Builds a text description of the flags from the ".flags" bundle of the context package.
     */
    public static String asString(Class context, String key, int flags) {
        ResourceBundle rb = Util.getBundle(BUNDLES, context, ".flags");
        try {
            // count and mask are required entries; for key "st" they are "st.count" and "st.mask",
            // the mask being hex.
            int count = Integer.parseInt(rb.getString(key + ".count"));
            int mask = Integer.parseInt(rb.getString(key + ".mask"), 16);
            String dropKey = key + ".drops";
            boolean drops = rb.containsKey(dropKey) ? Boolean.parseBoolean(rb.getString(dropKey)) : false;
            String divider = getString(rb, key + ".divider", ",");
            // Exact-value entries use uppercase hex without leading zeros, so flags 10 look up
            // "st.value.A".
            String valueKey = key + ".value." + String.format("%X", flags);
            if (rb.containsKey(valueKey)) {
                return rb.getString(valueKey);
            } else {
                StringBuilder sb = new StringBuilder();
                // Scans from the lowest bit: with count 4 and mask F, bits 1, 2, 4 and 8 are
                // visited. A set bit 2 reads "st.2.1", and a cleared bit 2 reads "st.2.0" only
                // when drops is true. A missing bit entry makes the whole result "W/K".
                int curr = 0x01;
                for (int i = 0; i < count; i++) {
                    if ((curr & mask) != 0) {
                        boolean set = (curr & flags) != 0;
                        String bv = null;
                        if (set) {
                            bv = rb.getString(key + "." + String.format("%X", curr) + ".1");
                        } else if (drops) {
                            bv = rb.getString(key + "." + String.format("%X", curr) + ".0");
                        }
                        if (bv != null) {
                            if (sb.length() != 0) {
                                sb.append(divider);
                            }
                            sb.append(bv);
                        }
                    }
                    // After 32 shifts curr becomes 0 and fails the mask test, so counts above 32
                    // add nothing.
                    curr <<= 1;
                }
                return sb.toString();
            }
        } catch (NumberFormatException | MissingResourceException ex) {
            return WRONG_KEY;
        }
    }

    /**
     * Supplies the default for optional entries such as the divider, which falls back to ",".
     */
    private static String getString(ResourceBundle bundle, String key, String def) {
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return def;
    }

}
