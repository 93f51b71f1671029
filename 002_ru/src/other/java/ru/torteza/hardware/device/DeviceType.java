/*
 * Lists the known device models. Each is tied to a DeviceClass, a short numeric code, a display
 * name and an active flag that defaults to true. The static lookups scan every constant in
 * declaration order, collect those of one class (optionally filtering by the flag) and return them
 * as an array. Declaration position does not follow class or code, so any grouping must go through
 * these lookups.
 */
package ru.torteza.hardware.device;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Without XmlEnumValue annotations, JAXB writes these constants under their Java constant names,
 * not under the name field.
 */
@XmlEnum
public enum DeviceType {
    
    /**
     * Alarm, declared next, belongs to the WatchDog class even though it sits apart from the other
     * watchdogs.
     */
    GenericModem(DeviceClass.Modem, (short) 12, "GenericModem"),
    
    Alarm(DeviceClass.WatchDog, (short) 22, "Alarm"),

    /**
     * Cash acceptors carry codes from 0 up to 114, and one more appears further down with code 74,
     * so a lookup by class must scan all values.
     */
    Ccnet(DeviceClass.CashAcceptor, (short) 0, "Ccnet"),
    Id003(DeviceClass.CashAcceptor, (short) 1, "Id003"),
    Ebds(DeviceClass.CashAcceptor, (short) 38, "Ebds"),
    Ict004(DeviceClass.CashAcceptor, (short) 2, "Ict004"),
    ValidatorStub(DeviceClass.CashAcceptor, (short) 36, "ValidatorStub"),
    ValidatorStub2(DeviceClass.CashAcceptor, (short) 37, "ValidatorStub2"),
    ValidatorStub2Pay(DeviceClass.CashAcceptor, (short) 39, "ValidatorStub2Pay"),
    NV200(DeviceClass.CashAcceptor, (short) 100, "NV200"),
    SmartPayout(DeviceClass.CashAcceptor, (short) 101, "SmartPayout"),
    SspValidator(DeviceClass.CashAcceptor, (short) 102, "SspValidator"),
    Mdb(DeviceClass.CashAcceptor, (short) 103, "Mdb"),
    GPT22(DeviceClass.CashAcceptor, (short) 105, "gpt22"),
    ValidatorStubManual(DeviceClass.CashAcceptor, (short) 108, "ValidatorStubManual"),
    ValidatorCashless(DeviceClass.CashAcceptor, (short) 114, "ValidatorCashless"),
  
    /**
     * These four are the coin acceptor entries returned by
     * getByDeviceClass(DeviceClass.CoinAcceptor).
     */
    MeiCF7000(DeviceClass.CoinAcceptor, (short) 85, "MeiCF7000"),
    CurrenzaC2(DeviceClass.CoinAcceptor, (short) 107, "CurrenzaC2"),
    EU9Coin(DeviceClass.CoinAcceptor, (short) 83, "EU9Coin"),
    CCTalkCoin(DeviceClass.CoinAcceptor, (short) 40, "CCTalkCoin"),
    
    /**
     * Online, TorteZa and Avangard in this group use the four-argument constructor with false, so
     * a lookup with active set to true leaves them out.
     */
    Sapfir(DeviceClass.WatchDog, (short) 45, "Sapfir"),
    Osmp(DeviceClass.WatchDog, (short) 3, "Osmp"),    
    Online(DeviceClass.WatchDog, (short) 4, "Online", false),
    Software(DeviceClass.WatchDog, (short) 13, "Software"),    
    SimpleRTS(DeviceClass.WatchDog, (short) 14, "SimpleRTS"),
    TorteZa(DeviceClass.WatchDog, (short) 16, "TorteZa", false),
    StragGSM(DeviceClass.WatchDog, (short) 17, "StragGSM"),    
    Avangard(DeviceClass.WatchDog, (short) 31, "Avangard", false),
    Platix(DeviceClass.WatchDog, (short) 55, "Platix"),
    External(DeviceClass.WatchDog, (short) 44, "External"),
    LDog(DeviceClass.WatchDog, (short) 52, "LDog"),
    Karat1(DeviceClass.WatchDog, (short) 67, "Karat1"),
    Karat2(DeviceClass.WatchDog, (short) 68, "Karat2"),
    
