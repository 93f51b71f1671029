/*
 * Builds the driver object for a configured device kind, choosing a concrete class by the
 * DeviceType value and by which kind of port the caller already holds: serial, parallel, USB, or
 * none. Each overload is a stateless switch that constructs a new object per call and caches
 * nothing, so callers own what they get back. Many receipt printers are not returned bare but
 * wrapped in a port-specific printer API that also receives the type and, on serial, an optional
 * list of line settings. A type the chosen overload does not handle yields null rather than an
 * exception, so callers must check the result.
 */
package ru.torteza.hardware.api;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.coin.cctalk.ccTalkApi;
import ru.torteza.hardware.device.cashin.coin.eu.EU9Api;
import ru.torteza.hardware.device.cashin.coin.mei.MeiMdbApi2;
import ru.torteza.hardware.device.cashin.coin.nriC2.CurenzaApi;
import ru.torteza.hardware.device.cashin.validator.ccnet.CcnetApi;
import ru.torteza.hardware.device.cashin.validator.ebds.EbdsApi;
import ru.torteza.hardware.device.cashin.validator.gpt22.Gpt22Api;
import ru.torteza.hardware.device.cashin.validator.ict004.Ict004Api;
import ru.torteza.hardware.device.cashin.validator.id003.Id003Api;
import ru.torteza.hardware.device.cashin.validator.itl.AppNv200Api;
import ru.torteza.hardware.device.cashin.validator.mdb.MDBApi;
import ru.torteza.hardware.device.cdm.CdmStub;
import ru.torteza.hardware.device.cdm.JCMF5X;
import ru.torteza.hardware.device.cdm.Puloon2000;
import ru.torteza.hardware.device.cdm.Puloon4000;
import ru.torteza.hardware.device.crd.Sankyo3k5Api;
import ru.torteza.hardware.device.cvd.Crt530Api;
import ru.torteza.hardware.device.cvd.Crt571Api;
import ru.torteza.hardware.device.cvd.Cvd300Api;
import ru.torteza.hardware.device.fcontroller.ckno.CknoFiscalControllerAdapter;
import ru.torteza.hardware.device.hopper.sch2.Sch2Api;
import ru.torteza.hardware.device.hopper.smart.AppSmartHopperApi;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.print.kkm.atol.AtolApi;
import ru.torteza.hardware.device.print.kkm.atol.AtolPrinter;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayApi;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayPrinter;
import ru.torteza.hardware.device.print.kkm.micro.MicroKkmDriver;
import ru.torteza.hardware.device.print.kkm.iskra.IskraApi;
import ru.torteza.hardware.device.print.kkm.iskra.IskraPrinter;
import ru.torteza.hardware.device.print.kkm.leokas.LeoApi;
import ru.torteza.hardware.device.print.kkm.rpsytem.Api;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihPrinter;
import ru.torteza.hardware.device.print.kkm.tfa.TfaKkmDevice;
import ru.torteza.hardware.device.print.kkm.tfa.TfaPrinter;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerApi;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerPrinter;
import ru.torteza.hardware.device.print.kkm.yarus.YarusPrinter;
import ru.torteza.hardware.device.print.posprinter.api.ParallelPrinterApi;
import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.hardware.device.print.posprinter.api.UsbPrinterApi;
import ru.torteza.hardware.device.print.posprinter.drv.Av268Api_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Api_bd;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCbm1000_bd;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCbm1000_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu232Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu700Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu700Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.Epson500Api_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.GeBE;
import ru.torteza.hardware.device.print.posprinter.drv.GenericPrinterApi2_bd;
import ru.torteza.hardware.device.print.posprinter.drv.GenericPrinterApi2_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.Hwasung_bd;
import ru.torteza.hardware.device.print.posprinter.drv.IPI1120EPrinter_com;
import ru.torteza.hardware.device.print.posprinter.drv.IctGP58CA;
import ru.torteza.hardware.device.print.posprinter.drv.SnbcT080_bd;
import ru.torteza.hardware.device.print.posprinter.drv.StarLinePrinterApi_bd;
import ru.torteza.hardware.device.print.posprinter.drv.StarLinePrinterApi_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.Swecoin2000Api_bd;
import ru.torteza.hardware.device.print.posprinter.drv.Swecoin2000Api_lpt;
import ru.torteza.hardware.device.print.posprinter.drv.ddc.GenericPrinterApi2_bd_ddc;
import ru.torteza.hardware.device.print.posprinter.drv.ddc.GenericPrinterApi2_lpt_ddc;
import ru.torteza.hardware.device.proximity.microem.MicroemApi;
import ru.torteza.hardware.device.scanner.metrologic.MetroLogicApi;
import ru.torteza.hardware.device.watchdog.alarm.AlarmApi;
import ru.torteza.hardware.device.watchdog.avangard.AvangardApi;
import ru.torteza.hardware.device.watchdog.avg2.Avg2Api;
import ru.torteza.hardware.device.watchdog.karat.Karat1Api;
import ru.torteza.hardware.device.watchdog.karat.Karat2Api;
import ru.torteza.hardware.device.watchdog.ldog.LDogApi;
import ru.torteza.hardware.device.watchdog.online.OnlineApi;
import ru.torteza.hardware.device.watchdog.osmp.OsmpApi;
import ru.torteza.hardware.device.watchdog.sapfir.SapfirApi;
import ru.torteza.hardware.device.watchdog.simple.SimpleApi;
import ru.torteza.hardware.device.watchdog.torteza.TorteZaApi;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

