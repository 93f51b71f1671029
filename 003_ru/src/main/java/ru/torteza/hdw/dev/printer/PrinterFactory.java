/*
 * Turns a PrtConfiguration into a JobWorker. The printer class string selects the IPP, POS or KKM
 * path, and the POS path then branches on the port type. POS and KKM creation finds a hardware
 * factory by type name through HardwareLookup, builds the driver or API, and wraps it with a
 * DeviceId in a PrintQueueThread. Throwables inside those steps come back as CreatingException. A
 * no-op stub printer and a POS descriptor lookup are also built here.
 */
package ru.torteza.hdw.dev.printer;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.hdw.dev.printer.job.JobWorker;
import ru.torteza.hdw.dev.printer.job.PrintQueueThread;
import ru.torteza.hdw.dev.printer.ipp.IppConfiguration;
import ru.torteza.hdw.dev.printer.ipp.IppOptions;
import ru.torteza.hdw.dev.printer.ipp.IppPrinterDevice;
import ru.torteza.hdw.dev.printer.kkm.KkmConfiguration;
import ru.torteza.hdw.dev.printer.kkm.KkmDriver;
import ru.torteza.hdw.dev.printer.kkm.KkmFactory;
import ru.torteza.hdw.dev.printer.kkm.KkmOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrinter;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrtConfiguration;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Фабрика принтеров
 */
public final class PrinterFactory extends DeviceParams {

    /**
     * These strings must equal the class names that PrtConfiguration assigns. The fields are not
     * final, so reassigning one would change how createPrinter dispatches.
     */
    private static String ippType = "ipp";
    private static String posType = "pos";
    private static String kkmType = "kkm";

    private PrinterFactory() {
    }

    /**
     * Calling equals on the constant means a null prtClass falls through to the "Unknown printer
     * type" exception rather than causing a NullPointerException. Only the sub-configuration that
     * matches the class is read; the other two are null in a PrtConfiguration.
     */
    private static JobWorker createPrinter(PrtConfiguration conf, Logger log) throws CreatingException {
        JobWorker result;
        String prtClass = conf.getPrtClass();
        if (ippType.equals(prtClass)) {
            IppConfiguration ippConf = conf.getIppPrtConfiguration();
            result = createIppPrinter(ippConf.name(), ippConf.options(), log);
        } else if (posType.equals(prtClass)) {
            PosPrtConfiguration posConf = conf.getPosPrtConfiguration();
            result = createPortPrinter(posConf.getType(), posConf.getPort(), posConf.getOptions(), log);
        } else if (kkmType.equals(prtClass)) {
            KkmConfiguration kkmConf = conf.getKkmPrtConfiguration();
            result = createKkmSerialPrinter(kkmConf.getType(), kkmConf.getPort(), kkmConf.getOptions(), log);
        } else
            throw new CreatingException("Unknown printer type: " + conf.getPrtClass());
        return result;
    }

    /**
     * port.getType() is called before any try block, so a null port causes a NullPointerException
     * that is not wrapped. Every port type other than serial and USB takes the parallel branch
     * with its cast.
     */
    private static JobWorker createPortPrinter(String type, Port port, PosPrintOptions opt, Logger log)
            throws CreatingException {
        if (port.getType() == PortType.SerialPort) {
            return createPosSerialPrinter(type, (SerialPort) port, opt, log);
        } else if (port.getType() == PortType.UsbPort) {
            return createPosUsbPrinter(type, (UsbPort) port, opt, log);
        } else {
            return createPosParallelPrinter(type, (ParallelPort) port, opt, log);
        }
    }

    // Принтер-заглушка, который ничего не печатает
    private static JobWorker createStubPrinter(Logger log) throws CreatingException {
        // Builds a POS printer that has fixed options and the name "failure-stub", on top of
        // StubPosApi, and reports device type 0. Any Throwable raised during construction is
        // rethrown as CreatingException.
        try {
            PosPrintOptions opt = new PosPrintOptions(1, 80, 0, 0, 0, 0, false, "866", false);

            PosPrinter posPrinter = new PosPrinter("failure-stub", new StubPosApi(), opt, log);
            return new PrintQueueThread(posPrinter, new DeviceId((short) 0, "failure-stub"), log);
        } catch (Throwable th) {
            throw new CreatingException(th);
        }
    }

