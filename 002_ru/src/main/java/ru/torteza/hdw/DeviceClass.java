/*
 * Defines numeric device class codes and short text aliases, and turns a class code into text in
 * two ways. getCode looks the alias up in a map that the static initializer fills once, and
 * returns null for any class not registered there. asStr and asTitleStr read the "class.<n>" and
 * "class.title.<n>" keys of the package's messages resource bundle and return "unknown" when a
 * lookup fails. The bundle is loaded during class initialization, so a missing messages bundle
 * makes first use of the class fail.
 */
package ru.torteza.hdw;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public final class DeviceClass
{
    // === classes short ===
    public static final short POS_PRINTER    = 0;
    public static final short IPP_PRINTER    = 1;
    public static final short KKM_PRINTER    = 2;
    public static final short BILL_ACCEPTOR  = 3;
    /**
     * Has the same value 3 as BILL_ACCEPTOR, so the two cannot be told apart at runtime and both
     * map to "bvr" through getCode.
     */
    public static final short CASH_PROCESSING_DEVICE = 3;   //With BILL_ACCEPTOR
    public static final short COIN_ACCEPTOR  = 4;
    public static final short WATCHDOG       = 5;
    public static final short MODEM          = 6;
    public static final short CARD_READER    = 7;
    public static final short ENCRYPTED_PIN_PAD = 8;
    public static final short BARCODE_SCANNER = 10;
    public static final short PROXIMITY_READER = 11;
    public static final short TOUCH_SCREEN     = 13;
    public static final short CARD_DISPENSER   = 15;
    public static final short BILL_DISPENSER  = 16;
    public static final short COFFEE_DISPENSER  = 17;
    public static final short COIN_DISPENSER  = 18;
    public static final short DISPLAY  = 19;
    public static final short SENSORS  = 20;
    public static final short IO_CONTROLLER  = 21;
    public static final short SNACK_DISPENSER  = 22;
    public static final short WEBCAM  = 23;
    public static final short PCSC_READER  = 24;
    public static final short BANK_CARD_MODULE  = 50;
    public static final short POS_TERMINAL      = 51;

    /**
     * Has no entry in the alias map, so getCode returns null for it.
     */
    public static final short UNKNOWN            = 99;


    // === aliases for classes short===
    public static final String CARD_DISPENSER_S  = "cvd";
    public static final String BILL_DISPENSER_S  = "bdm";
    public static final String COIN_DISPENSER_S  = "cdm";
    public static final String BILL_ACCEPTOR_S   = "bvr";
    /**
     * Same alias as BILL_ACCEPTOR_S, matching the shared class code 3.
     */
    public static final String CASH_PROCESSINH_DEVICE   = "bvr";
    public static final String COIN_ACCEPTOR_S = "cvr";
    public static final String MODEM_S   = "mod";
    public static final String WATCHDOG_S   = "wdt";
    public static final String CARD_READER_S = "crd";
    public static final String PINPAD_S = "epp";
    public static final String BARCODE_S  = "bar";
    public static final String POS_PRINTER_S  = "pos";
    public static final String KKM_PRINTER_S  = "kkm";
    public static final String IPP_PRINTER_S  = "ipp";
    public static final String SENSORS_S = "snr";
    public static final String IO_CONTROLLER_S = "ioc";
    public static final String BANK_CARD_MODULE_S = "bcm";
    public static final String WEBCAM_S = "wcm";
    /**
     * Same value as BARCODE_S; the map registers BARCODE_S for BARCODE_SCANNER.
     */
    public static final String BARCODE_SCANNER_S = "bar";
    public static final String POS_TERMINAL_S  = "ptr";


    private static final ResourceBundle bundle = ResourceBundle.getBundle(DeviceClass.class.getPackage().getName() + ".messages");

    /**
     * Maps class code to alias. It is written only in the static block and read only through
     * getCode.
     */
    private static final Map<Short, String> map = new HashMap<>();

    /**
     * Returns null for classes that were not put in the static block, for example MODEM (6) or
     * POS_TERMINAL (51). String concatenation in Hardware.getParamKey then turns that null into a
     * "null." key prefix.
     */
    public static String getCode(short deviceClass) {
        return map.get(deviceClass);
    }

    /**
     * The key uses the decimal code, so BILL_DISPENSER gives "class.16". Any lookup failure,
     * including a missing key, yields "unknown".
     */
    public static String asStr(short deviceClass) {
        String key = "class." + deviceClass;
        try {
            return bundle.getString(key);
        } catch (Exception ex) {
            return "unknown";
        }
    }

    /**
     * Takes an int rather than a short, so any value can be passed; CARD_READER gives the key
     * "class.title.7".
     */
    public static String asTitleStr(int deviceClass) {
        String key = "class.title." + deviceClass;
        try {
            return bundle.getString(key);
        } catch (Exception ex) {
            return "unknown";
        }
    }

    /**
     * Exactly ten classes are registered here; every other code has no alias.
     */
    static
    {
        map.put(BILL_ACCEPTOR , BILL_ACCEPTOR_S );
        map.put(COIN_ACCEPTOR , COIN_ACCEPTOR_S );
        map.put(BILL_DISPENSER, BILL_DISPENSER_S);
        map.put(COIN_DISPENSER, COIN_DISPENSER_S);
        map.put(POS_PRINTER  , POS_PRINTER_S );
        map.put(KKM_PRINTER  , KKM_PRINTER_S  );
        map.put(BARCODE_SCANNER  , BARCODE_S );
        map.put(CARD_READER  , CARD_READER_S );
        map.put(CARD_DISPENSER  , CARD_DISPENSER_S);
        map.put(WEBCAM , WEBCAM_S);
    }

}
