/*
 * Maps a DeviceType onto a newly built driver object for one transport: serial, parallel, USB, or
 * a fiscal controller that needs no port. Each of the four static methods is a single switch on
 * the type, and the port passed in goes to the constructor of the chosen class. Nothing is cached
 * or shared between calls, so every non-null result is a fresh instance that this class never
 * opens. Printer types are mostly wrapped in a transport container (SerialPrinterDevice,
 * ParallelPrinterDevice or UsbPrinterDevice) around a protocol driver built on the same port,
 * while other types get a dedicated class directly. Types with no mapping for a transport yield
 * null, so callers must check the result before calling open() on it.
 */
package ru.torteza.hardware.api;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.dispenser.Crt530Device;
import ru.torteza.hardware.device.dispenser.Crt571Device;
import ru.torteza.hardware.device.dispenser.Cvd300Device;
import ru.torteza.hardware.device.cardreader.SankyoCardReader;
import ru.torteza.hardware.device.cashin.cctalk.CctalkCoinValidator;
import ru.torteza.hardware.device.cashin.coin.CurrenzaC2Driver;
import ru.torteza.hardware.device.cashin.eu9.Eu9Connection;
import ru.torteza.hardware.device.cashin.cctalk2.MeiCf7900Driver;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ebds.EbdsValidator;
import ru.torteza.hardware.device.cashin.validator.gpt22.GptValidator;
import ru.torteza.hardware.device.cashin.validator.ict004.Ict004Connection;
import ru.torteza.hardware.device.cashin.validator.id003.Id003Validator;
import ru.torteza.hardware.device.cashin.validator.itl.ItlDevice;
import ru.torteza.hardware.device.cashin.validator.mdb.MdbApi;
import ru.torteza.hardware.device.dispenser2.CdmStubDispenser;
import ru.torteza.hardware.device.dispenser2.Puloon2000Dispenser;
import ru.torteza.hardware.device.dispenser2.Puloon4000Dispenser;
import ru.torteza.hardware.device.fiscal.ckno.CknoFiscalDevice;
import ru.torteza.hardware.device.hopper.sch2.Sch2Hopper;
import ru.torteza.hardware.device.hopper.payout2.SmartHopperDevice;
import ru.torteza.hardware.device.print.kkm.atol.AtolKkmDriver;
import ru.torteza.hardware.device.print.kkm.atol.AtolPrinter;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayKkmDriver;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayPrinter;
import ru.torteza.hardware.device.print.kkm.micro.MicroKkmDriver;
import ru.torteza.hardware.device.print.kkm.protocol.KkmPrinter;
import ru.torteza.hardware.device.print.kkm.protocol.KkmProtocol;
import ru.torteza.hardware.device.print.kkm.leokas.LeokasConnector;
import ru.torteza.hardware.device.print.kkm.rpsytem.RpSystemKkmDriver;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihPrinter;
import ru.torteza.hardware.device.print.kkm.tfa.TfaKkmDevice;
import ru.torteza.hardware.device.print.kkm.tfa.TfaPrinter;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerKkmDriver;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerPrinter;
import ru.torteza.hardware.device.print.kkm.yarus.CheckPrinter;
import ru.torteza.hardware.device.print.connection.ParallelPrinterDevice;
import ru.torteza.hardware.device.print.connection.SerialPrinterDevice;
import ru.torteza.hardware.device.print.connection.UsbPrinterDevice;
import ru.torteza.hardware.device.print.drivers.SysfuturePrinter;
import ru.torteza.hardware.device.print.drivers.BidirectionalStatusPrinter;
import ru.torteza.hardware.device.print.drivers.StarBidirectionalPrinter;
import ru.torteza.hardware.device.print.drivers.StarParallelPrinter;
import ru.torteza.hardware.device.print.drivers.SwecoinBidirectionalPrinter;
import ru.torteza.hardware.device.print.drivers.SwecoinParallelPrinter;
import ru.torteza.hardware.device.print.drivers.ParallelFullCutPrinter;
import ru.torteza.hardware.device.print.drivers.BidirectionalFullCutPrinter;
import ru.torteza.hardware.device.print.drivers.BidirectionalCutPrinter;
import ru.torteza.hardware.device.print.drivers.CitizenPpu232Printer;
import ru.torteza.hardware.device.print.drivers.CitizenPpu700SerialDevice;
import ru.torteza.hardware.device.print.drivers.CitizenPpu700UsbDevice;
import ru.torteza.hardware.device.print.drivers.CustomTg2480SerialDevice;
import ru.torteza.hardware.device.print.drivers.CustomTg2480UsbDevice;
import ru.torteza.hardware.device.print.drivers.CustomVkp80SerialDevice;
import ru.torteza.hardware.device.print.drivers.CustomVkp80UsbDevice;
import ru.torteza.hardware.device.print.drivers.EpsonPrinter;
import ru.torteza.hardware.device.print.drivers.TextPrinter;
import ru.torteza.hardware.device.print.drivers.BidirectionalPrinter;
import ru.torteza.hardware.device.print.drivers.ParallelPrinter;
import ru.torteza.hardware.device.print.drivers.BasicBidirectionalPrinter;
import ru.torteza.hardware.device.print.drivers.CitizenSerialPrinter;
import ru.torteza.hardware.device.print.drivers.CitizenSerialPrinter2;
import ru.torteza.hardware.device.print.drivers.Gp58Printer;
import ru.torteza.hardware.device.microem.proximity.MicroemProximityReader;
import ru.torteza.hardware.device.scanner.metrologic.MetrologicDetector;
import ru.torteza.hardware.device.watchdog.alarm.AlarmProtocol;
import ru.torteza.hardware.device.watchdog.avangard.Avangard2Protocol;
import ru.torteza.hardware.device.watchdog.keepalive.KeepAliveProtocol;
import ru.torteza.hardware.device.watchdog.karat.Karat1Protocol;
import ru.torteza.hardware.device.watchdog.karat.Karat2Protocol;
import ru.torteza.hardware.device.watchdog.ldog.LDogProtocol;
import ru.torteza.hardware.device.watchdog.online.OnlineConnection;
import ru.torteza.hardware.device.watchdog.osmp.OsmpConnection;
import ru.torteza.hardware.device.watchdog.sapfir.SapfirProtocol;
import ru.torteza.hardware.device.watchdog.simplerts.SimpleRtsProtocol;
import ru.torteza.hardware.proto.payonline.PayonlineKkmDriver;
import ru.torteza.hardware.proto.shtihm.KkmDriver;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