    private static JobWorker createKkmSerialPrinter(String type, SerialPort port, KkmOptions opt, Logger log)
            throws CreatingException {
        requireAll(type, port, log);
        // This check runs before the try block, so the NullPointerException reaches the caller
        // directly rather than wrapped in CreatingException.
        if (opt == null) throw new NullPointerException("KkmPrtOptions is null");
        try {
            KkmFactory factory = HardwareLookup.lookupKkm(type);
            // This CreatingException is thrown inside the try, so the catch below wraps it again
            // as the cause of a new CreatingException.
            if (factory == null) throw new CreatingException("Factory for '" + type + "' is not found");
            // The device type code is 0 in printer mode and 2 otherwise. POS printers built here
            // also use 0.
            short code = opt.isPrinterMode() ? (short) 0 : (short) 2;
            DeviceId deviceId = new DeviceId(code, type);
            KkmDriver driver = factory.create(port, opt, log);
            return new PrintQueueThread(driver, deviceId, log);
        } catch (Throwable th) {
            throw new CreatingException(th);
        }
    }

    /**
     * The serial, USB and parallel creators differ only in the port class. Each one finds the
     * factory, creates the API, checks that it is available, then wraps a PosPrinter in a
     * PrintQueueThread with device type 0.
     */
    private static JobWorker createPosSerialPrinter(String type, SerialPort port, PosPrintOptions opt, Logger log)
            throws CreatingException {
        try {
            PosPrinterFactory factory = findPosFactory(type);
            PosPrinterApi api = factory.createApi(port, opt, log);
            // A null API means the factory cannot drive this kind of port; stopping here keeps
            // PosPrinter from being built around null.
            checkApiAvailable(api);
            PosPrinter printer = new PosPrinter(type, api, opt, log);
            return new PrintQueueThread(printer, new DeviceId((short) 0, type), log);
        } catch (Throwable th) {
            throw new CreatingException(th);
        }
    }

    private static JobWorker createPosUsbPrinter(String type, UsbPort port, PosPrintOptions opt, Logger log)
            throws CreatingException {
        try {
            PosPrinterFactory factory = findPosFactory(type);
            PosPrinterApi api = factory.createApi(port, opt, log);
            checkApiAvailable(api);
            PosPrinter printer = new PosPrinter(type, api, opt, log);
            return new PrintQueueThread(printer, new DeviceId((short) 0, type), log);
        } catch (Throwable th) {
            throw new CreatingException(th);
        }
    }

    private static JobWorker createPosParallelPrinter(String type, ParallelPort port, PosPrintOptions opt, Logger log)
            throws CreatingException {
        try {
            PosPrinterFactory factory = findPosFactory(type);
            PosPrinterApi api = factory.createApi(port, opt, log);
            checkApiAvailable(api);
            PosPrinter printer = new PosPrinter(type, api, opt, log);
            return new PrintQueueThread(printer, new DeviceId((short) 0, type), log);
        } catch (Throwable th) {
            throw new CreatingException(th);
        }
    }

    /**
     * Builds the IPP device from the name and log alone. No factory lookup happens, so this path
     * has no "not found" failure.
     */
    private static JobWorker createIppPrinter(String name, IppOptions opt, Logger log) {
        return new IppPrinterDevice(name, log);
    }

    /**
     * Returns null when no factory is registered for the type; findPosFactory throws
     * CreatingException in that case.
     */
    public static PosPrinterDescriptor getPosDescriptor(String type) {
        PosPrinterFactory factory = HardwareLookup.lookupPos(type);
        return factory == null ? null : factory.getDescriptor();
    }

    private static PosPrinterFactory findPosFactory(String type) throws CreatingException {
        PosPrinterFactory factory = HardwareLookup.lookupPos(type);
        if (factory == null) throw new CreatingException("Factory for '" + type + "' is not found");
        return factory;
    }

    private static void checkApiAvailable(PosPrinterApi api) throws CreatingException {
        if (api == null) throw new CreatingException("Pos printer api not available for this port type");
    }
}
