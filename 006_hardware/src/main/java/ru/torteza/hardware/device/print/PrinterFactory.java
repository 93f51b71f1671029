/*
 * Builds Printer2 objects for a device model and a connection. createPosPrinterInstance picks a
 * driver from the DeviceType and from the runtime PortType of the Port.
 * createFiscalPrinterInstance either returns a fiscal (KKM) driver or, in printer mode, goes
 * through the POS path with the scroll value taken from the KKM options. createIppPrinter wraps a
 * named printer with a renderer chosen by a string. Most POS drivers come from DeviceFactory2
 * through the private device overloads, and the POS and fiscal factories return null when the type
 * or port kind has no matching branch, so callers must check the result.
 */
package ru.torteza.hardware.device.print;

import java.io.File;

import ru.torteza.hardware.api.DeviceFactory2;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.PrinterDevice;
import ru.torteza.hardware.device.print.connection.UsbPrinterDevice;
import ru.torteza.hardware.device.print.drivers.CitizenPpu232Printer;
import ru.torteza.hardware.device.print.drivers.CitizenSerialPrinter;
import ru.torteza.hardware.device.print.drivers.CitizenUsbPrinter;
import ru.torteza.hardware.device.print.drivers.CustomTg2480SerialDevice;
import ru.torteza.hardware.device.print.drivers.CustomTg2480UsbDevice;
import ru.torteza.hardware.device.print.drivers.CustomVkp80SerialDevice;
import ru.torteza.hardware.device.print.drivers.CustomVkp80UsbDevice;
import ru.torteza.hardware.device.print.drivers.StubPosPrinter;
import ru.torteza.hardware.device.print.ipp.DefaultIppPrintable;
import ru.torteza.hardware.device.print.ipp.IppPrintable;
import ru.torteza.hardware.device.print.ipp.IppPrinter;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.ipp.TextPrintable;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.device.print.kkm.atol.AtolKkmPrinter;
import ru.torteza.hardware.device.print.kkm.comepay.ComepayKkmDevice;
import ru.torteza.hardware.device.print.kkm.leokas.LeokasKkm;
import ru.torteza.hardware.device.print.kkm.micro.SerialKkmPrinter;
import ru.torteza.hardware.device.print.kkm.payonline.PayonlineKkm;
import ru.torteza.hardware.device.print.kkm.protocol.IskraKkmDevice;
import ru.torteza.hardware.device.print.kkm.rpsytem.RpSystemKkmDriver2;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihKkmDriver;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihSecondTapePrinter;
import ru.torteza.hardware.device.print.kkm.tfa.TfaKkmDevice2;
import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerKkmDriver2;
import ru.torteza.hardware.device.print.kkm.yarus.YarusKkmPrinter;
import ru.torteza.hardware.device.print.pos.PosPrinterDevice;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.posprinter.drv.ZebraKr203Api_bd;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.system.util.PathUtils;

/**
 * Has only static methods and no fields, so nothing is shared between calls.
 */
public class PrinterFactory {

