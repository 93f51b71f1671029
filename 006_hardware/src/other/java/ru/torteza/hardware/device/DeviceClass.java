/*
 * Enumerates device categories, each with a short code; getValueByCode turns a stored code back
 * into its category.
 */
package ru.torteza.hardware.device;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DeviceClass {

    PosPrinter((short) 0),
    IppPrinter((short) 1), 
    FiscalPrinter((short) 2),
    CashAcceptor((short) 3),
    CoinAcceptor((short) 4),
    WatchDog((short) 5),
    Modem((short) 6),
    CardReader((short) 7),
    Pinpad((short) 8),
    Hopper((short) 9),
    BarcodeScanner((short) 10),
    ProximityReader((short) 11),
    Dispenser((short) 12),
    TouchScreen((short) 13),
    RemotePrinter((short) 14),
    CardDispenser((short) 15),
    CashDispenser((short) 16),
    CoffeeDispenser((short) 17),
    CoinDispenser((short) 18),
    Display((short) 19),
    Sensors((short) 20),
    IOController((short) 21),
    SnackDispenser((short) 22),
    Webcam((short) 23),
    PCSCReader((short) 24),
    FiscalController((short) 25),
    
    /**
     * Codes jump from 25 to 50 here, so lookups for 26 through 49 return null.
     */
    BankCardModule((short) 50),
    PosTerminal((short) 51);


    private final short code;

    private DeviceClass(short code) {
        this.code = code;
    }
    
    public short getCode() {
        return code;
    }

    /**
     * Linear search over values(); a null argument returns null at once, and a code with no
     * category, e.g. 30, also returns null. The Short is unboxed for the comparison, so (short) 51
     * gives PosTerminal.
     */
    public static DeviceClass getValueByCode(Short code) {
        if(code == null) return null;
        for(DeviceClass dc : values()) {
            if(dc.getCode() == code) {
                return dc;
            }
        }
        return null;
    }

}