    /**
     * Printer and fiscal pairs often take consecutive codes, for example 19/20, 24/25 and 110/111,
     * but their classes differ, so they land in separate lookups.
     */
    ShtrihPrinter(DeviceClass.PosPrinter, (short) 19, "ShtrihPrinter"),   
    ShtrihKkm(DeviceClass.FiscalPrinter, (short) 20, "ShtrihKkm"), 
    RpSystemKkm(DeviceClass.FiscalPrinter, (short) 51, "RpSystemKkm"),
    PayonlineKkm(DeviceClass.FiscalPrinter, (short) 89, "PayonlineKkm"),
    ShtrihFrkKkm(DeviceClass.FiscalPrinter, (short) 53, "ShtrihFrkKkm"),
    YarusPrinter(DeviceClass.PosPrinter, (short) 34, "YarusPrinter"),
    YarusKkm(DeviceClass.FiscalPrinter, (short) 35, "YarusKkm"),
    AtolPrinter(DeviceClass.PosPrinter, (short) 24, "AtolPrinter"),
    AtolKkm(DeviceClass.FiscalPrinter, (short) 25, "AtolKkm"),
    TreasurerPrinter(DeviceClass.PosPrinter, (short) 110, "TreasurerPrinter"),
    TreasurerKkm(DeviceClass.FiscalPrinter, (short) 111, "TreasurerKkm"),
    TfaPrinter(DeviceClass.PosPrinter, (short) 112, "TfaPrinter"),
    TfaKkm(DeviceClass.FiscalPrinter, (short) 113, "TfaKkm"),
    ComepayPrinter(DeviceClass.PosPrinter, (short) 46, "ComepayPrinter"),
    ComepayKkm(DeviceClass.FiscalPrinter, (short) 47, "ComepayKkm"),
    /**
     * Both entries of this pair are marked inactive.
     */
    HelpMicroPrinter(DeviceClass.PosPrinter, (short) 26, "HelpMicroPrinter", false),
    HelpMicroKkm(DeviceClass.FiscalPrinter, (short) 27, "HelpMicroKkm", false),    
    IskraPrinter(DeviceClass.PosPrinter, (short) 28, "IskraPrinter"),   
    IskraKkm(DeviceClass.FiscalPrinter, (short) 29, "IskraKkm"),    
    GenericPosPrinter(DeviceClass.PosPrinter, (short) 9, "GenericPosPrinter"),
    GenericPosPrinterDdc(DeviceClass.PosPrinter, (short) 43, "GenericPosPrinterDdc"),

    CustomVkp80(DeviceClass.PosPrinter, (short) 5, "CustomVkp80"),
    CustomTg2480 (DeviceClass.PosPrinter, (short) 41, "CustomTg2480"),
    Swecoin2000 (DeviceClass.PosPrinter, (short) 6, "Swecoin2000"),
    Epson500 (DeviceClass.PosPrinter, (short) 7, "Epson500"),
    CitizenCbm1000(DeviceClass.PosPrinter, (short) 15, "CitizenCbm1000"),
    CitizenPpu232(DeviceClass.PosPrinter, (short) 18, "CitizenPpu232"),
    CitizenCTS2000(DeviceClass.PosPrinter, (short) 84, "CitizenCTS2000"),  
    
    StarLinePrinter(DeviceClass.PosPrinter, (short) 10, "StarLinePrinter"),
    SysfutureAv268 (DeviceClass.PosPrinter, (short) 8, "SysfutureAv268"),
    
    GeBE(DeviceClass.PosPrinter, (short) 21, "GeBE"),
    GeBE2(DeviceClass.PosPrinter, (short) 23, "GeBE2"),
    GP58CA(DeviceClass.PosPrinter, (short)30, "GP58CA"),
    PosPrinterStub(DeviceClass.PosPrinter, (short)56, "PosPrinterStub"),
    Hwasung(DeviceClass.PosPrinter, (short)64, "Hwasung"),
    SnbcT080(DeviceClass.PosPrinter, (short)65, "SnbcT080"),
    
    /**
     * This is the only constant in its class, so a lookup for that class returns a one-element
     * array.
     */
    IppPrinter(DeviceClass.IppPrinter, (short) 11, "IppPrinter"),

    /**
     * The name string here differs from the constant name, so getName and name() return different
     * text.
     */
    Sankyo(DeviceClass.CardReader, (short) 42, "sankyo3k5"),
    Creator(DeviceClass.CardReader, (short) 57, "Creator"),
    Verifone(DeviceClass.CardReader, (short) 66, "Verifone"),
   
    Sagem(DeviceClass.Pinpad, (short) 48, "Sagem"),
    Zt588(DeviceClass.Pinpad, (short) 49, "Zt588"),
    Zt596(DeviceClass.Pinpad, (short) 50, "Zt596"),
    Zt598m(DeviceClass.Pinpad, (short) 104, "Zt598m"),  
    KeyboardPinpad(DeviceClass.Pinpad, (short) 62, "KeyboardPinpad"),
    
    /**
     * These two constants make up the whole CoinDispenser class.
     */
    SmartHopper(DeviceClass.CoinDispenser, (short) 54, "SmartHopper"),
    SCH2Hopper(DeviceClass.CoinDispenser, (short) 63, "SCH2Hopper"),
  
    CknoFiscalController(DeviceClass.FiscalController, (short) 115, "CknoFiscalController"),
              
    MetrologicScanner(DeviceClass.BarcodeScanner, (short) 58, "MetrologicScanner"),
    /**
     * Three of the scanners pass false and are filtered out when only active types are requested.
     */
    KeyboardScanner(DeviceClass.BarcodeScanner, (short) 59, "KeyboardScanner", false),
    MetrologicScannerText(DeviceClass.BarcodeScanner, (short) 82, "MetrologicScannerText"),
    CinoScanner(DeviceClass.BarcodeScanner, (short) 109, "CinoScanner"),
    VoidScanner(DeviceClass.BarcodeScanner, (short) 60, "VoidScanner", false),
    PcscScanner(DeviceClass.BarcodeScanner, (short) 90, "PcscScanner"),
    NewlandScanner(DeviceClass.BarcodeScanner, (short) 91, "NewlandScanner", false),
    