    /**
     * Chooses by type first and then by conn.getType(), casting conn to the port class that was
     * matched. Each case lists only the port kinds that model supports: for example, Epson500 over
     * a SerialPort matches no branch and returns null. The chosen PrinterDevice is wrapped in
     * PosPrinterDevice together with ppo. A null conn throws NullPointerException in every case
     * that calls conn.getType().
     */
    public static Printer2 createPosPrinterInstance(DeviceType type, Port conn, PrintOptions ppo) {
        // Stays null unless a branch matches both the type and the port kind, and that null is
        // what the method returns.
        Printer2 pp = null;
        switch (type) {
            case GenericPosPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GenericPosPrinter, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GenericPosPrinter, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GenericPosPrinter, (UsbPort) conn), ppo);
                }
                break;
            // Takes the same three port kinds as GenericPosPrinter, but DeviceFactory2 builds the
            // device for GenericPosPrinterDdc, so the two types can get different drivers over the
            // same port.
            case GenericPosPrinterDdc:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GenericPosPrinterDdc, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GenericPosPrinterDdc, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GenericPosPrinterDdc, (UsbPort) conn), ppo);
                }
                break;
            // CitizenCbm1000 has no USB branch, and CitizenPpu700 has no parallel branch; a port
            // of the missing kind leaves pp null.
            case CitizenCbm1000:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.CitizenCbm1000, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinterDevice(device(DeviceType.CitizenCbm1000, (ParallelPort) conn), ppo);
                }
                break;
            case CitizenPpu700:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.CitizenPpu700, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.CitizenPpu700, (UsbPort) conn), ppo);
                }
                break;
            case IPI1120E:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.IPI1120E, (SerialPort) conn), ppo);
                }
                break;
            // These models are built from concrete driver classes chosen by port kind, not through
            // DeviceFactory2.
            case CustomVkp80:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(new CustomVkp80SerialDevice((SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(new CustomVkp80UsbDevice((UsbPort) conn), ppo);
                }
                break;
            case ZebraKr203:
                if (conn.getType() == PortType.UsbPort) {
                    // The same UsbPort reference is passed both to UsbPrinterDevice and to
                    // ZebraKr203Api_bd, and the device type is given explicitly rather than looked
                    // up.
                    pp = new PosPrinterDevice(new UsbPrinterDevice((UsbPort) conn, new ZebraKr203Api_bd((UsbPort) conn), DeviceType.ZebraKr203), ppo);
                    break;
                }
            case CitizenCTS2000:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(new CitizenSerialPrinter((SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(new CitizenUsbPrinter((UsbPort) conn), ppo);
                }
                break;
            case CustomTg2480:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(new CustomTg2480SerialDevice((SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(new CustomTg2480UsbDevice((UsbPort) conn), ppo);
                }
                break;
            case CitizenPpu232:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(new CitizenPpu232Printer((SerialPort) conn), ppo);
                }
                break;
            case Epson500:
                if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinterDevice(device(DeviceType.Epson500, (ParallelPort) conn), ppo);
                }
                break;
            case Swecoin2000:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.Swecoin2000, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinterDevice(device(DeviceType.Swecoin2000, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.Swecoin2000, (UsbPort) conn), ppo);
                }
                break;
            case SysfutureAv268:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.SysfutureAv268, (SerialPort) conn), ppo);
                }
                break;
            case StarLinePrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.StarLinePrinter, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.ParallelPort) {
                    pp = new PosPrinterDevice(device(DeviceType.StarLinePrinter, (ParallelPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.StarLinePrinter, (UsbPort) conn), ppo);
                }
                break;
            // All three Shtrih types build the same device, created under ShtrihPrinter. For
            // example, ShtrihFrkKkm on a SerialPort yields device(ShtrihPrinter, port). This is
            // how createFiscalPrinterInstance in printer mode reaches a plain POS driver for a
            // fiscal type.
            case ShtrihKkm:
            case ShtrihFrkKkm:
            case ShtrihPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.ShtrihPrinter, (SerialPort) conn), ppo);
                }
                break;
            // The Yarus, Atol, Iskra, Comepay and Tfa pairs below follow the same pattern: the Kkm
            // type is mapped onto its Printer device type, and only serial ports are accepted.
            case YarusKkm:
            case YarusPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.YarusPrinter, (SerialPort) conn), ppo);
                }
                break;
            case AtolKkm:
            case AtolPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.AtolPrinter, (SerialPort) conn), ppo);
                }
                break;
            case IskraKkm:
            case IskraPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.IskraPrinter, (SerialPort) conn), ppo);
                }
                break;
            case ComepayKkm:
            case ComepayPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.ComepayPrinter, (SerialPort) conn), ppo);
                }
                break;
            case TfaKkm:
            case TfaPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.TfaPrinter, (SerialPort) conn), ppo);
                }
                break;
            case GeBE:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GeBE, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GeBE, (UsbPort) conn), ppo);
                }
                break;
            case GeBE2:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GeBE2, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GeBE2, (UsbPort) conn), ppo);
                }
                break;
            case GP58CA:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.GP58CA, (SerialPort) conn), ppo);
                }
                break;
            // Only TreasurerPrinter has a case here, so TreasurerKkm, PayonlineKkm, HelpMicroKkm,
            // LeokasKkm and RpSystemKkm fall to default, and printer mode in
            // createFiscalPrinterInstance returns null for them.
            case TreasurerPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.TreasurerPrinter, (SerialPort) conn), ppo);
                }
                break;
            case PosPrinterStub:
                // conn is cast to SerialPort without a type check, so this case needs a
                // SerialPort; any other Port class throws ClassCastException. The result is
                // drivers.StubPosPrinter over a GenericPosPrinter device.
                pp = new StubPosPrinter(device(DeviceType.GenericPosPrinter, (SerialPort) conn), ppo);
                break;
            case Hwasung:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.Hwasung, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.Hwasung, (UsbPort) conn), ppo);
                }
                break;
            case SnbcT080:
                if (conn.getType() == PortType.SerialPort) {
                    pp = new PosPrinterDevice(device(DeviceType.SnbcT080, (SerialPort) conn), ppo);
                } else if (conn.getType() == PortType.UsbPort) {
                    pp = new PosPrinterDevice(device(DeviceType.SnbcT080, (UsbPort) conn), ppo);
                }
                break;
            // Any DeviceType not listed above leaves pp null.
            default:
                break;

        }
        return pp;
    }

    /**
     * Accepts only serial connections: a non-serial conn returns null before printerMode is looked
     * at, so printer mode also needs a SerialPort. With printerMode false, the type picks a fiscal
     * driver, and types without a case fall out of the switch to the final null. With printerMode
     * true, the type is passed unchanged to createPosPrinterInstance, where the fiscal types map
     * to their printer devices.
     */
    public static Printer2 createFiscalPrinterInstance(DeviceType type, Port conn, boolean printerMode, KkmOptions kkmOptions, KkmStatusQuery control) {
        if (conn.getType() != PortType.SerialPort) {
            return null;
        }
        if (!printerMode) {
            switch (type) {
                // Only the two Shtrih drivers and the Yarus, Atol, Treasurer and Payonline drivers
                // receive control; the others are built from the port and kkmOptions alone.
                case ShtrihKkm:
                    return new ShtrihKkmDriver((SerialPort) conn, kkmOptions, control);
                case ShtrihFrkKkm:
                    return new ShtrihSecondTapePrinter((SerialPort) conn, kkmOptions, control);
                case YarusKkm:
                    return new YarusKkmPrinter((SerialPort) conn, kkmOptions, control);
                case AtolKkm:
                    return new AtolKkmPrinter((SerialPort) conn, kkmOptions, control);
                case IskraKkm: {
                    // The path is built from the application home with File.separator. For
                    // example, an app home of /opt/app on Unix gives /opt/app/data/kkm/iskra.obj.
                    // The driver gets this path string and the options, but not control.
                    String fr = PathUtils.getAppHome() + File.separator + "data" + File.separator + "kkm" + File.separator + "iskra.obj";
                    return new IskraKkmDevice((SerialPort) conn, fr, kkmOptions);
                }
                case ComepayKkm: {
                    return new ComepayKkmDevice((SerialPort) conn, kkmOptions);
                }
                case TfaKkm: {
                    return new TfaKkmDevice2((SerialPort) conn, kkmOptions);
                }
                case TreasurerKkm: {
                    return new TreasurerKkmDriver2((SerialPort) conn, kkmOptions, control);
                }
                case PayonlineKkm: {
                    return new PayonlineKkm((SerialPort) conn, kkmOptions, control);
                }
                case HelpMicroKkm: {
                    return new SerialKkmPrinter((SerialPort) conn, kkmOptions);
                }
                case LeokasKkm: {
                    return new LeokasKkm((SerialPort) conn, kkmOptions);
                }
                case RpSystemKkm: {
                    return new RpSystemKkmDriver2((SerialPort) conn, kkmOptions);
                }
            }
        } else {    //Фискальная печать (всегда принтер!)
            // A new PrintOptions is made on each call, and scroll is the only value copied from
            // the KKM options.
            PrintOptions ppo = new PrintOptions();
            // If kkmOptions is null, scroll keeps its PrintOptions default.
            if (kkmOptions != null) {
                // A null scroll becomes 0: getScroll() returning null sets 0, while 3 sets 3.
                ppo.setScroll(kkmOptions.getScroll() == null ? 0 : kkmOptions.getScroll());
            }

            // Keeps the original fiscal type. For example, AtolKkm reaches the AtolKkm/AtolPrinter
            // case and builds the AtolPrinter device, and a type without a POS case returns null.
            return createPosPrinterInstance(type, conn, ppo);
        }
        // Reached only when printerMode is false and no fiscal case matched.
        return null;
    }

    /**
     * Selects the renderer by exact, case-sensitive match: render "kkm" uses TextPrintable, and
     * anything else, including null or "KKM", uses DefaultIppPrintable. Never returns null;
     * printerName, addListener and options go straight to IppPrinter.
     */
    public static Printer2 createIppPrinter(String printerName, boolean addListener, IppPrinterOptions options, String render) {
        IppPrintable pr = null;
        if ("kkm".equals(render)) {
            pr = new TextPrintable();
        } else {
            pr = new DefaultIppPrintable();
        }
        return new IppPrinter(printerName, addListener, options, pr);
    }

    /**
     * Returns the printer that prints nothing (pos.StubPosPrinter), not the driver stub that the PosPrinterStub device type
     * builds.
     */
    public static Printer2 createStub() {
        // The fully qualified name is required because the simple name StubPosPrinter already
        // refers to the imported drivers class.
        return new ru.torteza.hardware.device.print.pos.StubPosPrinter();
    }

    /**
     * Forwards to createPosPrinterInstance with the same arguments and returns its result, null
     * included.
     */
    public static Printer2 createPrinter(DeviceType type, Port conn, PrintOptions ppo) {
        return createPosPrinterInstance(type, conn, ppo);
    }

    /**
     * Forwards to createFiscalPrinterInstance unchanged, so the same serial-only and null rules
     * apply.
     */
    public static Printer2 createKkmPrinter(DeviceType type, Port conn, boolean printerMode, KkmOptions kkmOptions, KkmStatusQuery control) {
        return createFiscalPrinterInstance(type, conn, printerMode, kkmOptions, control);
    }

    /**
     * Forwards to createIppPrinter unchanged.
     */
    public static Printer2 createRenderPrinter(String printerName, boolean addListener, IppPrinterOptions options, String render) {
        return createIppPrinter(printerName, addListener, options, render);
    }

    /**
     * The overload is chosen at compile time by the port's static class, which is why callers cast
     * conn first. Each overload casts DeviceFactory2's result to PrinterDevice, which throws
     * ClassCastException if the factory returns some other kind of device.
     */
    private static PrinterDevice device(DeviceType type, SerialPort port) {
        return (PrinterDevice) DeviceFactory2.createSerialDevice(type, port);
    }

    private static PrinterDevice device(DeviceType type, ParallelPort port) {
        return (PrinterDevice) DeviceFactory2.createParallelDevice(type, port);
    }

    private static PrinterDevice device(DeviceType type, UsbPort port) {
        return (PrinterDevice) DeviceFactory2.createUsbDevice(type, port);
    }
}