/**
 * Holds only static factory methods and no fields, so the overloads can be called in any order and
 * from any thread without shared state between calls.
 */
public class ApiFactory {

    /**
     * Maps a device type to a driver bound to the given serial port; the port is handed to the
     * driver's constructor and, for wrapped printers, to both the wrapper and the inner driver, so
     * both share one port object. Returns null for HelpMicroPrinter, ValidatorStub and any type
     * without a case here. Because the switch is on an enum, a null deviceType throws
     * NullPointerException before any case is tested.
     */
    public static SerialDeviceApi createDeviceApi(DeviceType deviceType, SerialPort serialPort) {
        switch (deviceType) {
            case CurrenzaC2:
                // Some drivers take a second constructor argument; this factory passes null for it
                // wherever it appears, so any such dependency is left unset at construction.
                return new CurenzaApi(serialPort, null);
            case Ccnet:
                return new CcnetApi(serialPort);
            case Ict004:
                return new Ict004Api(serialPort);
            case Id003:
                return new Id003Api(serialPort);
            case Ebds:
                return new EbdsApi(serialPort);
            case CCTalkCoin:
                return new ccTalkApi(serialPort);
            case EU9Coin:
                return new EU9Api(serialPort, null);
            case MeiCF7000:
                return new MeiMdbApi2(serialPort, null);
            // ItlValidator and SmartPayout further down both produce an AppNv200Api, so one driver
            // class serves two configured types.
            case ItlValidator:
                return new AppNv200Api(serialPort);
            // The watchdog-style types from here to LDog each get a driver built from the port
            // alone, with no extra settings.
            case Online:
                return new OnlineApi(serialPort);
            case Osmp:
                return new OsmpApi(serialPort);
            case Alarm:
                return new AlarmApi(serialPort);
            case Avangard:
                return new AvangardApi(serialPort);
            case SimpleRTS:
                return new SimpleApi(serialPort);
            case TorteZa:
                return new TorteZaApi(serialPort);
            case LDog:
                return new LDogApi(serialPort);
            // Printers in this style are wrapped in SerialPrinterApi: the first argument is the
            // port, the second the serial settings list, the third the inner driver on the same
            // port, and the last the type the wrapper is tagged with. A null settings list means
            // this factory supplies no fixed line settings for that printer.
            case GenericPosPrinter:
                return new SerialPrinterApi(serialPort, null, new GenericPrinterApi2_bd(serialPort), DeviceType.GenericPosPrinter);
            case GenericPosPrinterDdc:
                return new SerialPrinterApi(serialPort, null, new GenericPrinterApi2_bd_ddc(serialPort), DeviceType.GenericPosPrinterDdc);
            case CitizenCbm1000:
                return new SerialPrinterApi(serialPort, null, new CitizenCbm1000_bd(serialPort), DeviceType.CitizenCbm1000);
            // Unlike the wrapped printers above, these Citizen, IPI, and Custom models are
            // returned as their own driver class, with no SerialPrinterApi layer and no settings
            // list from this factory.
            case CitizenPpu232:
                return new CitizenPpu232Printer_com(serialPort);
            case CitizenPpu700:
                return new CitizenPpu700Printer_com(serialPort);
            case IPI1120E:
                return new IPI1120EPrinter_com(serialPort);
            case CitizenCTS2000:
                return new CitizenCTS2000Printer_com(serialPort);
            case CustomVkp80:
                return new CustomVkp80Printer_com(serialPort);
            case CustomTg2480:
                return new CustomTg2480Printer_com(serialPort);
            case Swecoin2000:
                return new SerialPrinterApi(serialPort, null, new Swecoin2000Api_bd(serialPort), DeviceType.Swecoin2000);
            case SysfutureAv268:
                // Supplies exactly one setting, 115200 baud with 8 data bits, 1 stop bit and no
                // parity, so the wrapper for this printer gets a single fixed configuration
                // instead of null.
                SerialParams[] baudRates = new SerialParams[]{new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)};
                return new SerialPrinterApi(serialPort, baudRates, new Av268Api_com(serialPort), DeviceType.SysfutureAv268);
            case StarLinePrinter:
                return new SerialPrinterApi(serialPort, null, new StarLinePrinterApi_bd(serialPort), DeviceType.StarLinePrinter);
            case GenericModem:
                return new GenericModemApi(serialPort);
            case ShtrihPrinter:
                // ShtrihPrinter goes through the generic serial wrapper, while the ShtrihKkm case
                // below gets a separate fiscal driver, so the same brand maps to two different
                // objects depending on the type chosen.
                return new SerialPrinterApi(serialPort, null, new ShtrihPrinter(serialPort), DeviceType.ShtrihPrinter);
            case ShtrihKkm:
                // Api here resolves to the rpsytem class from the imports, so ShtrihKkm,
                // PayonlineKkm and RpSystemKkm (written with its full name below) all build the
                // same class.
                return new Api(serialPort);
            case PayonlineKkm:
                return new Api(serialPort);
            case RpSystemKkm:
                return new ru.torteza.hardware.device.print.kkm.rpsytem.Api(serialPort);
            case YarusPrinter:
                return new SerialPrinterApi(serialPort, null, new YarusPrinter(serialPort), DeviceType.YarusPrinter);
            case AtolPrinter:
                return new SerialPrinterApi(serialPort, null, new AtolPrinter(serialPort, null), DeviceType.AtolPrinter);
            case AtolKkm:
                return new AtolApi(serialPort);
            case TreasurerPrinter:
                return new SerialPrinterApi(serialPort, null, new TreasurerPrinter(serialPort, null), DeviceType.TreasurerPrinter);
            case TreasurerKkm:
                return new TreasurerApi(serialPort);
            case TfaPrinter:
                return new SerialPrinterApi(serialPort, null, new TfaPrinter(serialPort), DeviceType.TfaPrinter);
            case TfaKkm:
                return new TfaKkmDevice(serialPort);
            case LeokasKkm:
                return new LeoApi(serialPort);
            case IskraPrinter:
                return new SerialPrinterApi(serialPort, null, new IskraPrinter(serialPort, null), DeviceType.IskraPrinter);
            case IskraKkm:
                return new IskraApi(serialPort, null);
            case ComepayPrinter:
                return new SerialPrinterApi(serialPort, null, new ComepayPrinter(serialPort), DeviceType.ComepayPrinter);
            case ComepayKkm:
                return new ComepayApi(serialPort);
            // This type is listed but returns null, so a caller asking for it gets the same result
            // as for an unknown type.
            case HelpMicroPrinter:
                return null;
            case HelpMicroKkm:
                return new MicroKkmDriver(serialPort);
            case GeBE:
                // Two settings in order: 57600 baud first, then 115200, both 8N1. The wrapper gets
                // both rather than a single fixed value.
                SerialParams[] serialParams = {new SerialParams(57600,DataBits.Eight,StopBits.One,Parity.None),
                                                new SerialParams(115200,DataBits.Eight,StopBits.One,Parity.None)};
                return new SerialPrinterApi(serialPort, serialParams, new GeBE(serialPort, false), DeviceType.GeBE);
            case GeBE2:
                // Same two settings as GeBE. The only difference in the inner driver is the true
                // flag passed to the GeBE constructor, and the wrapper is tagged DeviceType.GeBE.
                SerialParams[] serialParams2 = {new SerialParams(57600,DataBits.Eight,StopBits.One,Parity.None),
                        new SerialParams(115200,DataBits.Eight,StopBits.One,Parity.None)};
                return new SerialPrinterApi(serialPort, serialParams2, new GeBE(serialPort, true), DeviceType.GeBE);
            case GP58CA:
                // The one serial printer here given even parity: 9600 baud, 8 data bits, 1 stop
                // bit, Parity.Even, wrapped in a one-element array.
                final SerialParams serialParams3 =
                        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even);
                return new SerialPrinterApi(serialPort, new SerialParams[]{serialParams3}, new IctGP58CA(serialPort), DeviceType.GP58CA);
            case Hwasung:
                return new SerialPrinterApi(serialPort, null, new Hwasung_bd(serialPort), DeviceType.Hwasung);
            case SnbcT080:
                return new SerialPrinterApi(serialPort, null, new SnbcT080_bd(serialPort), DeviceType.SnbcT080);
            case Sapfir:
                return new SapfirApi(serialPort);
            case SmartHopper:
                return new AppSmartHopperApi(serialPort);
            // Shares AppNv200Api with ItlValidator; the returned object alone does not show which
            // of the two types was requested.
            case SmartPayout:
                return new AppNv200Api(serialPort);
            case MetrologicScanner:
                return new MetroLogicApi(serialPort);
            case MicroemProximityReader:
                return new MicroemApi(serialPort);
            case SCH2Hopper:
                return new Sch2Api(serialPort);
            case Karat1:
                return new Karat1Api(serialPort);
            case Karat2:
                return new Karat2Api(serialPort);
            case Avangard2:
                // The logger comes from log4j's named registry, so this driver writes under the
                // "watchdog" category and shares that logger with any other code asking for the
                // same name.
                return new Avg2Api(serialPort, Logger.getLogger("watchdog"));
            case Cvd300:
                return new Cvd300Api(serialPort);
            case Crt530:
                return new Crt530Api(serialPort);
            case Crt571:
                return new Crt571Api(serialPort);
            case CdmStub:
                return new CdmStub(serialPort);
            case Sankyo:
                return new Sankyo3k5Api(serialPort);
            case Puloon2000:
                return new Puloon2000(serialPort);
            case Puloon4000:
                return new Puloon4000(serialPort);
            case Mdb:
                // MDB and GPT22 below both receive the logger named "cashin", so their messages
                // land in one log4j category.
                return new MDBApi(serialPort, Logger.getLogger("cashin"));
            case GPT22:
                return new Gpt22Api(serialPort, Logger.getLogger("cashin"));
            case JCMF5x:
                return new JCMF5X(serialPort);
            // ValidatorStub returns null outright. It is the same result as the default branch,
            // but the type is named explicitly.
            case ValidatorStub:
                return null;

