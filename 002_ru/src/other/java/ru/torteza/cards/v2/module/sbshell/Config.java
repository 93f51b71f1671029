/*
 * Reads optional settings once, at class initialization, from cm_config.properties in sb_pilot
 * under the application home; any failure leaves bundle null.
 */
package ru.torteza.cards.v2.module.sbshell;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Config {
    
    private static ResourceBundle bundle;
    
    
    static {
        try {
            bundle = new PropertyResourceBundle(
                    new FileInputStream(Utils.getAppHome() + "/sb_pilot/cm_config.properties"));
        } catch (Exception ex) {
            bundle = null;
        }
    }
    
    
    /**
     * A null bundle and a missing key both end in the catch and return def.
     */
    public static String getWithDef(final String key, final String def) {
        try {
            return bundle.getString(key);
        } catch (Exception ex) {
            return def;
        }
    }
}
