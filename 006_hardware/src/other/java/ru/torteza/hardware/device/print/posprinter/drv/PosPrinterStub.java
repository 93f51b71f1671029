/*
 * Implements a POS printer that writes no device output. It renders operations, group operations,
 * money collections and custom data through RenderManager and writes the resulting strings to the
 * "print" log. Open state is only a flag toggled by open and close. Status is a fresh default
 * object on each call, check numbers come from a Random, and the device identity is filled with
 * fixed values by init.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.PrinterDeviceApi;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.ThreadUtil;

public class PosPrinterStub extends PosPrinter {

    /**
     * Source of the numbers returned by nextCheckNumber.
     */
    private final Random rnd;
    private final Logger log;
    /**
     * Vendor, model and firmware are set only by init; getInfo returns this same object, so before
     * init those fields hold whatever DeviceInfo starts with.
     */
    private final DeviceInfo info = new DeviceInfo(DeviceType.PosPrinterStub);
    /**
     * Only recorded and reported by isOpen; no other method checks it.
     */
    private boolean open;

    public PosPrinterStub(PrinterDeviceApi api, PosPrinterOptions options) {
        super(api, options);
        rnd = new Random();
        log = Logger.getLogger("print");
    }

    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        // Rendered as a GenericPosPrinter, while custom data below is rendered with the
        // PosPrinterStub type; a null result is logged as "no image".
        String[] res = RenderManager.renderingOperation(DeviceType.GenericPosPrinter, operation, data);
        if (res != null) {
            for (String image : res) {
                log.info(image);
            }
        } else {
            log.info("no image");
        }
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        String[] image = RenderManager.renderingMoneyCollection(DeviceType.GenericPosPrinter, moneyCollection, renderData);
        // A null or empty result logs nothing, not even the receipt count.
        if (image != null && image.length > 0) {
            log.info("Всего чеков " + image.length);
            for (int i = 0; i < image.length; i++) {
                // Pauses three seconds before every receipt except the first, so three receipts
                // block about six seconds; blank or null entries are skipped but still wait.
                if (i != 0) {//не первая итерация делаем паузу 3 сек
                    ThreadUtil.sleep(3000);
                }
                String str = image[i];
                if (str != null && !str.trim().isEmpty()) {
                    log.info(str);
                }
            }
        }
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // A new default status on each call; no flags are set here.
        return new PrinterStatus();
    }

    @Override
    public short nextCheckNumber() {
        // nextInt(16000) yields 0 to 15999, which fits in a short, so the cast never wraps to a
        // negative value.
        return (short) rnd.nextInt(16000);
    }

    @Override
    public void open() throws IOException {
        open = true;
    }

    @Override
    public void init() throws IOException {
        log.info("PosPrinterStub is init");
        // Fixed identity values, written into info and then logged.
        info.setVendor("TorteZa");
        info.setModel("PosPrinterStub");
        info.setFirmware("");
        log.info("Hardware info:");
        log.info("    Vendor: " + info.getVendor());
        log.info("    Model: " + info.getModel());
        log.info("    Firmware: " + info.getFirmware());
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData renderData) throws IOException {
        // A group operation goes through the single-operation print path.
        print(operation, renderData);
    }

    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {
        // Unlike money collections, every entry is logged with its index, including null ones,
        // which appear as "null".
        String[] res = RenderManager.renderingCustomData(DeviceType.PosPrinterStub, customData, renderData);
        if (res != null && res.length > 0) {
            boolean first = true;
            log.info("Всего чеков");
            for (int i = 0; i < res.length; i++) {
                if (i != 0) {//не первая итерация делаем паузу 3 сек
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                log.info("data " + i + ": " + str);
            }

        }
    }

    @Override
    public PrinterType getType() {
        return PrinterType.PosPrinter;
    }

}
