/*
 * Looks up modem settings by key in the "codes" resource bundle, which each method loads anew on
 * every call. The USSD lookups build keys from an operator number and an optional SIM id, trying
 * the SIM-specific key before the operator-wide one. The vendor lookups build keys from a
 * normalized vendor string, and some fall back to the "vendor.unknown" entry. String lookups
 * return null when no key matches, and the boolean flags return false.
 */
package ru.torteza.hardware.device.modem.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ModemHelper {
    /**
     * Tries "operator.<id>.<sim>.ussd" and then "operator.<id>.ussd". For example, operatorId 2
     * with simId "SIM1" tries "operator.2.sim1.ussd" first. A null simId skips straight to the
     * operator-wide key.
     */
    public static String getUssdRequest(int operatorId, String simId) {
        // getBundle is outside every try, so a missing bundle throws MissingResourceException to
        // the caller instead of producing null.
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        if (simId != null) {
            try {
                return ussdBundle.getString("operator." + operatorId + "." + simId.toLowerCase() + ".ussd");
            } catch (MissingResourceException ignored) {
            }
        }

        try {
            return ussdBundle.getString("operator." + operatorId + ".ussd");
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Uses the same SIM-then-operator fallback as getUssdRequest, but with keys ending in
     * ".phone.ussd".
     */
    public static String getUssdPhoneRequest(int operatorId, String simId) {
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        if (simId != null) {
            try {
                return ussdBundle.getString("operator." + operatorId + "." + simId.toLowerCase() + ".phone.ussd");
            } catch (MissingResourceException ignored) {
            }
        }

        try {
            return ussdBundle.getString("operator." + operatorId + ".phone.ussd");
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * The vendor is lowercased and trimmed, and inner spaces become underscores. For example, "
     * Huawei E173" gives the key "vendor.huawei_e173.watchdog".
     */
    public static String getPowerOffRequest(String vendor) {
        if (vendor == null) return null;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        try {
            return ussdBundle.getString("vendor." + vendor.toLowerCase().trim().replace(" ", "_") + ".watchdog");
        } catch (Exception ex) {
            try {
                // Any vendor without its own entry shares this default, and null results only if
                // the default is missing too.
                return ussdBundle.getString("vendor.unknown" + ".watchdog");
            } catch (Exception ex2) {
            }
        }

        return null;
    }

    /**
     * Uses the same normalization and "vendor.unknown" fallback as getPowerOffRequest, with the
     * ".iccid" suffix.
     */
    public static String getIccidRequest(String vendor) {
        if (vendor == null) return null;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        try {
            return ussdBundle.getString("vendor." + vendor.toLowerCase().trim().replace(" ", "_") + ".iccid");
        } catch (Exception ex) {
            try {
                return ussdBundle.getString("vendor.unknown" + ".iccid");
            } catch (Exception ex2) {
            }
        }

        return null;
    }

    /**
     * Uses the same normalization and fallback, with the ".iccid.regex" suffix.
     */
    public static String getIccidRegexResponse(String vendor) {
        if (vendor == null) return null;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        try {
            return ussdBundle.getString("vendor." + vendor.toLowerCase().trim().replace(" ", "_") + ".iccid.regex");
        } catch (Exception ex) {
            try {
                return ussdBundle.getString("vendor.unknown" + ".iccid.regex");
            } catch (Exception ex2) {
            }
        }

        return null;
    }

    /**
     * Only the first whitespace-separated token is used, lowercased. For example, "Huawei E173"
     * looks up "vendor.huawei.ussd.pdu-require". There is no "unknown" fallback, so a missing key
     * gives false.
     */
    public static boolean isPDURequire(String vendor) {
        if (vendor == null) return false;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        try {
            // Boolean.parseBoolean gives true only for "true" in any case, so any other stored
            // text counts as false.
            return Boolean.parseBoolean(ussdBundle.getString("vendor." + vendor.split("\\s")[0].toLowerCase() + ".ussd.pdu-require"));
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * The key uses the whole vendor string, lowercased but not trimmed and with its spaces kept.
     * For example, "Huawei E173" looks up "vendor.huawei e173.search.ussd-require".
     */
    public static boolean isUssdRequeryForSearch(String vendor) {
        if (vendor == null) return false;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        try {
            return Boolean.parseBoolean(ussdBundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd-require"));
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Builds its key the same way as isUssdRequeryForSearch, with the ".search.ussd" suffix.
     */
    public static boolean isUssdCheckNeeded(String vendor) {
        if (vendor == null) return false;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        try {
            return Boolean.parseBoolean(ussdBundle.getString("vendor." + vendor.toLowerCase() + ".search.ussd"));
        } catch (Exception ex) {
        }

        return false;
    }

    public static boolean isUssdModifyNeeded(String vendor) {
        if (vendor == null) return false;
        ResourceBundle ussdBundle = ResourceBundle.getBundle("ru.torteza.hardware.device.modem.resources.codes");

        try {
            // Lowercases with Locale.ENGLISH, whereas the other methods use the default locale, so
            // their keys can differ under locales with special case rules.
            return Boolean.parseBoolean(ussdBundle.getString("vendor." + vendor.toLowerCase(Locale.ENGLISH) + ".ussd.modify-needed"));
        } catch (Exception ex) {
        }

        return false;
    }
}
