package ru.torteza.hardware.device.print;

import java.io.File;

import ru.torteza.hardware.api.ApiFactory;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.ipp.DefaultIppPrintable;
import ru.torteza.hardware.device.print.ipp.IppPrintable;
import ru.torteza.hardware.device.print.ipp.IppPrinter;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.ipp.KkmIppPrintable;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.atol.AtolKkm;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayKkm;
import ru.torteza.hardware.device.print.kkm.helpmicro.HelpMicroKkm;
import ru.torteza.hardware.device.print.kkm.iskra.IskraKkm;
import ru.torteza.hardware.device.print.kkm.leokas.LeoKkm;
import ru.torteza.hardware.device.print.kkm.payonline.PayonlineKkm;
import ru.torteza.hardware.device.print.kkm.rpsytem.RpSystemKkm;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihFrkKkm;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihKkm;
import ru.torteza.hardware.device.print.kkm.tfa.TfaKkm;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerKkm;
import ru.torteza.hardware.device.print.kkm.yarus.YarusKkm;
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterStub2;
import ru.torteza.hardware.device.print.posprinter.api.PrinterDeviceApi;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenCTS2000Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CitizenPpu232Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomTg2480Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_com;
import ru.torteza.hardware.device.print.posprinter.drv.CustomVkp80Printer_usb;
import ru.torteza.hardware.device.print.posprinter.drv.PosPrinterStub;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.system.util.PathUtils;

/**
 * Static factory that turns a device type, a port and options into a Printer. Every method returns
 * a new instance, and some return null when nothing matches.
 */
public class PrinterFactory {