    MicroemProximityReader(DeviceClass.ProximityReader, (short) 61, "MicroemProximityReader"),
    RosanProximityReader(DeviceClass.ProximityReader, (short) 70, "RosanProximityReader"),
    
    LeaderCandy(DeviceClass.Dispenser, (short) 69, "LeaderCandy"),
    /**
     * A WatchDog entry declared among other classes, reached only through the class scan.
     */
    Avangard2(DeviceClass.WatchDog, (short) 71, "Avangard2"),
    CitizenPpu700(DeviceClass.PosPrinter, (short) 72, "CitizenPpu700"),    
    IPI1120E(DeviceClass.PosPrinter, (short) 86, "IPI1120E"),  
    TouchScreen(DeviceClass.TouchScreen, (short) 73, "TouchScreen"),    
    ItlValidator(DeviceClass.CashAcceptor, (short) 74, "ItlValidator"),    
    Cvd300(DeviceClass.CardDispenser, (short) 75, "Cvd300"),    
    Crt530(DeviceClass.CardDispenser, (short) 76, "Crt530"),    
    /**
     * Code 81 is also given to SimpleSnackMachine below, so this code alone does not identify one
     * constant.
     */
    Crt571(DeviceClass.CardDispenser, (short) 81, "Crt571"),   
    
    CdmStub(DeviceClass.CashDispenser, (short) 77, "CdmStub"),
    Puloon2000(DeviceClass.CashDispenser, (short) 78, "Puloon2000"),
    Puloon4000(DeviceClass.CashDispenser, (short) 79, "Puloon4000"),
    
    SimpleCoffeeMachine(DeviceClass.CoffeeDispenser, (short) 80, "SimpleCoffeeMachine"),
    
    /**
     * Shares code 81 with the card dispenser entry above.
     */
    SimpleSnackMachine(DeviceClass.SnackDispenser, (short) 81, "SimpleSnackMachine"),

    LeokasPrinter(DeviceClass.PosPrinter, (short) 87, "LeokasPrinter"),  
    LeokasKkm(DeviceClass.FiscalPrinter, (short) 88, "LeokasKkm"),
    
    /**
     * Both PosTerminal entries use lower-case names, unlike their constant names.
     */
    UPos(DeviceClass.PosTerminal, (short) 116, "upos"),
    Emulator(DeviceClass.PosTerminal, (short) 117, "emulator"),
    
        /**
         * The only code above 117 in the list.
         */
        JCMF5x(DeviceClass.CashDispenser, (short) 179, "JCMF5x")     ;
    

    private final DeviceClass deviceClass;
    /**
     * True for every constant built with the three-argument constructor. Eight constants pass
     * false explicitly.
     */
    private final boolean active;
    /**
     * Numeric code for the model; it is not guaranteed unique, as code 81 shows.
     */
    private final short deviceType;
    /**
     * Display name kept in its own field, distinct from the enum's built-in name(). For example,
     * Emulator.getName() is "emulator" while name() is "Emulator".
     */
    private final String name;

    /**
     * Marks the type as active by default.
     */
    private DeviceType(DeviceClass deviceClass, short deviceType, String name) {
        this.deviceClass = deviceClass;
        this.active = true;
        this.deviceType = deviceType;
        this.name = name;
    }

    private DeviceType(DeviceClass deviceClass, short deviceType, String name, boolean active) {
        this.deviceClass = deviceClass;
        this.active = active;
        this.deviceType = deviceType;
        this.name = name;
    }  
  
    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public boolean isActive() {
        return active;
    }

    public short getDeviceType() {
        return deviceType;
    }
    
    /**
     * Returns every constant of the class regardless of the active flag, in declaration order. An
     * unmatched or null class yields an empty array.
     */
    public static DeviceType[] getByDeviceClass(DeviceClass deviceClass) {
        List<DeviceType> res = new LinkedList();
        for (DeviceType type : DeviceType.values()) {
            if (type.getDeviceClass() == deviceClass) {
                res.add(type);
            }
        }
        // Presizing the array lets toArray fill it directly instead of allocating another.
        DeviceType[] res1 = new DeviceType[res.size()];
        return res.toArray(res1);
    }
    
    /**
     * Same scan with an extra filter. Passing false returns only the inactive constants of the
     * class, not all of them.
     */
    public static DeviceType[] getByDeviceClass(DeviceClass deviceClass, boolean active) {
        List<DeviceType> res = new LinkedList();
        for (DeviceType type : DeviceType.values()) {
            if (type.getDeviceClass() == deviceClass && type.isActive() == active) {
                res.add(type);
            }
        }
        DeviceType[] res1 = new DeviceType[res.size()];
        return res.toArray(res1);
    }
    
    /**
     * Returns the display name given in the constructor, not the constant name.
     */
    public String getName() {
        return name;
    }
    
}
