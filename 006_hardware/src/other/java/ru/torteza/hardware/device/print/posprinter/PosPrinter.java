/*
 * Adapts a device API to the Printer interface. Each rendering entry point sets the print width
 * from the options and asks RenderManager for an array of receipt texts. It then feeds every
 * non-blank text to print(String, CutType), which sets up the device, prints the parsed blocks,
 * scrolls, cuts and optionally dispenses. init() fills the DeviceInfo from the device, resets it
 * and loads a logo for one model ID. The rendering methods and getStatus() lock the instance so
 * their device traffic does not overlap, but print(String, CutType) takes no lock.
 */
package ru.torteza.hardware.device.print.posprinter;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.posprinter.api.PrinterDeviceApi;
import ru.torteza.hardware.device.print.posprinter.pblock.PrintBlock;
import ru.torteza.hardware.device.print.posprinter.pblock.TemplateParser;
import ru.torteza.hardware.device.print.queue.CutType;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class PosPrinter implements Printer {

    private PrinterDeviceApi api;
    private Logger log;
    private DeviceInfo info;
    private PosPrinterOptions options;

    /**
     * The device API is mandatory, while null options fall back to a default PosPrinterOptions
     * instance.
     */
    public PosPrinter(final PrinterDeviceApi api, final PosPrinterOptions options) {
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в PosPrinterApi");
        }
        if (options == null) {
            this.options = new PosPrinterOptions();
        } else {
            this.options = options;
        }
        this.api = api;
        this.info = new DeviceInfo(api.getDeviceType());
        final Port connection = api.getEquipmentApi().getConnection();
        // With no connection object, the device info gets a fixed service label as its port name
        // instead of a port name.
        info.setPort(connection != null ? connection.getName() : "PTR XFS Service");
        log = Logger.getLogger("print");
        // Turning off additivity keeps "print" logger messages out of parent appenders, so printer
        // traffic goes only to this logger's own appenders.
        log.setAdditivity(false);
        log.info("Options: " + options);
    }

    /**
     * Every array entry after index 0 is preceded by a 3000 ms pause, even when the previous entry
     * was blank and skipped. All entries but the last get a partial cut and the last gets the full
     * cut. With three receipts the cuts are partial, partial, full. If the last entry is blank, no
     * full cut is sent for the batch.
     */
    @Override
    public synchronized void print(Operation operation, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingOperation(api.getDeviceType(), operation, data);
        if (res!=null && res.length > 0) {
            boolean first = true;
            log.info("Всего чеков");
            for (int i=0; i<res.length; i++) {
                if(i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str!=null && !str.trim().isEmpty()) {
                    print(str, i < res.length-1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    /**
     * Same batching as the Operation variant: 3000 ms between positions, partial cuts inside the
     * batch and a full cut on the last entry.
     */
    @Override
    public synchronized void print(CustomData customData, RenderData renderData) throws IOException {
        renderData.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingCustomData(api.getDeviceType(), customData, renderData);
        if (res!=null && res.length > 0) {
            boolean first = true;
            log.info("Всего чеков");
            for (int i=0; i<res.length; i++) {
                if(i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str!=null && !str.trim().isEmpty()) {
                    print(str, i < res.length-1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    /**
     * Unlike the other batch methods, every non-blank group receipt ends with a full cut and waits
     * 5000 ms. The wait happens only before non-blank entries.
     */
    @Override
    public synchronized void printGroup(GroupOperation operation, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingGroupOperation(api.getDeviceType(), operation, data);
        if (res != null && res.length > 0) {
            boolean first = true;
            for (String str : res) {
                if (str != null && !str.trim().isEmpty()) {
                    // The flag is cleared after array position 0 whether or not that entry
                    // printed. So with res = {"", "A"}, "A" still waits 5000 ms first.
                    if (!first) {
                        ThreadUtil.sleep(5000);
                    }
                    print(str, CutType.FullCut);
                }

                if (first) {
                    first = false;
                }
            }
        }
    }

    public PrinterDeviceApi getApi() {
        return api;
    }

    /**
     * Same cut and 3000 ms pause pattern as print(Operation, RenderData), but it also logs the
     * number of rendered receipts.
     */
    @Override
    public synchronized void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        renderData.setPrintWidth(options.getWidth());
        String res[] = RenderManager.renderingMoneyCollection(api.getDeviceType(), moneyCollection, renderData);
        if (res!= null && res.length > 0) {
            log.info("Всего чеков " + res.length);
            for (int i=0; i<res.length; i++) {
                if(i != 0) {
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if (str!=null && !str.trim().isEmpty()) {
                    print(str, i < res.length-1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    @Override
    public synchronized PrinterStatus getStatus() throws IOException {
        return api.getEquipmentApi().getStatus();
    }

    /**
     * Re-applies the options with init() before every receipt, then parses the template text into
     * print blocks and prints each one on the equipment API. Scroll, cut and dispense follow in
     * that order. An IOException from any step skips the remaining steps.
     */
    public void print(String text, CutType cutType) throws IOException {
        log.info("Выставляю опции: левый отступ=" + options.getLeftMargin() + ", ширина печати=" + options.getWidth());
        api.getEquipmentApi().init(options);
        log.info("Отправляю на печать текст(Длина=" + text.length() + "): " + text);
        List<PrintBlock> pbs = TemplateParser.parce(text);
        log.info("Blocks count: " + pbs.size());
        for (PrintBlock pb : pbs) {
            log.info("Print block: " + pb);
            pb.print(api.getEquipmentApi());
        }
        log.info("Выполняю прокрутку: " + options.getScroll());
        api.getEquipmentApi().scroll(options.getScroll());
        // Long texts delay the cut by half a millisecond per character. A 3000-character text
        // waits 1500 ms, while texts of 1000 characters or fewer do not wait.
        if (text.length()>1000) {
            int sleep = (int) (text.length() * 0.5);
            log.info("Сплю мс: " + sleep);
            ThreadUtil.sleep(sleep);
        }
        log.info("Выполняю отрезку с типом: " + cutType);
        // Any cut type other than FullCut or PartialCut sends no cut.
        if (cutType == CutType.FullCut) {
            api.getEquipmentApi().fullCut();
        } else if (cutType == CutType.PartialCut) {
            api.getEquipmentApi().partialCut();
        }

        // A null dispense option means the receipt is not dispensed.
        if (options.getDispense() != null) {
            log.info("Произвожу выдачу чека на " + options.getDispense() + " шагов");
            api.getEquipmentApi().dispense(options.getDispense());
        }
        log.info("Завершил печать чека");
    }

    /**
     * Returns a random value from 0 to 32766 using a new Random on each call. Numbers are not
     * sequential and can repeat.
     */
    @Override
    public short nextCheckNumber() {
        Random rnd = new Random();
        return (short) rnd.nextInt(32767);
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }

    /**
     * Reports the transport port's state, not any state kept by this class.
     */
    @Override
    public boolean isOpen() {
        return api.getPort().isOpen();
    }

    /**
     * A failed model-ID read is only logged and leaves id at 0, so initialisation continues. A
     * failed reset is likewise logged and skipped. Vendor, model and firmware reads are not
     * wrapped, so only unchecked errors from them would stop init.
     */
    @Override
    public void init() throws IOException {
        log.info("-----------------------------------------------------------");
        int id = 0;
        try {
            id = api.getEquipmentApi().getModelId();
            log.info("Device Id: " + id + " " + String.format("(0x%02x)", id));
        }
        catch(IOException ex) {
            log.info("Device Id unknown: " + ex.getMessage());
        }
        info.setVendor(api.getEquipmentApi().getVendor());
        info.setModel(api.getEquipmentApi().getModel());
        info.setFirmware(api.getEquipmentApi().getFirmware());
        log.info("Hardware info:");
        log.info("    Vendor: " + info.getVendor());
        log.info("    Model: " + info.getModel());
        log.info("    Firmware: " + info.getFirmware());
        try {
            log.info("Try to reset printer");
            api.getEquipmentApi().reset();
            log.info("Success!");
        }
        catch(IOException ex) {
            log.info("Error: " + ex.getMessage());
        }
        log.info("Device Type: " + api.getDeviceType());
        log.info("Print width: " + options.getWidth());
        log.info("Left margin: " + options.getLeftMargin());
        log.info("Paper scroll: " + options.getScroll());
        log.info("Span: " + options.getSpan());
        // Packs the layout options and the model ID into a one-line summary stored in the device
        // info.
        info.setInfo("width:" + options.getWidth() + ", margin:" + options.getLeftMargin() + ", scroll:" + options.getScroll() + ", span:" + options.getSpan() + ", id:" + ByteUtils.intToHexByte(id));
        // The logo is loaded only for this model ID. A load failure is logged as an error and not
        // thrown.
        if (id == 0x5D) { //93
            log.info("Loading logo image, read image..");
            try {
                api.getEquipmentApi().loadImage(PathUtils.getFilePath("/templates/logo/logo.png"));
                log.info("Success!");
            }
            catch(IOException ex) {
                log.error("Error on loading: " + ex.getMessage());
            }
        }
    }

    public Port getPort() {
        return api.getPort();
    }

    @Override
    public PrinterType getType() {
        return PrinterType.PosPrinter;
    }
}
