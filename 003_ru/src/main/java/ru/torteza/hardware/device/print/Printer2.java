/*
 * The printer contract that every kind of printer implements. The four print methods each take
 * render data along with an operation, group operation, money collection or custom data. The
 * print, connect, disconnect and getRenderer calls declare IOException. getStatusCode, isOnline,
 * cancel, getPrinterType and getDeviceInfo declare no checked exception.
 */
package ru.torteza.hardware.device.print;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * A receipt printer of the kiosk: POS printers, fiscal registers and IPP printers alike.
 */
public interface Printer2 {

    PrinterType getPrinterType();

    void printOperation(Operation operation, RenderData data) throws IOException;

    void printCustom(CustomData customData, RenderData renderData) throws IOException;

    void printGroup(GroupOperation operation, RenderData data) throws IOException;

    void printMoney(MoneyCollection moneyCollection, RenderData renderData) throws IOException;

    /**
     * Returns a PrinterStatus and, unlike the status code getter below, may throw IOException.
     */
    PrinterStatus getRenderer() throws IOException;

    short getStatusCode();

    DeviceInfo getDeviceInfo();

    void connect() throws IOException;

    void cancel();

    boolean isOnline();

    void disconnect() throws IOException;
}
