/*
 * Maps numeric device class codes to short text keys, and looks up localized class names and
 * titles in the package's messages bundle. The code-to-key map is filled once, in the static
 * initializer, from the constants; a code without an entry gives null from getShortCode. The name
 * and title lookups build keys from the decimal code and return "unknown" when the lookup fails.
 */
package ru.torteza.hdw;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public final class DeviceClasses {

    private static short POS_CLASS = 0x0;
    private static short DEVICE_CLASS_1 = 0x1;
    private static short KKM_CLASS = 0x2;
    private static short BVR_CLASS = 0x3;
    /**
     * Has the same value, 3, as BVR_CLASS.
     */
    private static short ALT_BVR_CLASS = 0x3;
    private static short CVR_CLASS = 0x4;
    private static short DEVICE_CLASS_5 = 0x5;
    private static short DEVICE_CLASS_6 = 0x6;
    private static short CRD_CLASS = 0x7;
    private static short DEVICE_CLASS_8 = 0x8;
    private static short BAR_CLASS = 0x000A;
    private static short DEVICE_CLASS_11 = 0x000B;
    private static short DEVICE_CLASS_13 = 0x000D;

    private static short CVD_CLASS = (short) 0x000F;
    private static short BDM_CLASS = (short) 0x0010;
    private static short DEVICE_CLASS_17 = (short) 0x0011;
    private static short CDM_CLASS = (short) 0x0012;

    private static short DEVICE_CLASS_19 = (short) 0x0013;
    private static short DEVICE_CLASS_20 = (short) 0x0014;
    private static short DEVICE_CLASS_21 = (short) 0x0015;
    private static short DEVICE_CLASS_22 = (short) 0x0016;

    private static short WCM_CLASS = (short) 0x0017;

    private static short DEVICE_CLASS_24 = (short) 0x0018;

    private static short DEVICE_CLASS_50 = (short) 0x0032;
    private static short DEVICE_CLASS_51 = (short) 0x0033;
    private static short DEVICE_CLASS_99 = (short) 0x0063;

    private static String CVD_KEY = "cvd";
    private static String BDM_KEY = "bdm";
    private static String CDM_KEY = "cdm";

    private static String BVR_KEY = "bvr";
    private static String ALT_BVR_KEY = "bvr";
    private static String CVR_KEY = "cvr";

    private static String MOD_KEY = "mod";
    private static String WDT_KEY = "wdt";
    private static String CRD_KEY = "crd";
    private static String EPP_KEY = "epp";
    private static String BAR_KEY = "bar";
    private static String POS_KEY = "pos";
    private static String KKM_KEY = "kkm";

    private static String IPP_KEY = "ipp";
    private static String SNR_KEY = "snr";
    private static String IOC_KEY = "ioc";

    private static String BCM_KEY = "bcm";

    private static String WCM_KEY = "wcm";

    private static String ALT_BAR_KEY = "bar";

    private static String PTR_KEY = "ptr";

    /**
     * Loaded once, at class initialization, from "<package>.messages"; if that bundle cannot be
     * found, class initialization fails and no method of this class can be used.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(
            DeviceClasses.class.getPackage().getName() + ".messages");

    /**
     * Only the ten codes put in the static block have entries; the DEVICE_CLASS_ constants and
     * keys such as mod, ptr or snr are not mapped.
     */
    private static final Map<Short, String> CODE_NAMES = new HashMap<>();

    static {
        CODE_NAMES.put(BVR_CLASS, BVR_KEY);
        CODE_NAMES.put(CVR_CLASS, CVR_KEY);
        CODE_NAMES.put(BDM_CLASS, BDM_KEY);
        CODE_NAMES.put(CDM_CLASS, CDM_KEY);
        CODE_NAMES.put(POS_CLASS, POS_KEY);
        CODE_NAMES.put(KKM_CLASS, KKM_KEY);
        CODE_NAMES.put(BAR_CLASS, BAR_KEY);
        CODE_NAMES.put(CRD_CLASS, CRD_KEY);
        CODE_NAMES.put(CVD_CLASS, CVD_KEY);
        CODE_NAMES.put(WCM_CLASS, WCM_KEY);
    }

    /**
     * Возвращает условное текстовое сокращение заданного кода класса
     * оборудования, если оно известно или null, если описание не
     * найдено
     *
     * @param deviceClass - Код класса оборудования
     */
    public static String getShortCode(short deviceClass) {
        // The short is autoboxed to Short for the lookup; for example, 3 gives "bvr" and 5 gives
        // null.
        return CODE_NAMES.get(deviceClass);
    }

    /**
     * Возвращает название класса оборудования с заданным кодом, если оно
     * известно или строку "unknown", если описание не определено.
     */
    public static String getClassName(short deviceClass) {
        // The key uses the decimal code, so class 16 looks up "class.16"; any exception from the
        // lookup, including a missing key, becomes "unknown".
        String key = "class." + deviceClass;
        try {
            return MESSAGES.getString(key);
        } catch (Exception ex) {
            return "unknown";
        }
    }

    private static String getClassTitle(int deviceClass) {
        // Same fallback as getClassName, but with keys such as "class.title.10" built from an int
        // code.
        String key = "class.title." + deviceClass;
        try {
            return MESSAGES.getString(key);
        } catch (Exception ex) {
        }
        return "unknown";
    }

}
