/*
 * Static lookups into this package's "codes" resource bundle, with keys built from vendor names or
 * operator numbers. Missing keys are caught and turned into null, false or an empty array, so
 * callers get a fallback instead of MissingResourceException; the one exception is
 * watchdogForVendor with a null vendor. Vendor names are lower-cased into keys, so "ABC" and "abc"
 * hit the same entry.
 */
package ru.torteza.hardware.mod.gsm;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

final class VendorCodes {

    private VendorCodes() {
    }

    /**
     * Loaded once during class initialization; if the bundle does not exist, getBundle throws and
     * the class fails to initialize.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(VendorCodes.class.getPackage().getName() + ".codes");

    /**
     * First tries operator.<n>.<name>.ussd with the name lower-cased, then operator.<n>.ussd. For
     * example, operator 1 with name "X" looks up operator.1.x.ussd and then operator.1.ussd, and
     * returns null if neither exists.
     */
    public static String ussdForOperator(int operator, String name) {
        if (name != null) {
            try {
                return bundle.getString("operator." + operator + "." + name.toLowerCase() + ".ussd");
            } catch (MissingResourceException e) {
                // fall back to the operator-wide code
            }
        }
        try {
            return bundle.getString("operator." + operator + ".ussd");
        } catch (MissingResourceException e) {
        }
        return null;
    }


    /**
     * A non-null vendor is lower-cased, trimmed, and has its spaces turned into underscores, so "
     * Foo Bar " reads vendor.foo_bar.watchdog. Unknown vendors fall back to
     * vendor.unknown.watchdog, and null is returned only when that entry is missing too.
     */
    public static String watchdogForVendor(String vendor) {
        if (vendor == null) {
            // A null vendor reads the fallback entry directly with no catch, so a missing entry
            // throws MissingResourceException here.
            return bundle.getString("vendor.unknown.watchdog");
        } else {
            try {
                return bundle.getString("vendor." + vendor.toLowerCase().trim().replace(" ", "_") + ".watchdog");
            } catch (MissingResourceException e) {
                try {
                    return bundle.getString("vendor.unknown.watchdog");
                } catch (MissingResourceException ignored) {
                }

            }
            return null;
        }
    }

    public static boolean requiresPduUssd(String vendor) {
        if (vendor == null) {
            return false;
        }
        try {
            // Unlike watchdogForVendor, the name is only lower-cased, not trimmed or underscored;
            // Boolean.parseBoolean gives true only for "true" in any case.
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".ussd.pdu-require"));
        } catch (MissingResourceException e) {
            return false;
        }
    }

    public static boolean requiresSearchUssd(String vendor) {
        if (vendor == null) {
            return false;
        }
        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd-require"));
        } catch (MissingResourceException e) {
            return false;
        }
    }

    private static boolean hasSearchUssd(String vendor) {
        if (vendor == null) {
            return false;
        }
        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd"));
        } catch (MissingResourceException e) {
            return false;
        }
    }

    private static String numberForVendor(int vendor) {
        try {
            return bundle.getString("vendor." + vendor + ".number");
        } catch (MissingResourceException e) {
        }
        return null;
    }


    public static String[] getBalanceMinusCodes() {
        try {
            // The value is split on colons, so "a:b" gives ["a", "b"]; a missing key gives an
            // empty array.
            return bundle.getString("balance.minus").split(":");
        } catch (MissingResourceException e) {
        }
        return new String[0];
    }

}
