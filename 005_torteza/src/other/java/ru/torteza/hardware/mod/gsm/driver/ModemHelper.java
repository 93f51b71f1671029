/*
 * Looks up operator- and vendor-specific settings in the 'codes' resource bundle of this package,
 * which is loaded once when the class initializes. Keys are built from the operator id or the
 * lowercased vendor name. A missing key falls back to another key, null, false or an empty array,
 * depending on the method.
 */
package ru.torteza.hardware.mod.gsm.driver;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ModemHelper {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(ModemHelper.class.getPackage().getName() + ".codes");


    /**
     * Tries the key with the operator name first: operator 100 named 'Net' gives
     * 'operator.100.net.ussd', then 'operator.100.ussd', and null when both are absent.
     */
    public static String getUssdRequest(int operator, String name) {
        if (name != null) {
            try {
                return bundle.getString("operator." + operator + "." + name.toLowerCase() + ".ussd");
            } catch (MissingResourceException e) {
            }
        }
        try {
            return bundle.getString("operator." + operator + ".ussd");
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /**
     * The vendor is lowercased and trimmed, and its spaces become underscores, so ' Big Co ' gives
     * 'vendor.big_co.watchdog'; a vendor with no entry falls back to 'vendor.unknown.watchdog'.
     */
    public static String getPowerOffRequest(String vendor) {
        if (vendor == null) return bundle.getString("vendor.unknown.watchdog");

        try {
            return bundle.getString("vendor." + vendor.toLowerCase().trim().replace(" ", "_") + ".watchdog");
        } catch (MissingResourceException ex) {
            try {
                return bundle.getString("vendor.unknown.watchdog");
            } catch (MissingResourceException ex1) {
                return null;
            }
        }
    }

    /**
     * Only the value 'true', in any letter case, yields true; any other value or a missing key
     * gives false.
     */
    public static boolean isPDURequire(String vendor) {
        if (vendor == null) return false;

        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".ussd.pdu-require"));
        } catch (MissingResourceException ex) {
            return false;
        }
    }

    public static boolean isUssdRequeryForSearch(String vendor) {
        if (vendor == null) return false;

        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd-require"));
        } catch (MissingResourceException ex) {
            return false;
        }
    }

    public static boolean isUssdCheckNeeded(String vendor) {
        if (vendor == null) return false;

        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd"));
        } catch (MissingResourceException ex) {
            return false;
        }
    }

    public static String getUssdForNumber(int vendor) {
        try {
            return bundle.getString("vendor." + vendor + ".number");
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /**
     * The 'balance.minus' value holds several prefixes separated by ':'.
     */
    public static String[] getMinusPrefixes() {
        try {
            return bundle.getString("balance.minus").split(":");
        } catch (MissingResourceException ex) {
            return new String[0];
        }
    }
}
