/*
 * Reads modem settings from the resource bundle named codes in this package. These cover USSD
 * requests per operator, power-off commands and feature flags per vendor, and words marking
 * negative balances. Lookups fall back to a default on a missing key, except the unknown-vendor
 * power-off lookup made for a null vendor.
 */
package ru.torteza.hardware.mod.gsm;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

final class ModemHelper {

    /**
     * Loaded once at class initialisation; if the bundle cannot be found, initialising the class
     * fails.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(ModemHelper.class.getPackage().getName() + ".codes");

    /**
     * Tries the name-specific key, then the operator-only key. For operator 12345 and name "Net"
     * these are operator.12345.net.ussd and operator.12345.ussd, and null means neither exists.
     */
    public static String getUssdRequest(int operator, String name) {

        if(name != null) {
            try {
                return bundle.getString("operator." + operator + "." + name.toLowerCase() + ".ussd");
            } catch(MissingResourceException e) {
                // ignore
            }
        }

        try {
            return bundle.getString("operator." + operator + ".ussd");
        } catch(MissingResourceException ex) {
            return null;
        }
    }

    /**
     * The vendor is lowercased, trimmed and has spaces turned into underscores, so " Some Vendor"
     * looks up vendor.some_vendor.watchdog before vendor.unknown.watchdog.
     */
    public static String getPowerOffRequest(String vendor) {
        if(vendor == null) {
            return bundle.getString("vendor.unknown.watchdog");
        }

        try {
            return bundle.getString("vendor." + vendor.toLowerCase().trim().replace(" ", "_") + ".watchdog");
        } catch(MissingResourceException ex){
            try {
                return bundle.getString("vendor.unknown.watchdog");
            } catch(MissingResourceException ex1) {
                return null;
            }
        }
    }

    /**
     * Keys here are only lowercased, not trimmed or underscored; the flag is true only when the
     * value reads true in any case.
     */
    public static boolean isPDURequire(String vendor) {
        if(vendor == null) {
            return false;
        }

        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".ussd.pdu-require"));
        } catch(MissingResourceException ex){
            return false;
        }
    }

    public static boolean isUssdRequeryForSearch(String vendor) {
        if(vendor == null) {
            return false;
        }

        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd-require"));
        } catch(MissingResourceException ex){
            return false;
        }
    }

    public static boolean isUssdCheckNeeded(String vendor) {
        if(vendor == null) {
            return false;
        }

        try {
            return Boolean.parseBoolean(bundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd"));
        } catch(MissingResourceException ex) {
            return false;
        }
    }

    public static String getUssdForNumber(int vendor) {

        try {
            return bundle.getString("vendor." + vendor + ".number");
        } catch(MissingResourceException ex){
            return null;
        }
    }

    /**
     * Prefixes are stored as one colon-separated value.
     */
    public static String[] getMinusPrefixes() {
        try {
            return bundle.getString("balance.minus").split(":");
        } catch(MissingResourceException ex) {
            return new String[]{};
        }

    }

}