/**
 * Final, with no fields and only static methods, so it acts purely as a lookup from a DeviceType
 * and a port to a constructor call.
 */
public final class DeviceFactory2 {
    /**
     * Returns SerialDevice, so any non-null result can also report its allowed port settings
     * through getSerialParams(). Passing a null type makes the enum switch throw
     * NullPointerException before any case is matched.
     */
    public static SerialDevice createSerialDevice(DeviceType type, SerialPort port) {
        switch (type) {
            // Yields null, the same result as an unmapped type, so a caller cannot tell the two
            // apart from the return value alone.
            case ValidatorStub:
                return null;

            case Ccnet:
                return new CcnetApi(port);

            case Ict004:
                return new Ict004Connection(port);

            case Id003:
                return new Id003Validator(port);

            case Ebds:
                return new EbdsValidator(port);

            // These three coin drivers receive null as their second constructor argument; only the
            // port carries real data into them from here.
            case CurrenzaC2:
                return new CurrenzaC2Driver(port, null);

            case EU9Coin:
                return new Eu9Connection(port, null);

            case MeiCF7000:
                return new MeiCf7900Driver(port, null);

            case CCTalkCoin:
                return new CctalkCoinValidator(port);

            case ItlValidator:
                return new ItlDevice(port);

            case Online:
                return new OnlineConnection(port);

            case Osmp:
                return new OsmpConnection(port);

            case Alarm:
                return new AlarmProtocol(port);

            // Fully qualified because the simple name Device resolves to the Device interface of
            // this package, which cannot be instantiated.
            case Avangard:
                return new ru.torteza.hardware.device.watchdog.vending.Device(port);

            case SimpleRTS:
                return new SimpleRtsProtocol(port);

            case TorteZa:
                return new KeepAliveProtocol(port);

            case LDog:
                return new LDogProtocol(port);

            // The common printer pattern: SerialPrinterDevice holds the port and the reported
            // device type, and the inner driver on the same port handles the printer protocol. The
            // second argument is null, unlike the cases further down that pass an explicit
            // SerialParams array.
            case GenericPosPrinter:
                return new SerialPrinterDevice(port, null, new BidirectionalPrinter(port), DeviceType.GenericPosPrinter);

            case GenericPosPrinterDdc:
                // Fully qualified to select the escp BidirectionalPrinter rather than the drivers
                // BidirectionalPrinter imported above; both are built on the same port.
                return new SerialPrinterDevice(port, null, new ru.torteza.hardware.device.print.escp.BidirectionalPrinter(port),
                        DeviceType.GenericPosPrinterDdc);

            case CitizenCbm1000:
                return new SerialPrinterDevice(port, null, new BidirectionalFullCutPrinter(port), DeviceType.CitizenCbm1000);

            case CitizenPpu232:
                return new CitizenPpu232Printer(port);

            case CitizenPpu700:
                return new CitizenPpu700SerialDevice(port);

            case IPI1120E:
                return new CitizenSerialPrinter2(port);

            case CitizenCTS2000:
                return new CitizenSerialPrinter(port);

            case CustomVkp80:
                return new CustomVkp80SerialDevice(port);

            case CustomTg2480:
                return new CustomTg2480SerialDevice(port);

            case Swecoin2000:
                return new SerialPrinterDevice(port, null, new SwecoinBidirectionalPrinter(port), DeviceType.Swecoin2000);

            case SysfutureAv268:
                // A single fixed line setting: 115200 baud, eight data bits, one stop bit, no
                // parity.
                SerialParams params = new SerialParams(115200,
                        DataBits.Eight,
                        StopBits.One,
                        Parity.None);
                // The setting is wrapped in a one-element array, so the container receives exactly
                // one configuration instead of null.
                return new SerialPrinterDevice(
                        port,
                        new SerialParams[]{
                                params
                        },

                        new SysfuturePrinter(port),
                        DeviceType.SysfutureAv268
                );

            case StarLinePrinter:
                return new SerialPrinterDevice(port, null, new StarBidirectionalPrinter(port), DeviceType.StarLinePrinter);

            case GenericModem:
                return new ru.torteza.hardware.device.modem.at.AtModem(port);

            case ShtrihPrinter:
                return new SerialPrinterDevice(port, null, new ShtrihPrinter(port),
                        DeviceType.ShtrihPrinter);

            case ShtrihKkm:
                return new KkmDriver(port);

            case PayonlineKkm:
                return new PayonlineKkmDriver(port);

            case RpSystemKkm:
                return new RpSystemKkmDriver(port);

            case YarusPrinter:
                return new SerialPrinterDevice(port, null, new CheckPrinter(port), DeviceType.YarusPrinter);

            // Printer and fiscal-register types of the same family map to different classes. The
            // printer form is wrapped in SerialPrinterDevice, with null as its driver's second
            // argument, while the register form below is returned bare.
            case AtolPrinter:
                return new SerialPrinterDevice(port, null, new AtolPrinter(port, null), DeviceType.AtolPrinter);

            case AtolKkm:
                return new AtolKkmDriver(port);

            case TreasurerPrinter:
                return new SerialPrinterDevice(port, null, new TreasurerPrinter(port, null), DeviceType.TreasurerPrinter);

            case TreasurerKkm:
                return new TreasurerKkmDriver(port);

            case TfaPrinter:
                return new SerialPrinterDevice(port, null, new TfaPrinter(port), DeviceType.TfaPrinter);

            case TfaKkm:
                return new TfaKkmDevice(port);

            case LeokasKkm:
                return new LeokasConnector(port);

            case IskraPrinter:
                return new SerialPrinterDevice(port, null, new KkmPrinter(port, null), DeviceType.IskraPrinter);

            case IskraKkm:
                return new KkmProtocol(port, null);

            case ComepayPrinter:
                return new SerialPrinterDevice(port, null, new ComepayPrinter(port), DeviceType.ComepayPrinter);

            case ComepayKkm:
                return new ComepayKkmDriver(port);

            // Yields null even though the matching register type just below gets a driver, so this
            // printer type produces no serial device object.
            case HelpMicroPrinter:
                return null;

            case HelpMicroKkm:
                return new MicroKkmDriver(port);

            // Two candidate settings in array order: 57600 first, then 115200, both with eight
            // data bits, one stop bit and no parity. The container receives them in this order, so
            // swapping them changes which one comes first.
            case GeBE:
                return new SerialPrinterDevice(port,
                        new SerialParams[]{
                                new SerialParams(57600,
                                        DataBits.Eight,
                                        StopBits.One,
                                        Parity.None),
                                new SerialParams(115200,
                                        DataBits.Eight,
                                        StopBits.One,
                                        Parity.None),
                        },
                        new TextPrinter(port, false), DeviceType.GeBE);

            // Uses the same two settings as the previous case; the only other difference in the
            // driver is that TextPrinter receives true instead of false.
            case GeBE2:
                return new SerialPrinterDevice(port,
                        new SerialParams[]{
                                new SerialParams(57600,
                                        DataBits.Eight,
                                        StopBits.One,
                                        Parity.None),
                                new SerialParams(115200,
                                        DataBits.Eight,
                                        StopBits.One,
                                        Parity.None),
                        },
                        new TextPrinter(port, true), DeviceType.GeBE);

            // A single setting that uses even parity: 9600 baud, eight data bits, one stop bit,
            // Parity.Even. The other explicit lists in this method all use no parity.
            case GP58CA:
                return new SerialPrinterDevice(port,
                        new SerialParams[]{
                                new SerialParams(9600,
                                        DataBits.Eight,
                                        StopBits.One,
                                        Parity.Even),
                        },
                        new Gp58Printer(port), DeviceType.GP58CA);

            case Hwasung:
                return new SerialPrinterDevice(port, null, new BasicBidirectionalPrinter(port), DeviceType.Hwasung);

            case SnbcT080:
                return new SerialPrinterDevice(port, null, new BidirectionalStatusPrinter(port), DeviceType.SnbcT080);

            case Sapfir:
                return new SapfirProtocol(port);

            case SmartHopper:
                return new SmartHopperDevice(port);

            // Builds the same ItlDevice class as the ItlValidator case. Because the constructor
            // receives only the port, both types produce objects built in the same way.
            case SmartPayout:
                return new ItlDevice(port);

            case MetrologicScanner:
                return new MetrologicDetector(port);

            case MicroemProximityReader:
                return new MicroemProximityReader(port);

            case SCH2Hopper:
                return new Sch2Hopper(port);

            case Karat1:
                return new Karat1Protocol(port);

            case Karat2:
                return new Karat2Protocol(port);

            // Receives the log4j logger named watchdog, while the Mdb and GPT22 cases below
            // receive the one named cashin. log4j returns the same logger instance for the same
            // name.
            case Avangard2:
                return new Avangard2Protocol(port, Logger.getLogger("watchdog"));

            case Cvd300:
                return new Cvd300Device(port);

            case Crt530:
                return new Crt530Device(port);

            case Crt571:
                return new Crt571Device(port);

            case CdmStub:
                return new CdmStubDispenser(port);

            case Sankyo:
                return new SankyoCardReader(port);

            case Puloon2000:
                return new Puloon2000Dispenser(port);

            case Puloon4000:
                return new Puloon4000Dispenser(port);

            case Mdb:
                return new MdbApi(port,Logger.getLogger("cashin"));

            case GPT22:
                return new GptValidator(port,Logger.getLogger("cashin"));

            // Ends here for any type not listed above and yields null; for example,
            // CknoFiscalController, which only createCknoFiscalDevice handles, falls through to
            // this default.
            default:
                return null;
        }
    }

