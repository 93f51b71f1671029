/*
 * Base for cash-register drivers that wraps a POS printer built by PrinterFactory and passes error
 * and report events on to registered listeners. The constructor creates the printer once, and both
 * print overloads forward straight to it. Listeners added through addListener receive every later
 * notifyError or notifyReport call. Concrete subclasses supply the fiscal operations declared by
 * KkmDriver.
 */
package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.pos.PosPrinterDevice;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;

public abstract class AbstractKkmDevice implements KkmDriver {

    private final PosPrinterDevice printer;
    /**
     * HashSet, so adding an equal listener twice keeps only one entry.
     */
    private final Set<KkmListener> listeners = new HashSet<KkmListener>();

    public AbstractKkmDevice(DeviceType type, SerialPort com, KkmOptions options) {
        PrintOptions ppo = new PrintOptions();
        // With null options the printer gets a default PrintOptions, and a null scroll becomes 0.
        if (options != null) {
            ppo.setScroll(options.getScroll() == null ? 0 : options.getScroll());
        }
        // The cast fails with ClassCastException if the factory returns a printer that is not a
        // PosPrinterDevice.
        printer = (PosPrinterDevice) PrinterFactory.createPrinter(type, com, ppo);
    }

    public final void print(Operation operation, RenderData renderData) throws IOException {
        printer.printOperation(operation, renderData);
    }

    public final void print(GroupOperation operation, RenderData renderData) throws IOException {
        printer.printGroup(operation, renderData);
    }

    public final boolean isConnected() {
        // printer is final and set only in the constructor, so this reflects whether the factory
        // returned a non-null printer.
        return printer != null;
    }

    @Override
    public final void addListener(KkmListener kkmListener) {
        listeners.add(kkmListener);
    }

    public final void notifyError(Operation operation, String procedure, String message) {
        // Listeners are called in HashSet iteration order, and an exception from one stops
        // delivery to the rest.
        for (KkmListener listener : listeners) {
            listener.onError(operation, procedure, message);
        }
    }

    public final void notifyReport(ZReportInfo zri) {
        for (KkmListener listener : listeners) {
            listener.onReport(zri);
        }
    }
}
