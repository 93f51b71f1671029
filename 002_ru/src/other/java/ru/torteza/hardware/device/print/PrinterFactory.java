/*
 * Builds Printer instances from a device type and a connection. createPosPrinterInstance picks a
 * receipt-printer driver by device type and then by the port's type, either through ApiFactory or
 * through a dedicated driver class, and wraps it in PosPrinter. createFiscalPrinterInstance either
 * builds a fiscal register driver directly or, in printer mode, converts the fiscal options and
 * reuses createPosPrinterInstance. createIppPrinter chooses a rendering strategy from a string,
 * and createStub returns a stub printer. Unsupported type or port combinations return null rather
 * than throwing.
 */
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

public class PrinterFactory {
    /**
     * The type chooses a case, and the port's getType() then chooses which concrete port class
     * conn is cast to. The cast selects the matching ApiFactory overload or driver constructor. A
     * type with no case, or a port type its case does not list, leaves posPrinter null; for
     * example, CitizenPpu232 on a USB port returns null. Every case except PosPrinterStub calls
     * conn.getType() first, so a null conn throws NullPointerException there.
     */
    public static Printer createPosPrinterInstance(DeviceType type, Port conn, PosPrinterOptions options) {
        PosPrinter posPrinter = null;
        Printer printer = null;
        switch (type) {
            // Generic printers accept all three port kinds. Each branch casts conn to the class
            // that getType() reports, so the cast cannot fail for a port whose type is reported
            // correctly.
            case GenericPosPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (ParallelPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (UsbPort) conn), options);
                }
                break;
            case GenericPosPrinterDdc:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinterDdc, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinterDdc, (ParallelPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinterDdc, (UsbPort) conn), options);
                }
                break;
            // Only serial and parallel are handled for this model, so a USB port yields null.
            case CitizenCbm1000:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenCbm1000, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenCbm1000, (ParallelPort) conn), options);
                }
                break;
            case CitizenPpu700:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenPpu700, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.CitizenPpu700, (UsbPort) conn), options);
                }
                break;
            // Serial only; any other port type returns null.
            case IPI1120E:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.IPI1120E, (SerialPort) conn), options);
                }
                break;
            // These models are not built through ApiFactory; separate driver classes exist for the
            // serial and USB connections, and the port type decides which one is constructed.
            case CustomVkp80:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter(new CustomVkp80Printer_com((SerialPort) conn), options);
                } else if  (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter(new CustomVkp80Printer_usb((UsbPort) conn), options);
                }
                break;
            case CitizenCTS2000:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter(new CitizenCTS2000Printer_com((SerialPort) conn), options);
                } else if  (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter(new CitizenCTS2000Printer_usb((UsbPort) conn), options);
                }
                break;
            case CustomTg2480:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter(new CustomTg2480Printer_com((SerialPort) conn), options);
                } else if  (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter(new CustomTg2480Printer_usb((UsbPort) conn), options);
                }
                break;
            case CitizenPpu232:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter(new CitizenPpu232Printer_com((SerialPort) conn), options);
                }
                break;
            // Parallel only; a serial or USB Epson500 returns null.
            case Epson500:
                if (conn.getType() == PortType.ParallelPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Epson500, (ParallelPort) conn), options);
                }
                break;
            case Swecoin2000:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Swecoin2000, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Swecoin2000, (ParallelPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Swecoin2000, (UsbPort) conn), options);
                }
                break;
            case SysfutureAv268:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.SysfutureAv268, (SerialPort) conn), options);
                }
                break;
            case StarLinePrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.StarLinePrinter, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.ParallelPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.StarLinePrinter, (ParallelPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.StarLinePrinter, (UsbPort) conn), options);
                }
                break;
            // The KKM types fall through to the printer case, so a fiscal register used in printer
            // mode is driven through the ShtrihPrinter API, whichever of the three types was
            // requested. The same pattern follows for Yarus, Atol, Iskra, Comepay and Tfa, each
            // mapping to its Printer device type.
            case ShtrihKkm:
            case ShtrihFrkKkm:
            case ShtrihPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.ShtrihPrinter, (SerialPort) conn), options);
                }
                break;
            case YarusKkm:
            case YarusPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.YarusPrinter, (SerialPort) conn), options);
                }
                break;
            case AtolKkm:
            case AtolPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.AtolPrinter, (SerialPort) conn), options);
                }
                break;
            case IskraKkm:
            case IskraPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.IskraPrinter, (SerialPort) conn), options);
                }
                break;
            case ComepayKkm:
            case ComepayPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.ComepayPrinter, (SerialPort) conn), options);
                }
                break;
            case TfaKkm:
            case TfaPrinter:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.TfaPrinter, (SerialPort) conn), options);
                }
                break;
            // GeBE and GeBE2 are separate cases with the same port handling, each passing its own
            // device type to ApiFactory.
            case GeBE:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE, (UsbPort) conn), options);
                }
                break;
            case GeBE2:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE2, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GeBE2, (UsbPort) conn), options);
                }
                break;
            case GP58CA:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GP58CA, (SerialPort) conn), options);
                }
                break;
            // Unlike the other cases, the port type is not checked: conn is cast to SerialPort
            // directly, and the GenericPosPrinter API is used to back the stub.
            case PosPrinterStub:
                posPrinter = new PosPrinterStub((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.GenericPosPrinter, (SerialPort) conn), options);
                break;
            case Hwasung:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Hwasung, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.Hwasung, (UsbPort) conn), options);
                }
                break;
            case SnbcT080:
                if (conn.getType() == PortType.SerialPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.SnbcT080, (SerialPort) conn), options);
                } else if (conn.getType() == PortType.UsbPort) {
                    posPrinter = new PosPrinter((PrinterDeviceApi) ApiFactory.createDeviceApi(DeviceType.SnbcT080, (UsbPort) conn), options);
                }
                break;
        }
        // Still null when no case or port branch matched, so callers must check the result.
        return posPrinter;
    }

    /**
     * In fiscal mode, the type selects a native fiscal driver. In printer mode, the fiscal options
     * are reduced to PosPrinterOptions and the call is delegated to createPosPrinterInstance. For
     * example, AtolKkm with printerMode true ends up as a PosPrinter over the AtolPrinter API on
     * the serial port.
     */
    public static Printer createFiscalPrinterInstance(DeviceType type,
                                                      Port conn,
                                                      boolean printerMode,
                                                      KkmOptions options,
                                                      KkmControl control) {
        // Checked before the mode, so even printer mode rejects USB and parallel ports here,
        // although createPosPrinterInstance could handle some of them.
        if (conn.getType() != PortType.SerialPort) {
            return null;
        }
        if (!printerMode) {
            // Constructor signatures differ: Shtrih, ShtrihFrk, Yarus, Atol, Treasurer and
            // Payonline receive the KkmControl, while the others take only the port and options.
            switch (type) {
                case ShtrihKkm:
                    return new ShtrihKkm((SerialPort) conn, options, control);
                case ShtrihFrkKkm:
                    return new ShtrihFrkKkm((SerialPort) conn, options, control);
                case YarusKkm:
                    return new YarusKkm((SerialPort) conn, options, control);
                case AtolKkm:
                    return new AtolKkm((SerialPort) conn, options, control);
                case ComepayKkm:
                    return new ComepayKkm((SerialPort) conn, options);
                case IskraKkm: {
                    // Iskra additionally needs a data file, built as appHome/data/kkm/iskra.obj
                    // with the platform separator.
                    String dataPath = PathUtils.getAppHome() + File.separator + "data" + File.separator + "kkm" + File.separator + "iskra.obj";
                    return new IskraKkm((SerialPort) conn, dataPath, options);
                }
                case TfaKkm:
                    return new TfaKkm((SerialPort) conn, options);
                case TreasurerKkm:
                    return new TreasurerKkm((SerialPort) conn, options, control);
                case PayonlineKkm:
                    return new PayonlineKkm((SerialPort) conn, options, control);
                case HelpMicroKkm:
                    return new HelpMicroKkm((SerialPort) conn, options);
                case LeokasKkm:
                    return new LeoKkm((SerialPort) conn, options);
                case RpSystemKkm:
                    return new RpSystemKkm((SerialPort) conn, options);
            }
        } else {
            // A fresh options object is created each time. Only scroll is carried over; a null
            // options argument leaves PosPrinterOptions at its own defaults, and a null scroll
            // becomes 0. For example, a scroll of 5 gives a PosPrinter scroll of 5.
            PosPrinterOptions ppo = new PosPrinterOptions();
            if (options != null) {
                ppo.setScroll(options.getScroll() == null ? 0 : options.getScroll());
            }
            return createPosPrinterInstance(type, conn, ppo);
        }

        // Reached only in fiscal mode when the type has no case in the switch, for example
        // GenericPosPrinter.
        return null;
    }

    /**
     * Only the exact string "kkm" selects KkmIppPrintable. Any other value, including null (which
     * "kkm".equals(null) treats as false), falls back to DefaultIppPrintable. The name, listener
     * flag and options are passed to IppPrinter unchanged.
     */
    public static Printer createIppPrinter(String name, boolean addListener, IppPrinterOptions options, String renderType) {
        DefaultIppPrintable defaultIppPrintable = null;
        IppPrintable printable = null;

        if ("kkm".equals(renderType)) {
            KkmIppPrintable kkmIppPrintable = new KkmIppPrintable();
            printable = kkmIppPrintable;
        } else {
            defaultIppPrintable = new DefaultIppPrintable();
            printable = defaultIppPrintable;
        }

        return new IppPrinter(name, addListener, options, printable);
    }

    /**
     * Needs no port or options; a new stub is returned on every call.
     */
    public static Printer createStub() {
        return new PosPrinterStub2();
    }
}