    /**
     * Maps only printer types over a parallel port. The return type is Device rather than
     * SerialDevice, because there are no line settings to report. Each case pairs
     * ParallelPrinterDevice with a driver on the same port and passes the constant that was
     * matched.
     */
    public static Device createParallelDevice(DeviceType type, ParallelPort port) {
        switch (type) {
            case GenericPosPrinter:
                return new ParallelPrinterDevice(port, new ParallelPrinter(port), DeviceType.GenericPosPrinter);

            case GenericPosPrinterDdc:
                // Fully qualified to select the escp ParallelPrinter rather than the drivers
                // ParallelPrinter imported above.
                return new ParallelPrinterDevice(port, new ru.torteza.hardware.device.print.escp.ParallelPrinter(port),
                        DeviceType.GenericPosPrinterDdc);

            // The parallel CitizenCbm1000 pairs ParallelPrinterDevice with a full-cut printer
            // driver.
            case CitizenCbm1000:
                return new ParallelPrinterDevice(port, new ParallelFullCutPrinter(port),
                        DeviceType.CitizenCbm1000);

            case Swecoin2000:
                return new ParallelPrinterDevice(port, new SwecoinParallelPrinter(port), DeviceType.Swecoin2000);

            case StarLinePrinter:
                return new ParallelPrinterDevice(port, new StarParallelPrinter(port), DeviceType.StarLinePrinter);

            case Epson500:
                return new ParallelPrinterDevice(port, new EpsonPrinter(port), DeviceType.Epson500);

            // Any type not mapped for the parallel port yields null here; for example,
            // createParallelDevice(Ccnet, port) returns null.
            default:
                return null;
        }
    }

