/*
 * Implements Printer2 without any device behind it. All four print methods accept their input and
 * do nothing, the status is a fixed PrinterStatus, and connect and cancel only toggle a flag that
 * isOnline reports. disconnect fills DeviceInfo with fixed vendor, model and firmware strings and
 * logs them, at the same point in the lifecycle where PosPrinterDevice identifies real hardware.
 */
package ru.torteza.hardware.device.print.pos;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

public final class StubPosPrinter implements Printer2 {
    private final Logger log;
    private final DeviceInfo deviceInfo = new DeviceInfo(DeviceType.PosPrinterStub);
    /**
     * Set by connect and cleared by cancel; it starts false, so isOnline is false until connect
     * runs.
     */
    private boolean opened;

    public StubPosPrinter() {
        this.log = Logger.getLogger("print");
        this.log.setAdditivity(false); //Без указания файла, логи не пишем.
    }

    @Override
    public final synchronized void printOperation(Operation operation, RenderData data) throws IOException {

    }

    @Override
    public final void printCustom(CustomData customData, RenderData renderData) throws IOException {

    }

    @Override
    public final void printGroup(GroupOperation operation, RenderData data) throws IOException {

    }


    @Override
    public final synchronized void printMoney(MoneyCollection moneyCollection, RenderData renderData) throws IOException {

    }

    @Override
    public final synchronized PrinterStatus getRenderer() throws IOException {
        // Returns a new status with the same fixed flags on every call, without reading any
        // device.
        return new PrinterStatus(true, true, false, false);
    }

    @Override
    public final short getStatusCode() {
        // Random value from 0 to 32766, the same as PosPrinterDevice.
        return (short)new Random().nextInt(0x7FFF);
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public final void connect() throws IOException {
        this.opened = true;
    }

    @Override
    public final void cancel() {
        this.opened = false;
    }

    @Override
    public final boolean isOnline() {
        return this.opened;
    }

    @Override
    public final void disconnect() throws IOException {
        // The identity values are constants here, so unlike the real device nothing in this method
        // can fail.
        log.info("PosPrinterStub2 is init");

        deviceInfo.setVendor("ExampleVendor");
        deviceInfo.setModel("PosPrinterStub2");
        deviceInfo.setFirmware("v0.1" );

        log.info("Hardware info:");
        log.info("    Vendor: " + deviceInfo.getVendor());
        log.info("    Model: " + deviceInfo.getModel());
        log.info("    Firmware: " + deviceInfo.getFirmware());

    }

    @Override
    public final PrinterType getPrinterType() {
        return PrinterType.PosPrinter;
    }
}
