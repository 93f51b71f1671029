/*
 * Each constant ties a device model to its category, a short model code, a display name and an
 * active flag. The two static lookups scan values() in declaration order and collect the constants
 * of one category, optionally only those whose active flag matches, into a fresh array. The
 * display name returned by getName() can differ from the constant's own name(), for example Sankyo
 * against "sankyo3k5", so callers must pick the one they need. DeviceInfo turns a constant into
 * its category code and display name.
 */
package ru.torteza.hardware.device;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum DeviceType {

    /**
     * Each constant passes its category, a short code written in hex and the display name; the
     * three-argument form leaves the constant active.
     */
    Ccnet(DeviceClass.CashAcceptor, (short) 0x0000, "Ccnet"),
    Id003(DeviceClass.CashAcceptor, (short) 0x0001, "Id003"),
    Ict004(DeviceClass.CashAcceptor, (short) 0x0002, "Ict004"),
    Osmp(DeviceClass.WatchDog, (short) 0x0003, "Osmp"),
    /**
     * The trailing false marks the type inactive, so getByDeviceClass(WatchDog, true) leaves it
     * out while the one-argument lookup still includes it.
     */
    Online(DeviceClass.WatchDog, (short) 0x0004, "Online", false),

    CustomVkp80(DeviceClass.PosPrinter, (short) 0x0005, "CustomVkp80"),
    Swecoin2000(DeviceClass.PosPrinter, (short) 0x0006, "Swecoin2000"),
    Epson500(DeviceClass.PosPrinter, (short) 0x0007, "Epson500"),
    SysfutureAv268(DeviceClass.PosPrinter, (short) 0x0008, "SysfutureAv268"),
    GenericPosPrinter(DeviceClass.PosPrinter, (short) 0x0009, "GenericPosPrinter"),
    /**
     * Written as 0x0A rather than 0x000A, but the short value is the same, 10, continuing the
     * sequence after 0x0009.
     */
    StarLinePrinter(DeviceClass.PosPrinter, (short) 0x0A, "StarLinePrinter"),

    IppPrinter(DeviceClass.IppPrinter, (short) 0x000B, "IppPrinter"),
    GenericModem(DeviceClass.Modem, (short) 0x000C, "GenericModem"),

    Software(DeviceClass.WatchDog, (short) 0x000D, "Software"),
    SimpleRTS(DeviceClass.WatchDog, (short) 0x000E, "SimpleRTS"),

    CitizenCbm1000(DeviceClass.PosPrinter, (short) 0x000F, "CitizenCbm1000"),

    TorteZa(DeviceClass.WatchDog, (short)0x0010, "TorteZa", false),
    StragGSM(DeviceClass.WatchDog, (short)0x0011, "StragGSM"),

    CitizenPpu232(DeviceClass.PosPrinter, (short)0x0012, "CitizenPpu232"),
    ShtrihPrinter(DeviceClass.PosPrinter, (short)0x0013, "ShtrihPrinter"),
    ShtrihKkm(DeviceClass.FiscalPrinter,(short)0x0014,"ShtrihKkm"),

    GeBE(DeviceClass.PosPrinter,(short)0x0015,"GeBE"),
    Alarm(DeviceClass.WatchDog,(short)0x0016,"Alarm"),

    GeBE2(DeviceClass.PosPrinter,(short)0x0017,"GeBE2"),

    AtolPrinter(DeviceClass.PosPrinter,(short)0x0018,"AtolPrinter"),
    AtolKkm(DeviceClass.FiscalPrinter,(short)0x0019,"AtolKkm"),

    HelpMicroPrinter(DeviceClass.PosPrinter,(short)0x001A,"HelpMicroPrinter",false),
    HelpMicroKkm(DeviceClass.FiscalPrinter,(short)0x001B,"HelpMicroKkm",false),

    IskraPrinter(DeviceClass.PosPrinter,(short)0x001C,"IskraPrinter"),
    IskraKkm(DeviceClass.FiscalPrinter,(short)0x001D,"IskraKkm"),

    GP58CA(DeviceClass.PosPrinter,(short)0x001E,"GP58CA"),

    Avangard(DeviceClass.WatchDog,(short)0x001F,"Avangard",false),

    YarusPrinter(DeviceClass.PosPrinter,(short)0x0022,"YarusPrinter"),
    YarusKkm(DeviceClass.FiscalPrinter,(short)0x0023,"YarusKkm"),

    ValidatorStub(DeviceClass.CashAcceptor, (short)0x0024, "ValidatorStub"),
    ValidatorStub2(DeviceClass.CashAcceptor, (short)0x0025, "ValidatorStub2"),

    Ebds(DeviceClass.CashAcceptor, (short)0x0026, "Ebds"),

    ValidatorStub2Pay(DeviceClass.CashAcceptor, (short)0x0027, "ValidatorStub2Pay"),

    CCTalkCoin(DeviceClass.CoinAcceptor, (short) 0x0028, "CCTalkCoin"),

    CustomTg2480(DeviceClass.PosPrinter, (short) 0x0029, "CustomTg2480"),

    /**
     * The display name "sankyo3k5" is not the constant name, so getName() returns it while name()
     * and JAXB give "Sankyo".
     */
    Sankyo(DeviceClass.CardReader,(short)0x002A,"sankyo3k5"),

    GenericPosPrinterDdc(DeviceClass.PosPrinter, (short) 0x002B, "GenericPosPrinterDdc"),

    External(DeviceClass.WatchDog, (short)0x002C, "External"),
    
    Sapfir(DeviceClass.WatchDog, (short)0x002D, "Sapfir"),

    ComepayPrinter(DeviceClass.PosPrinter, (short) 0x002E, "ComepayPrinter"),
    ComepayKkm(DeviceClass.FiscalPrinter, (short) 0x002F, "ComepayKkm"),

    Sagem(DeviceClass.Pinpad, (short)0x0030, "Sagem"),

    Zt588(DeviceClass.Pinpad, (short)0x0031, "Zt588"),

    Zt596(DeviceClass.Pinpad, (short)0x0032, "Zt596"),

    RpSystemKkm(DeviceClass.FiscalPrinter,(short)0x0033,"RpSystemKkm"),

    LDog(DeviceClass.WatchDog,(short)0x0034,"LDog"),

    ShtrihFrkKkm(DeviceClass.FiscalPrinter, (short) 0x0035, "ShtrihFrkKkm"),

    SmartHopper(DeviceClass.CoinDispenser,(short)0x0036,"SmartHopper"),

    Platix(DeviceClass.WatchDog,(short)0x0037, "Platix"),

    PosPrinterStub(DeviceClass.PosPrinter, (short) 0x0038, "PosPrinterStub"),

    Creator(DeviceClass.CardReader, (short)0x0039,"Creator"),

    MetrologicScanner(DeviceClass.BarcodeScanner,(short)0x003A,"MetrologicScanner"),

    /**
     * Inactive like VoidScanner and NewlandScanner below; getByDeviceClass(BarcodeScanner, false)
     * returns these three in this order, and true returns MetrologicScanner,
     * MetrologicScannerText, PcscScanner and CinoScanner.
     */
    KeyboardScanner(DeviceClass.BarcodeScanner,(short)0x003B,"KeyboardScanner",false),

    VoidScanner(DeviceClass.BarcodeScanner,(short)0x003C,"VoidScanner",false),

    MicroemProximityReader(DeviceClass.ProximityReader,(short)0x003D,"MicroemProximityReader"),

    KeyboardPinpad(DeviceClass.Pinpad,(short)0x003E,"KeyboardPinpad"),

    SCH2Hopper(DeviceClass.CoinDispenser,(short)0x003F,"SCH2Hopper"),

    Hwasung(DeviceClass.PosPrinter,(short)0x0040,"Hwasung"),

    SnbcT080(DeviceClass.PosPrinter,(short)0x0041,"SnbcT080"),

    Verifone(DeviceClass.CardReader,(short)0x0042,"Verifone"),

    Karat1(DeviceClass.WatchDog,(short)0x0043,"Karat1"),

    Karat2(DeviceClass.WatchDog,(short)0x0044,"Karat2"),

    LeaderCandy(DeviceClass.Dispenser,(short)0x0045,"LeaderCandy"),

    RosanProximityReader(DeviceClass.ProximityReader,(short)0x0046,"RosanProximityReader"),

    Avangard2(DeviceClass.WatchDog,(short)0x0047,"Avangard2"),

    CitizenPpu700(DeviceClass.PosPrinter,(short)0x0048,"CitizenPpu700"),

    TouchScreen(DeviceClass.TouchScreen,(short)0x0049,"TouchScreen"),

    ItlValidator(DeviceClass.CashAcceptor,(short)0x004A,"ItlValidator"),

    Cvd300(DeviceClass.CardDispenser,(short)0x004B,"Cvd300"),

    Crt530(DeviceClass.CardDispenser,(short)0x004C,"Crt530"),

    CdmStub(DeviceClass.CashDispenser,(short)0x004D,"CdmStub"),

    Puloon2000(DeviceClass.CashDispenser,(short)0x004E,"Puloon2000"),

    Puloon4000(DeviceClass.CashDispenser,(short)0x004F,"Puloon4000"),

    SimpleCoffeeMachine(DeviceClass.CoffeeDispenser,(short)0x0050,"SimpleCoffeeMachine"),

    SimpleSnackMachine(DeviceClass.SnackDispenser, (short)0x0051,"SimpleSnackMachine"),

    Crt571(DeviceClass.CardDispenser,(short)0x0051,"Crt571"),

    MetrologicScannerText(DeviceClass.BarcodeScanner,(short)0x0052,"MetrologicScannerText"),

    EU9Coin(DeviceClass.CoinAcceptor,(short)0x0053,"EU9Coin"),

    CitizenCTS2000(DeviceClass.PosPrinter, (short)0x0054,"CitizenCTS2000"),

    MeiCF7000(DeviceClass.CoinAcceptor,(short)0x0055,"MeiCF7000"),

    IPI1120E(DeviceClass.PosPrinter, (short)0x0056,"IPI1120E"),

    LeokasPrinter(DeviceClass.PosPrinter, (short) 0x0057, "LeokasPrinter"),
    LeokasKkm(DeviceClass.FiscalPrinter, (short) 0x0058, "LeokasKkm"),

    PayonlineKkm(DeviceClass.FiscalPrinter, (short)0x0059, "PayonlineKkm"),

    PcscScanner(DeviceClass.BarcodeScanner,(short)0x005A,"PcscScanner"),

    NewlandScanner(DeviceClass.BarcodeScanner,(short)0x005B,"NewlandScanner",false),

    NV200(DeviceClass.CashAcceptor, (short)0x0064, "NV200"),
    SmartPayout(DeviceClass.CashAcceptor, (short)0x0065, "SmartPayout"),
    SspValidator(DeviceClass.CashAcceptor, (short)0x0066, "SspValidator"),
    Mdb(DeviceClass.CashAcceptor, (short)0x0067, "Mdb"),
    Zt598m(DeviceClass.Pinpad, (short)0x0068, "Zt598m"),
    /**
     * The display name is lower-case "gpt22", so it does not match the constant name GPT22.
     */
    GPT22(DeviceClass.CashAcceptor, (short)0x0069, "gpt22"),
    CurrenzaC2(DeviceClass.CoinAcceptor, (short)0x006B,"CurrenzaC2"),
    ValidatorStubManual(DeviceClass.CashAcceptor, (short) 0x006C, "ValidatorStubManual"),
    CinoScanner(DeviceClass.BarcodeScanner,(short)0x006D,"CinoScanner"),

    TreasurerPrinter(DeviceClass.PosPrinter, (short)0x006E,"TreasurerPrinter"),
    TreasurerKkm(DeviceClass.FiscalPrinter,(short)0x006F,"TreasurerKkm"),
    TfaPrinter(DeviceClass.PosPrinter, (short)0x0070,"TfaPrinter"),
    TfaKkm(DeviceClass.FiscalPrinter,(short)0x0071,"TfaKkm"),

    ValidatorCashless(DeviceClass.CashAcceptor, (short) 0x0072, "ValidatorCashless"),

    CknoFiscalController(DeviceClass.FiscalController, (short) 0x0073, "CknoFiscalController"),

    /**
     * UPos and Emulator have lower-case display names, "upos" and "emulator", unlike their
     * constant names.
     */
    UPos(DeviceClass.PosTerminal, (short) 0x0074, "upos"),
    Emulator(DeviceClass.PosTerminal, (short) 0x0075, "emulator"),


    JCMF5x(DeviceClass.CashDispenser, (short)0x00B3, "JCMF5x"),

    /**
     * The display name "MdbSerial" differs from the constant name MdbWafer; a DeviceInfo built
     * from this constant stores "MdbSerial".
     */
    MdbWafer(DeviceClass.CashAcceptor, (short) 0x00B4, "MdbSerial"),

    ZebraKr203(DeviceClass.PosPrinter, (short) 0x00B5, "ZebraKr203");


    /**
     * Category used by both lookups; comparing it with == works because each DeviceClass constant
     * is a single instance.
     */
    private final DeviceClass deviceClass;
    /**
     * True for constants built with the three-argument constructor; only the four-argument one can
     * set it false.
     */
    private final boolean active;
    /**
     * Numeric code of this model, independent of the category's own code from
     * DeviceClass.getCode().
     */
    private final short deviceType;
    /**
     * Display name; a separate field from the name() inherited from Enum, which always equals the
     * constant identifier.
     */
    private final String name;

    /**
     * Defaults active to true, so most constants need not spell it out.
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

    /**
     * Returns the short model code, not the category code that DeviceInfo stores.
     */
    public short getDeviceType() {
        return deviceType;
    }

    /**
     * Walks values() in declaration order and keeps constants whose category is the argument,
     * regardless of the active flag. A category with no constants, such as Hopper, or a null
     * argument gives an empty array, never null. Example: CoinAcceptor yields CCTalkCoin, EU9Coin,
     * MeiCF7000, CurrenzaC2.
     */
    public static DeviceType[] getByDeviceClass(DeviceClass deviceClass) {
        List<DeviceType> res = new LinkedList<DeviceType>();
        for(DeviceType type : DeviceType.values()) {
            if(type.getDeviceClass() == deviceClass) {
                res.add(type);
            }
        }
        // Passing an array of exact size lets toArray fill and return it as DeviceType[] instead
        // of Object[].
        DeviceType[] res1 = new DeviceType[res.size()];
        return res.toArray(res1);
    }

    /**
     * Keeps only types whose active flag equals the argument. For WatchDog, false returns just
     * Online, TorteZa and Avangard.
     */
    public static DeviceType[] getByDeviceClass(DeviceClass deviceClass, boolean active) {
        List<DeviceType> res = new LinkedList<DeviceType>();
        for(DeviceType type : DeviceType.values()) {
            // Both conditions must hold; with active true the eight inactive constants are
            // dropped, with false only they can be returned.
            if(type.getDeviceClass() == deviceClass && type.isActive() == active) {
                res.add(type);
            }
        }
        DeviceType[] res1 = new DeviceType[res.size()];
        return res.toArray(res1);
    }

    /**
     * Returns the display name given to the constructor, which DeviceInfo stores as its deviceType
     * string.
     */
    public String getName() {
        return name;
    }

}
