package ru.torteza.hardware.device.print;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfoProvider;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * A printer of receipts: POS printer, fiscal register or system (IPP) printer.
 */
public interface Printer2 extends DeviceInfoProvider {

    void printOperation(Operation operation, RenderData data) throws IOException;

    void printCustom(CustomData customData, RenderData renderData) throws IOException;

    void printGroup(GroupOperation operation, RenderData data) throws IOException;

    void printMoney(MoneyCollection moneyCollection, RenderData renderData) throws IOException;

    PrinterStatus getRenderer() throws IOException;

    short getStatusCode();

    void connect() throws IOException;

    void cancel();

    boolean isOnline();

    void disconnect() throws IOException;

    PrinterType getPrinterType();
}
