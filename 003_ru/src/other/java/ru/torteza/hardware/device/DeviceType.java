/*
 * Lists every supported hardware model as a constant with a device class, a short numeric code, a
 * name string and an active flag, all fixed when the constant is built. JAXB reads and writes each
 * constant through the text in its XmlEnumValue annotation, which is kept apart from the name
 * field returned by getName. Two static filters walk values() in declaration order and copy the
 * matching constants into a new array. The class and the active flag are the only fields either
 * filter looks at; the numeric code and name are read only through their getters.
 */
package ru.torteza.hardware.device;

import java.util.LinkedList;
import java.util.List;

/**
 * Список зарегистрированных устройств
 */
@javax.xml.bind.annotation.XmlEnum
public enum DeviceType {

    /**
     * Constants built with three arguments go through the delegating constructor and end up
     * active; only a fourth argument of false makes one inactive.
     */
    @javax.xml.bind.annotation.XmlEnumValue("GenericModem")
    GenericModem(DeviceClass.Modem, (short) 0xC, "GenericModem"),
    @javax.xml.bind.annotation.XmlEnumValue("Alarm")
    Alarm(DeviceClass.WatchDog, (short) 0x16, "Alarm"),
    /**
     * The code 0x0 is stored as is, so Ccnet.getDeviceType() returns 0; no constant here relies on
     * zero being special.
     */
    @javax.xml.bind.annotation.XmlEnumValue("Ccnet")
    Ccnet(DeviceClass.CashAcceptor, (short) 0x0, "Ccnet"),
    @javax.xml.bind.annotation.XmlEnumValue("Id003")
    Id003(DeviceClass.CashAcceptor, (short) 0x1, "Id003"),
    @javax.xml.bind.annotation.XmlEnumValue("Ebds")
    Ebds(DeviceClass.CashAcceptor, (short) 0x26, "Ebds"),
    @javax.xml.bind.annotation.XmlEnumValue("Ict004")
    Ict004(DeviceClass.CashAcceptor, (short) 0x2, "Ict004"),
    @javax.xml.bind.annotation.XmlEnumValue("ValidatorStub")
    ValidatorStub(DeviceClass.CashAcceptor, (short) 0x24, "ValidatorStub"),
    @javax.xml.bind.annotation.XmlEnumValue("ValidatorStub2")
    ValidatorStub2(DeviceClass.CashAcceptor, (short) 0x25, "ValidatorStub2"),
    @javax.xml.bind.annotation.XmlEnumValue("ValidatorStub2Pay")
    ValidatorStub2Pay(DeviceClass.CashAcceptor, (short) 0x27, "ValidatorStub2Pay"),
    @javax.xml.bind.annotation.XmlEnumValue("NV200")
    NV200(DeviceClass.CashAcceptor, (short) 0x64, "NV200"),
    @javax.xml.bind.annotation.XmlEnumValue("SmartPayout")
    SmartPayout(DeviceClass.CashAcceptor, (short) 0x65, "SmartPayout"),
    @javax.xml.bind.annotation.XmlEnumValue("SspValidator")
    SspValidator(DeviceClass.CashAcceptor, (short) 0x66, "SspValidator"),
    @javax.xml.bind.annotation.XmlEnumValue("Mdb")
    Mdb(DeviceClass.CashAcceptor, (short) 0x67, "Mdb"),
    /**
     * The constant is GPT22 while both the XML text and getName give "gpt22", so
     * DeviceType.valueOf("gpt22") throws IllegalArgumentException even though JAXB reads "gpt22"
     * back to GPT22.
     */
    @javax.xml.bind.annotation.XmlEnumValue("gpt22")
    GPT22(DeviceClass.CashAcceptor, (short) 0x69, "gpt22"),
    @javax.xml.bind.annotation.XmlEnumValue("ValidatorStubManual")
    ValidatorStubManual(DeviceClass.CashAcceptor, (short) 0x6C, "ValidatorStubManual"),
    @javax.xml.bind.annotation.XmlEnumValue("ValidatorCashless")
    ValidatorCashless(DeviceClass.CashAcceptor, (short) 0x72, "ValidatorCashless"),
    @javax.xml.bind.annotation.XmlEnumValue("MeiCF7000")
    MeiCF7000(DeviceClass.CoinAcceptor, (short) 0x55, "MeiCF7000"),
    @javax.xml.bind.annotation.XmlEnumValue("CurrenzaC2")
    CurrenzaC2(DeviceClass.CoinAcceptor, (short) 0x6B, "CurrenzaC2"),
    @javax.xml.bind.annotation.XmlEnumValue("EU9Coin")
    EU9Coin(DeviceClass.CoinAcceptor, (short) 0x53, "EU9Coin"),
    @javax.xml.bind.annotation.XmlEnumValue("CCTalkCoin")
    CCTalkCoin(DeviceClass.CoinAcceptor, (short) 0x28, "CCTalkCoin"),
    @javax.xml.bind.annotation.XmlEnumValue("Sapfir")
    Sapfir(DeviceClass.WatchDog, (short) 0x2D, "Sapfir"),
    @javax.xml.bind.annotation.XmlEnumValue("Osmp")
    Osmp(DeviceClass.WatchDog, (short) 0x3, "Osmp"),
    /**
     * Passing false here puts Online among the inactive WatchDog types, so the two-argument filter
     * returns it only when asked for inactive ones.
     */
    @javax.xml.bind.annotation.XmlEnumValue("Online")
    Online(DeviceClass.WatchDog, (short) 0x4, "Online", false),
    @javax.xml.bind.annotation.XmlEnumValue("Software")
    Software(DeviceClass.WatchDog, (short) 0xD, "Software"),
    @javax.xml.bind.annotation.XmlEnumValue("SimpleRTS")
    SimpleRTS(DeviceClass.WatchDog, (short) 0xE, "SimpleRTS"),
    @javax.xml.bind.annotation.XmlEnumValue("TorteZa")
    TorteZa(DeviceClass.WatchDog, (short) 0x10, "TorteZa", false),
    @javax.xml.bind.annotation.XmlEnumValue("StragGSM")
    StragGSM(DeviceClass.WatchDog, (short) 0x11, "StragGSM"),
    @javax.xml.bind.annotation.XmlEnumValue("Avangard")
    Avangard(DeviceClass.WatchDog, (short) 0x1F, "Avangard", false),
    @javax.xml.bind.annotation.XmlEnumValue("Platix")
    Platix(DeviceClass.WatchDog, (short) 0x37, "Platix"),
    @javax.xml.bind.annotation.XmlEnumValue("External")
    External(DeviceClass.WatchDog, (short) 0x2C, "External"),
    @javax.xml.bind.annotation.XmlEnumValue("LDog")
    LDog(DeviceClass.WatchDog, (short) 0x34, "LDog"),
    @javax.xml.bind.annotation.XmlEnumValue("Karat1")
    Karat1(DeviceClass.WatchDog, (short) 0x43, "Karat1"),
    @javax.xml.bind.annotation.XmlEnumValue("Karat2")
    Karat2(DeviceClass.WatchDog, (short) 0x44, "Karat2"),
    @javax.xml.bind.annotation.XmlEnumValue("ShtrihPrinter")
    ShtrihPrinter(DeviceClass.PosPrinter, (short) 0x13, "ShtrihPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("ShtrihKkm")
    ShtrihKkm(DeviceClass.FiscalPrinter, (short) 0x14, "ShtrihKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("RpSystemKkm")
    RpSystemKkm(DeviceClass.FiscalPrinter, (short) 0x33, "RpSystemKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("PayonlineKkm")
    PayonlineKkm(DeviceClass.FiscalPrinter, (short) 0x59, "PayonlineKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("ShtrihFrkKkm")
    ShtrihFrkKkm(DeviceClass.FiscalPrinter, (short) 0x35, "ShtrihFrkKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("YarusPrinter")
    YarusPrinter(DeviceClass.PosPrinter, (short) 0x22, "YarusPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("YarusKkm")
    YarusKkm(DeviceClass.FiscalPrinter, (short) 0x23, "YarusKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("AtolPrinter")
    AtolPrinter(DeviceClass.PosPrinter, (short) 0x18, "AtolPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("AtolKkm")
    AtolKkm(DeviceClass.FiscalPrinter, (short) 0x19, "AtolKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("TreasurerPrinter")
    TreasurerPrinter(DeviceClass.PosPrinter, (short) 0x6E, "TreasurerPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("TreasurerKkm")
    TreasurerKkm(DeviceClass.FiscalPrinter, (short) 0x6F, "TreasurerKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("TfaPrinter")
    TfaPrinter(DeviceClass.PosPrinter, (short) 0x70, "TfaPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("TfaKkm")
    TfaKkm(DeviceClass.FiscalPrinter, (short) 0x71, "TfaKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("ComepayPrinter")
    ComepayPrinter(DeviceClass.PosPrinter, (short) 0x2E, "ComepayPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("ComepayKkm")
    ComepayKkm(DeviceClass.FiscalPrinter, (short) 0x2F, "ComepayKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("HelpMicroPrinter")
    HelpMicroPrinter(DeviceClass.PosPrinter, (short) 0x1A, "HelpMicroPrinter", false),
    @javax.xml.bind.annotation.XmlEnumValue("HelpMicroKkm")
    HelpMicroKkm(DeviceClass.FiscalPrinter, (short) 0x1B, "HelpMicroKkm", false),
    @javax.xml.bind.annotation.XmlEnumValue("IskraPrinter")
    IskraPrinter(DeviceClass.PosPrinter, (short) 0x1C, "IskraPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("IskraKkm")
    IskraKkm(DeviceClass.FiscalPrinter, (short) 0x1D, "IskraKkm"),
    @javax.xml.bind.annotation.XmlEnumValue("GenericPosPrinter")
    GenericPosPrinter(DeviceClass.PosPrinter, (short) 0x9, "GenericPosPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("GenericPosPrinterDdc")
    GenericPosPrinterDdc(DeviceClass.PosPrinter, (short) 0x2B, "GenericPosPrinterDdc"),
    @javax.xml.bind.annotation.XmlEnumValue("CustomVkp80")
    CustomVkp80(DeviceClass.PosPrinter, (short) 0x5, "CustomVkp80"),
    @javax.xml.bind.annotation.XmlEnumValue("CustomTg2480")
    CustomTg2480(DeviceClass.PosPrinter, (short) 0x29, "CustomTg2480"),
    @javax.xml.bind.annotation.XmlEnumValue("Swecoin2000")
    Swecoin2000(DeviceClass.PosPrinter, (short) 0x6, "Swecoin2000"),
    @javax.xml.bind.annotation.XmlEnumValue("Epson500")
    Epson500(DeviceClass.PosPrinter, (short) 0x7, "Epson500"),
    @javax.xml.bind.annotation.XmlEnumValue("CitizenCbm1000")
    CitizenCbm1000(DeviceClass.PosPrinter, (short) 0xF, "CitizenCbm1000"),
    @javax.xml.bind.annotation.XmlEnumValue("CitizenPpu232")
    CitizenPpu232(DeviceClass.PosPrinter, (short) 0x12, "CitizenPpu232"),
    @javax.xml.bind.annotation.XmlEnumValue("CitizenCTS2000")
    CitizenCTS2000(DeviceClass.PosPrinter, (short) 0x54, "CitizenCTS2000"),
    @javax.xml.bind.annotation.XmlEnumValue("StarLinePrinter")
    StarLinePrinter(DeviceClass.PosPrinter, (short) 0xA, "StarLinePrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("SysfutureAv268")
    SysfutureAv268(DeviceClass.PosPrinter, (short) 0x8, "SysfutureAv268"),
    @javax.xml.bind.annotation.XmlEnumValue("GeBE")
    GeBE(DeviceClass.PosPrinter, (short) 0x15, "GeBE"),
    @javax.xml.bind.annotation.XmlEnumValue("GeBE2")
    GeBE2(DeviceClass.PosPrinter, (short) 0x17, "GeBE2"),
    @javax.xml.bind.annotation.XmlEnumValue("GP58CA")
    GP58CA(DeviceClass.PosPrinter, (short) 0x1E, "GP58CA"),
    @javax.xml.bind.annotation.XmlEnumValue("PosPrinterStub")
    PosPrinterStub(DeviceClass.PosPrinter, (short) 0x38, "PosPrinterStub"),
    @javax.xml.bind.annotation.XmlEnumValue("Hwasung")
    Hwasung(DeviceClass.PosPrinter, (short) 0x40, "Hwasung"),
    @javax.xml.bind.annotation.XmlEnumValue("SnbcT080")
    SnbcT080(DeviceClass.PosPrinter, (short) 0x41, "SnbcT080"),
    @javax.xml.bind.annotation.XmlEnumValue("IppPrinter")
    IppPrinter(DeviceClass.IppPrinter, (short) 0xB, "IppPrinter"),
    /**
     * The XML text is "Sankyo" but getName returns "sankyo3k5", so code that matches on getName
     * must use the latter, and JAXB output will still read "Sankyo".
     */
    @javax.xml.bind.annotation.XmlEnumValue("Sankyo")
    Sankyo(DeviceClass.CardReader, (short) 0x2A, "sankyo3k5"),
    @javax.xml.bind.annotation.XmlEnumValue("Creator")
    Creator(DeviceClass.CardReader, (short) 0x39, "Creator"),
    @javax.xml.bind.annotation.XmlEnumValue("Verifone")
    Verifone(DeviceClass.CardReader, (short) 0x42, "Verifone"),
    @javax.xml.bind.annotation.XmlEnumValue("Sagem")
    Sagem(DeviceClass.Pinpad, (short) 0x30, "Sagem"),
    @javax.xml.bind.annotation.XmlEnumValue("Zt588")
    Zt588(DeviceClass.Pinpad, (short) 0x31, "Zt588"),
    @javax.xml.bind.annotation.XmlEnumValue("Zt596")
    Zt596(DeviceClass.Pinpad, (short) 0x32, "Zt596"),
    @javax.xml.bind.annotation.XmlEnumValue("Zt598m")
    Zt598m(DeviceClass.Pinpad, (short) 0x68, "Zt598m"),
    @javax.xml.bind.annotation.XmlEnumValue("KeyboardPinpad")
    KeyboardPinpad(DeviceClass.Pinpad, (short) 0x3E, "KeyboardPinpad"),
    @javax.xml.bind.annotation.XmlEnumValue("SmartHopper")
    SmartHopper(DeviceClass.CoinDispenser, (short) 0x36, "SmartHopper"),
    @javax.xml.bind.annotation.XmlEnumValue("SCH2Hopper")
    SCH2Hopper(DeviceClass.CoinDispenser, (short) 0x3F, "SCH2Hopper"),
    @javax.xml.bind.annotation.XmlEnumValue("CknoFiscalController")
    CknoFiscalController(DeviceClass.FiscalController, (short) 0x73, "CknoFiscalController"),
    @javax.xml.bind.annotation.XmlEnumValue("MetrologicScanner")
    MetrologicScanner(DeviceClass.BarcodeScanner, (short) 0x3A, "MetrologicScanner"),
    /**
     * KeyboardScanner is one of three inactive BarcodeScanner types, next to VoidScanner and
     * NewlandScanner.
     */
    @javax.xml.bind.annotation.XmlEnumValue("KeyboardScanner")
    KeyboardScanner(DeviceClass.BarcodeScanner, (short) 0x3B, "KeyboardScanner", false),
    @javax.xml.bind.annotation.XmlEnumValue("MetrologicScannerText")
    MetrologicScannerText(DeviceClass.BarcodeScanner, (short) 0x52, "MetrologicScannerText"),
    @javax.xml.bind.annotation.XmlEnumValue("CinoScanner")
    CinoScanner(DeviceClass.BarcodeScanner, (short) 0x6D, "CinoScanner"),
    @javax.xml.bind.annotation.XmlEnumValue("VoidScanner")
    VoidScanner(DeviceClass.BarcodeScanner, (short) 0x3C, "VoidScanner", false),
    /**
     * Here the XML text "PCSC" differs from both the constant name and getName ("PcscScanner"), so
     * JAXB accepts "PCSC" while valueOf needs "PcscScanner".
     */
    @javax.xml.bind.annotation.XmlEnumValue("PCSC")
    PcscScanner(DeviceClass.BarcodeScanner, (short) 0x5A, "PcscScanner"),
    @javax.xml.bind.annotation.XmlEnumValue("NewlandScanner")
    NewlandScanner(DeviceClass.BarcodeScanner, (short) 0x5B, "NewlandScanner", false),
    @javax.xml.bind.annotation.XmlEnumValue("MicroemProximityReader")
    MicroemProximityReader(DeviceClass.ProximityReader, (short) 0x3D, "MicroemProximityReader"),
    @javax.xml.bind.annotation.XmlEnumValue("RosanProximityReader")
    RosanProximityReader(DeviceClass.ProximityReader, (short) 0x46, "RosanProximityReader"),
    @javax.xml.bind.annotation.XmlEnumValue("LeaderCandy")
    LeaderCandy(DeviceClass.Dispenser, (short) 0x45, "LeaderCandy"),
    @javax.xml.bind.annotation.XmlEnumValue("Avangard2")
    Avangard2(DeviceClass.WatchDog, (short) 0x47, "Avangard2"),
    @javax.xml.bind.annotation.XmlEnumValue("CitizenPpu700")
    CitizenPpu700(DeviceClass.PosPrinter, (short) 0x48, "CitizenPpu700"),
    @javax.xml.bind.annotation.XmlEnumValue("IPI1120E")
    IPI1120E(DeviceClass.PosPrinter, (short) 0x56, "IPI1120E"),
    @javax.xml.bind.annotation.XmlEnumValue("TouchScreen")
    TouchScreen(DeviceClass.TouchScreen, (short) 0x49, "TouchScreen"),
    @javax.xml.bind.annotation.XmlEnumValue("ItlValidator")
    ItlValidator(DeviceClass.CashAcceptor, (short) 0x4A, "ItlValidator"),
    @javax.xml.bind.annotation.XmlEnumValue("Cvd300")
    Cvd300(DeviceClass.CardDispenser, (short) 0x4B, "Cvd300"),
    @javax.xml.bind.annotation.XmlEnumValue("Crt530")
    Crt530(DeviceClass.CardDispenser, (short) 0x4C, "Crt530"),
    @javax.xml.bind.annotation.XmlEnumValue("Crt571")
    Crt571(DeviceClass.CardDispenser, (short) 0x51, "Crt571"),
    @javax.xml.bind.annotation.XmlEnumValue("CdmStub")
    CdmStub(DeviceClass.CashDispenser, (short) 0x4D, "CdmStub"),
    @javax.xml.bind.annotation.XmlEnumValue("Puloon2000")
    Puloon2000(DeviceClass.CashDispenser, (short) 0x4E, "Puloon2000"),
    @javax.xml.bind.annotation.XmlEnumValue("Puloon4000")
    Puloon4000(DeviceClass.CashDispenser, (short) 0x4F, "Puloon4000"),
    @javax.xml.bind.annotation.XmlEnumValue("SimpleCoffeeMachine")
    SimpleCoffeeMachine(DeviceClass.CoffeeDispenser, (short) 0x50, "SimpleCoffeeMachine"),
    @javax.xml.bind.annotation.XmlEnumValue("SimpleSnackMachine")
    SimpleSnackMachine(DeviceClass.SnackDispenser, (short) 0x51, "SimpleSnackMachine"),
    @javax.xml.bind.annotation.XmlEnumValue("LeokasPrinter")
    LeokasPrinter(DeviceClass.PosPrinter, (short) 0x57, "LeokasPrinter"),
    @javax.xml.bind.annotation.XmlEnumValue("LeokasKkm")
    LeokasKkm(DeviceClass.FiscalPrinter, (short) 0x58, "LeokasKkm"),
    /**
     * The XML text is "UPos" while getName returns the lowercase "upos"; the same split holds for
     * Emulator with "emulator".
     */
    @javax.xml.bind.annotation.XmlEnumValue("UPos")
    UPos(DeviceClass.PosTerminal, (short) 0x74, "upos"),
    /**
     * The semicolon ends the constant list; new constants go before it, and their position sets
     * both their ordinal and where they appear in the arrays the filters return.
     */
    @javax.xml.bind.annotation.XmlEnumValue("Emulator")
    Emulator(DeviceClass.PosTerminal, (short) 0x75, "emulator");

    /**
     * The grouping key both filters compare against; set once in the constructor and never
     * changed.
     */
    private final DeviceClass deviceClass;
    /**
     * Read by isActive and by the two-argument filter; true for every constant built with three
     * arguments.
     */
    private final boolean active;
    /**
     * The short numeric code passed with each constant, returned by getDeviceType; it is kept as a
     * short, so values must fit in that type's range.
     */
    private final short deviceType;
    /**
     * A separate field from the identifier returned by Enum.name(): for Sankyo, name() gives
     * "Sankyo" while getName() gives "sankyo3k5".
     */
    private final String name;

    /**
     * Covers the common case by forwarding to the four-argument constructor with active set to
     * true.
     */
    DeviceType(DeviceClass deviceClass, short deviceType, String name) {
        // Delegating keeps field assignment in one place, so a new field needs setting only in the
        // four-argument constructor.
        this(deviceClass, deviceType, name, true);
    }

    /**
     * Assigns all four final fields; enum constructors run once per constant when the class is
     * initialised.
     */
    DeviceType(DeviceClass deviceClass, short deviceType, String name, boolean active) {
        this.deviceClass = deviceClass;
        this.active = active;
        this.deviceType = deviceType;
        this.name = name;
    }

    /**
     * Returns the class given at construction; the filters call this for every constant they scan.
     */
    public final DeviceClass getDeviceClass() {
        return deviceClass;
    }

    /**
     * True unless the constant passed false as its fourth argument, as Online, TorteZa, Avangard,
     * HelpMicroPrinter, HelpMicroKkm, KeyboardScanner, VoidScanner and NewlandScanner do.
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Returns the short code, not the enum itself; Ebds, for example, gives 0x26, which is 38.
     */
    public final short getDeviceType() {
        return deviceType;
    }

    /**
     * Returns every constant of the given class, active or not, in declaration order; CoinAcceptor
     * gives MeiCF7000, CurrenzaC2, EU9Coin and CCTalkCoin.
     */
    public static DeviceType[] getByDeviceClass(DeviceClass deviceClass) {
        // A growable list collects matches because their count is not known until the scan ends.
        List<DeviceType> res = new LinkedList<>();
        // values() hands back a fresh array each call in declaration order, which is why results
        // come out in that order.
        for (DeviceType type : values() )
            if ( type.getDeviceClass() == deviceClass) {
                // Each constant appears in values() once, so no type is added twice.
                res.add(type);
            }
        // The array is sized to the number of matches, so a class with no constants yields a
        // zero-length array rather than null.
        DeviceType[] res1 = new DeviceType[ res.size() ];
        // Since the supplied array is exactly large enough, toArray fills and returns it instead
        // of allocating another.
        return res.toArray(res1);
    }

    /**
     * Keeps only the types whose active flag equals the argument, so false returns just the
     * inactive ones. For example, WatchDog with false gives Online, TorteZa and Avangard.
     */
    public static DeviceType[] getByDeviceClass(DeviceClass deviceClass,
                                                boolean active) {
        // Same collection approach as the one-argument version, with the active test added to the
        // match.
        List<DeviceType> res = new LinkedList<>();
        // Scanning in declaration order means BarcodeScanner with true yields MetrologicScanner,
        // MetrologicScannerText, CinoScanner, PcscScanner in that order.
        for (DeviceType type : values() )
            if ( type.getDeviceClass() == deviceClass &&
                    type.isActive() == active) {
                // Both the class and the active flag must match; every CashAcceptor constant is
                // active, so CashAcceptor with false gives an empty array.
                res.add(type);
            }
        // Sized to the matches, giving a zero-length array when nothing passes both tests.
        DeviceType[] res1 = new DeviceType[ res.size() ];
        // The returned array is new on each call, so callers may change it without touching the
        // enum.
        return res.toArray(res1);
    }

    /**
     * Returns the name string given at construction, which can differ in case or spelling from the
     * constant identifier, as with UPos and "upos".
     */
    public final String getName() {
        return name;
    }
}
