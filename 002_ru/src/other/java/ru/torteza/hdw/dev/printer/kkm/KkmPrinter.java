/*
 * Base for KKM printers on a serial port. The printer-mode option switches the printer class, the
 * KKM module and the state query between plain-printer and KKM behaviour. The public entry points
 * log, strip markup and hand the work to abstract hooks. A CodeException from a hook goes to
 * processError. Printing an operation is retried up to TRY_COUNT times.
 */
package ru.torteza.hdw.dev.printer.kkm;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.CodeException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.printer.KkmModule;
import ru.torteza.hdw.dev.printer.Operation;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.Printer;
import ru.torteza.hdw.dev.printer.PrnUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;

public abstract class KkmPrinter implements Printer, KkmModule {

    /**
     * With 3, two failures are each followed by processError and the third becomes a
     * PrintException.
     */
    private static final int TRY_COUNT = 3;
    private SerialPort port;
    private KkmPrtOptions options;
    private DeviceId deviceId;
    private Logger log;

    public KkmPrinter(SerialPort port, KkmPrtOptions options, DeviceId deviceId, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (options == null) {
            throw new NullPointerException("KkmPrtOptions is null");
        }
        if (deviceId == null) {
            throw new NullPointerException("DeviceId is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.port = port;
        this.options = options;
        this.deviceId = deviceId;
        this.log = log;
    }

    @Override
    public short getPrinterClass() {
        // Class 0 in printer mode, 2 in KKM mode.
        return (short) (options.isPrinterMode() ? 0 : 2);
    }

    @Override
    public KkmModule getKkmModule() {
        // Null in printer mode, so no fiscal operations are offered.
        return options.isPrinterMode() ? null : this;
    }

    @Override
    public final DeviceState requestState()
        throws PrintException, IOException {
        // Final: subclasses supply only the two mode-specific queries.
        return options.isPrinterMode() ? requestPrnState() : requestKkmState();
    }

    protected DeviceInfo createDeviceInfo() {
        DeviceInfo di = new DeviceInfo(getPrinterClass(), deviceId.getType());
        di.setPort(port.asStr());
        return di;
    }

    @Override
    public final DeviceInfo init()
        throws IOException {
        // A CodeException first goes to processError with its code, then surfaces as an
        // IOException.
        try {
            log.info("Work mode: " + (options.isPrinterMode() ? "PRINTER" : "KKM"));
            return _init();
        } catch (CodeException ex) {
            processError(ex.getError());
            log.error("Error on init", ex);
            throw new IOException(ex);
        }
    }

    @Override
    public final void print(String text)
        throws PrintException, IOException {
        log.info("Print text: " + text);
        if (text == null || text.isEmpty()) {
            return;
        }
        _print(removeTags(text));
    }

    protected String removeTags(String text) {
        // Line breaks are converted before the tag loop so they survive even if "<br>" is a
        // supported tag; e.g. "a<br>b<br/>c" becomes "a\nb\nc".
        String s = text.replace("<br>", "\n").replace("<br/>", "\n");
        for (String tag : PrnUtils.getSupportedTags()) {
            s = s.replace(tag, "");
        }
        return s;
    }

    @Override
    public void print(Operation operation)
        throws PrintException, IOException {
        // Only the message is cleaned; every other field is copied into the new Operation.
        Operation cleaned = new Operation(operation.getItems(), operation.getCommission(), removeTags(operation.getMessage()),
                                          operation.getCashSum(), operation.getCashlessSum());
        // Only CodeException is retried; an IOException from printTry leaves at once.
        for (int i = 0; i < TRY_COUNT; i++) {
            try {
                printTry(cleaned);
                return;
            } catch (CodeException ex) {
                if (i < TRY_COUNT - 1) {
                    log.info("Try to process error");
                    processError(ex.getError());
                } else {
                    throw new PrintException(ex);
                }
            }
        }
    }

    protected abstract void _print(String text)
        throws PrintException, IOException;

    protected abstract void printTry(Operation operation)
        throws CodeException, IOException;

    protected abstract void processError(int error)
        throws IOException;

    protected abstract PosPrinterState requestPrnState()
        throws PrintException, IOException;

    protected abstract KkmPrinterState requestKkmState()
        throws PrintException, IOException;

    protected abstract DeviceInfo _init()
        throws IOException, CodeException;

    /**
     * Defaults to false; subclasses may override.
     */
    protected boolean isPrintZreportWhileBufferIsFull() {
        return false;
    }

    /**
     * Defaults to false; subclasses may override.
     */
    protected boolean isPrintZreportWhileBufferIsNotSupported() {
        return false;
    }

}
