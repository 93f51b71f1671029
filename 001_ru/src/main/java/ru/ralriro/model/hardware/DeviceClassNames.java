/*
 * Maps numeric device classes to three-letter short names held in a static map, and to localized
 * class names read from the package's messages bundle. The map is filled once in the static block,
 * and the bundle is loaded when the class initialises.
 */
package ru.ralriro.model.hardware;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public final class DeviceClassNames {

    private static final ResourceBundle messageBundle =
            ResourceBundle.getBundle(DeviceClassNames.class.getPackage().getName() + ".messages");
    /**
     * Keys are device class numbers and values are the short names. The map is read only through
     * getShortName.
     */
    static final Map<Integer, String> shortNames;

    static {
        shortNames = new HashMap<>();

        shortNames.put(3, "bvr");
        shortNames.put(3, "bvr");
        shortNames.put(4, "cvr");
        shortNames.put(16, "bdm");
        shortNames.put(18, "cdm");
        shortNames.put(0, "pos");
        shortNames.put(1, "ipp");
        shortNames.put(2, "kkm");
        shortNames.put(10, "bar");
        shortNames.put(7, "crd");
        shortNames.put(15, "cvd");
        shortNames.put(23, "wcm");
        shortNames.put(50, "bcm");
        shortNames.put(51, "ptr");
        shortNames.put(5, "wdt");
        shortNames.put(6, "mod");
        shortNames.put(8, "epp");
        shortNames.put(11, "pxm");
        shortNames.put(6, "mod");
        shortNames.put(60, "rly");
        shortNames.put(61, "tkt");
        shortNames.put(62, "dpt");
        shortNames.put(70, "dsc");
        shortNames.put(71, "scl");
        shortNames.put(72, "sgn");
        shortNames.put(73, "fsc");
    }

    /**
     * A class with no entry returns null, because HashMap.get gives null for an absent key. For
     * example, 0 gives pos and 9 gives null.
     */
    public static String getShortName(int deviceClass) {
        return shortNames.get(deviceClass);
    }

    /**
     * Looks up class.<n>, for example class.2. Any exception during the lookup, including a
     * missing key, yields the fixed text "unknown" rather than the key.
     */
    public static String getClassName(int deviceClass) {
        final String id = "class." + deviceClass;
        try {
            return messageBundle.getString(id);
        } catch (Exception e) {
            return "unknown";
        }
    }

}