    /**
     * Builds the same printer drivers used in the serial method on a UsbPort instead:
     * BidirectionalPrinter, SwecoinBidirectionalPrinter, StarBidirectionalPrinter, TextPrinter and
     * BasicBidirectionalPrinter. UsbPrinterDevice takes no SerialParams argument.
     */
    public static Device createUsbDevice(DeviceType type, UsbPort port) {
        switch (type) {
            case GenericPosPrinter:
                return new UsbPrinterDevice(port, new BidirectionalPrinter(port), DeviceType.GenericPosPrinter);

            case GenericPosPrinterDdc:
                return new UsbPrinterDevice(port, new ru.torteza.hardware.device.print.escp.BidirectionalPrinter(port),
                        DeviceType.GenericPosPrinterDdc);

            // A dedicated USB class is used here instead of a UsbPrinterDevice wrapper, in the
            // same way the serial method uses a dedicated serial class for this type.
            case CitizenPpu700:
                return new CitizenPpu700UsbDevice(port);

            case CitizenCTS2000:
                // CitizenCTS2000 over USB uses BidirectionalCutPrinter, while its serial case uses
                // CitizenSerialPrinter.
                return new UsbPrinterDevice(port, new BidirectionalCutPrinter(port), DeviceType.CitizenCTS2000);

            case CustomVkp80:
                return new CustomVkp80UsbDevice(port);

            case CustomTg2480:
                return new CustomTg2480UsbDevice(port);

            case Swecoin2000:
                return new UsbPrinterDevice(port, new SwecoinBidirectionalPrinter(port), DeviceType.Swecoin2000);

            case StarLinePrinter:
                return new UsbPrinterDevice(port, new StarBidirectionalPrinter(port), DeviceType.StarLinePrinter);

            // Has no baud-rate list, whereas the serial case for this type offers 57600 and
            // 115200.
            case GeBE:
                return new UsbPrinterDevice(port, new TextPrinter(port, false), DeviceType.GeBE);

            case GeBE2:
                return new UsbPrinterDevice(port, new TextPrinter(port, true), DeviceType.GeBE2);

            case Hwasung:
                return new UsbPrinterDevice(port, new BasicBidirectionalPrinter(port), DeviceType.Hwasung);

            // Any type not mapped for USB yields null here, including every validator, register
            // and watchdog type.
            default:
                return null;
        }
    }

    /**
     * Needs no port: its one mapped type builds CknoFiscalDevice through a no-argument
     * constructor.
     */
    public static Device createCknoFiscalDevice(DeviceType type) {
        switch (type) {
            case CknoFiscalController:
                return new CknoFiscalDevice();

            default:
                // Every other type returns null here; for example, passing GenericPosPrinter gives
                // null.
                return null;
        }
    }
}