            // Any type not matched above, including the fiscal controller handled by the no-port
            // overload, ends here with null.
            default:
                return null;
        }
    }

    /**
     * Parallel-port counterpart of the serial factory, handling only six printer types. Each is
     * wrapped in ParallelPrinterApi with an _lpt-style inner driver on the same port; no serial
     * settings apply. A null deviceType throws NullPointerException at the switch.
     */
    public static DeviceApi createDeviceApi(DeviceType deviceType, ParallelPort parallelPort) {
        switch (deviceType) {
            case GenericPosPrinter:
                return new ParallelPrinterApi(parallelPort, new GenericPrinterApi2_lpt(parallelPort), DeviceType.GenericPosPrinter);
            case GenericPosPrinterDdc:
                return new ParallelPrinterApi(parallelPort, new GenericPrinterApi2_lpt_ddc(parallelPort), DeviceType.GenericPosPrinterDdc);
            case CitizenCbm1000:
                return new ParallelPrinterApi(parallelPort, new CitizenCbm1000_lpt(parallelPort), DeviceType.CitizenCbm1000);
            case Swecoin2000:
                return new ParallelPrinterApi(parallelPort, new Swecoin2000Api_lpt(parallelPort), DeviceType.Swecoin2000);
            case StarLinePrinter:
                return new ParallelPrinterApi(parallelPort, new StarLinePrinterApi_lpt(parallelPort), DeviceType.StarLinePrinter);
            // Epson500 is handled only in this overload, so the same type asked for on a serial or
            // USB port returns null.
            case Epson500: return
                    new ParallelPrinterApi(parallelPort, new Epson500Api_lpt(parallelPort), DeviceType.Epson500);
            // Every non-printer type, and printers without an lpt driver here, falls through to
            // null.
            default: return null;
        }
    }

    /**
     * USB counterpart, handling eleven printer types. Most are wrapped in UsbPrinterApi with the
     * same _bd driver classes the serial overload uses, now built on a UsbPort, so those drivers
     * accept either port kind.
     */
    public static DeviceApi createDeviceApi(DeviceType deviceType, UsbPort usbPort) {
        switch (deviceType) {
            case GenericPosPrinter:
                // GenericPosPrinter on USB reuses GenericPrinterApi2_bd, whereas the parallel
                // overload uses GenericPrinterApi2_lpt for the same type.
                return new UsbPrinterApi(usbPort, new GenericPrinterApi2_bd(usbPort), DeviceType.GenericPosPrinter);
            case GenericPosPrinterDdc:
                return new UsbPrinterApi(usbPort, new GenericPrinterApi2_bd_ddc(usbPort), DeviceType.GenericPosPrinterDdc);
            case CitizenPpu700:
                // CitizenPpu700, CustomVkp80 and CustomTg2480 are returned as their own _usb
                // driver classes without the UsbPrinterApi wrapper, matching how their _com
                // versions are returned bare on serial.
                return new CitizenPpu700Printer_usb(usbPort);
            case CitizenCTS2000:
                return new UsbPrinterApi(usbPort, new CitizenCTS2000Api_bd(usbPort), DeviceType.CitizenCTS2000);
            case CustomVkp80:
                return new CustomVkp80Printer_usb(usbPort);
            case CustomTg2480:
                return new CustomTg2480Printer_usb(usbPort);
            case Swecoin2000:
                return new UsbPrinterApi(usbPort, new Swecoin2000Api_bd(usbPort), DeviceType.Swecoin2000);
            case StarLinePrinter:
                return new UsbPrinterApi(usbPort, new StarLinePrinterApi_bd(usbPort), DeviceType.StarLinePrinter);
            case GeBE:
                // Same GeBE driver as on serial, built here on the USB port with the flag false.
                // No baud list is passed, since UsbPrinterApi takes no settings argument.
                return new UsbPrinterApi(usbPort, new GeBE(usbPort,false), DeviceType.GeBE);
            case GeBE2:
                // GeBE2 differs from GeBE only by the true flag, and here the wrapper is tagged
                // DeviceType.GeBE2.
                return new UsbPrinterApi(usbPort, new GeBE(usbPort,true), DeviceType.GeBE2);
            case Hwasung:
                return new UsbPrinterApi(usbPort, new Hwasung_bd(usbPort), DeviceType.Hwasung);
            // Types with no USB driver here, including cash-in, watchdog and fiscal devices,
            // return null.
            default: return null;
        }
    }

    /**
     * Overload for devices that need no port object from the caller. The adapter is built with no
     * arguments, so any connection it needs is handled inside that class.
     */
    public static DeviceApi createDeviceApi(DeviceType deviceType) {
        switch (deviceType) {
            // CknoFiscalController is the only case. The switch has no default, so every other
            // type drops out to the return below.
            case CknoFiscalController:
                return new CknoFiscalControllerAdapter();
        }
        // Reached for every type except CknoFiscalController, giving null. As in the other
        // overloads, a null deviceType throws at the switch and never gets here.
        return null;
    }
}