    /**
     * Returns null when the type has no case here or the port kind is not one its case accepts, so
     * callers must check the result. The type must be non-null, since switching on a null enum
     * throws NullPointerException.
     */
    public static Printer createPosPrinterInstance(DeviceType type, Port conn, PosPrinterOptions ppo) {
        PosPrinter pp = null;
        Printer p = null;
        switch (type) {
            case GenericPosPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GenericPosPrinter, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GenericPosPrinter, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GenericPosPrinter, (UsbPort) conn), ppo);
                }
                break;
            case GenericPosPrinterDdc:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GenericPosPrinterDdc, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GenericPosPrinterDdc, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GenericPosPrinterDdc, (UsbPort) conn), ppo);
                }
                break;
            case CitizenCbm1000:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.CitizenCbm1000, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.CitizenCbm1000, (ParallelPort) conn), ppo);
                }
                break;
            case CitizenPpu700:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.CitizenPpu700, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.CitizenPpu700, (UsbPort) conn), ppo);
                }
                break;
            case IPI1120E:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.IPI1120E, (SerialPort) conn), ppo);
                }
                break;
            // These models are built from concrete driver classes chosen by port kind, not through
            // ApiFactory.
            case CustomVkp80:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(new CustomVkp80Printer_com((SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(new CustomVkp80Printer_usb((UsbPort) conn), ppo);
                }
                break;
            // With a USB port this breaks here. With any other port it falls through into the
            // CitizenCTS2000 case, so a serial port gets the CTS2000 serial driver. Keep the two
            // cases adjacent and in this order.
            case ZebraKr203:
                if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.ZebraKr203, (UsbPort) conn), ppo);
                    break;
                }
            case CitizenCTS2000:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(new CitizenCTS2000Printer_com((SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(new CitizenCTS2000Printer_usb((UsbPort) conn), ppo);
                }
                break;
            case CustomTg2480:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(new CustomTg2480Printer_com((SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(new CustomTg2480Printer_usb((UsbPort) conn), ppo);
                }
                break;
            case CitizenPpu232:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(new CitizenPpu232Printer_com((SerialPort) conn), ppo);
                }
                break;
            case Epson500:
                if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.Epson500, (ParallelPort) conn), ppo);
                }
                break;
            case Swecoin2000:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.Swecoin2000, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.Swecoin2000, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.Swecoin2000, (UsbPort) conn), ppo);
                }
                break;
            case SysfutureAv268:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.SysfutureAv268, (SerialPort) conn), ppo);
                }
                break;
            case StarLinePrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.StarLinePrinter, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.StarLinePrinter, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.StarLinePrinter, (UsbPort) conn), ppo);
                }
                break;
            // KKM and printer types share one case and always build the printer device API, so a
            // fiscal unit can be driven as a plain printer. Only serial ports are accepted.
            case ShtrihKkm:
            case ShtrihFrkKkm:
            case ShtrihPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.ShtrihPrinter, (SerialPort) conn), ppo);
                }
                break;
            case YarusKkm:
            case YarusPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.YarusPrinter, (SerialPort) conn), ppo);
                }
                break;
            case AtolKkm:
            case AtolPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.AtolPrinter, (SerialPort) conn), ppo);
                }
                break;
            case IskraKkm:
            case IskraPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.IskraPrinter, (SerialPort) conn), ppo);
                }
                break;
            case ComepayKkm:
            case ComepayPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.ComepayPrinter, (SerialPort) conn), ppo);
                }
                break;
            case TfaKkm:
            case TfaPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.TfaPrinter, (SerialPort) conn), ppo);
                }
                break;
            case GeBE:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GeBE, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GeBE, (UsbPort) conn), ppo);
                }
                break;
            case GeBE2:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GeBE2, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GeBE2, (UsbPort) conn), ppo);
                }
                break;
            case GP58CA:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GP58CA, (SerialPort) conn), ppo);
                }
                break;
            // Casts the port without checking its kind, so a non-serial port fails with
            // ClassCastException. It always uses the GenericPosPrinter device API.
            case PosPrinterStub:
                pp = new PosPrinterStub(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.GenericPosPrinter, (SerialPort) conn), ppo);
                break;
            case Hwasung:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.Hwasung, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.Hwasung, (UsbPort) conn), ppo);
                }
                break;
            case SnbcT080:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.SnbcT080, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinter(ApiFactory.<PrinterDeviceApi>createDeviceApi(DeviceType.SnbcT080, (UsbPort) conn), ppo);
                }
                break;
            // Types without a case, including TreasurerKkm, PayonlineKkm, HelpMicroKkm, LeokasKkm
            // and RpSystemKkm, leave pp null.
            default:
                break;

        }
        return pp;
    }

    /**
     * Accepts only serial ports and returns null for any other. When printerMode is false, it
     * builds the fiscal driver for the type and returns null if there is none. When true, it
     * delegates to createPosPrinterInstance, which then only ever sees a serial port.
     */
    public static Printer createFiscalPrinterInstance(DeviceType type, Port conn, boolean printerMode, KkmOptions kkmOptions, KkmControl control) {
        if (conn.getType() != PortType.SerialPort) {
            return null;
        }
        if (!printerMode) {
            switch (type) {
                case ShtrihKkm:
                    // Only some drivers take the control argument. ComepayKkm, TfaKkm, IskraKkm,
                    // HelpMicroKkm, LeoKkm and RpSystemKkm are built without it.
                    return new ShtrihKkm((SerialPort) conn, kkmOptions, control);
                case ShtrihFrkKkm:
                    return new ShtrihFrkKkm((SerialPort) conn, kkmOptions, control);
                case YarusKkm:
                    return new YarusKkm((SerialPort) conn, kkmOptions, control);
                case AtolKkm:
                    return new AtolKkm((SerialPort) conn, kkmOptions, control);
                case IskraKkm: {
                    // Builds a path under the application home, for example
                    // <home>/data/kkm/iskra.obj, using the platform's separator.
                    String fr = PathUtils.getAppHome() + File.separator + "data" + File.separator + "kkm" + File.separator + "iskra.obj";
                    return new IskraKkm((SerialPort) conn, fr, kkmOptions);
                }
                case ComepayKkm: {
                    return new ComepayKkm((SerialPort) conn, kkmOptions);
                }
                case TfaKkm: {
                    return new TfaKkm((SerialPort) conn, kkmOptions);
                }
                case TreasurerKkm: {
                    return new TreasurerKkm((SerialPort) conn, kkmOptions, control);
                }
                case PayonlineKkm: {
                    return new PayonlineKkm((SerialPort) conn, kkmOptions, control);
                }
                case HelpMicroKkm: {
                    return new HelpMicroKkm((SerialPort) conn, kkmOptions);
                }
                case LeokasKkm: {
                    return new LeoKkm((SerialPort) conn, kkmOptions);
                }
                case RpSystemKkm: {
                    return new RpSystemKkm((SerialPort) conn, kkmOptions);
                }
            }
        } else {    //Фискальная печать (всегда принтер!)
            // Starts from default options. Only the scroll value is carried over from kkmOptions.
            PosPrinterOptions ppo = new PosPrinterOptions();
            // If kkmOptions is null, scroll keeps its PosPrinterOptions default.
            if (kkmOptions != null) {
                // A null scroll becomes 0 so the unboxed value is never null.
                ppo.setScroll(kkmOptions.getScroll() == null ? 0 : kkmOptions.getScroll());
            }

            // May still return null, for example for KKM types that have no printer case.
            return createPosPrinterInstance(type, conn, ppo);
        }
        return null;
    }

    /**
     * Picks the print renderer by name. Only the exact, case-sensitive string "kkm" selects the
     * KKM renderer; null or any other value gets the default one.
     */
    public static Printer createIppPrinter(String printerName, boolean addListener, IppPrinterOptions options, String render) {
        IppPrintable pr = null;
        // Calling equals on the literal keeps a null render from throwing.
        if ("kkm".equals(render)) {
            pr = new KkmIppPrintable();
        } else {
            pr = new DefaultIppPrintable();
        }
        return new IppPrinter(printerName, addListener, options, pr);
    }

    /**
     * Returns a PosPrinterStub2, not the PosPrinterStub that the PosPrinterStub device type
     * builds.
     */
    public static Printer createStub() {
        return new PosPrinterStub2();
    }

}
