/*
 * Drives a POS receipt printer through a PrinterDevice wrapper. Each print call sets the
 * configured width on the RenderData, has RenderManager turn the input into an array of receipt
 * texts, and sends each non-blank text to printText. printText pushes the options to the device,
 * prints the parsed template blocks, scrolls, optionally waits, cuts and dispenses. disconnect
 * reads the device identity, resets the printer, records the settings in DeviceInfo and may upload
 * a logo. connect, cancel and isOnline map onto the wrapper's open, close and port state.
 */
package ru.torteza.hardware.device.print.pos;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.connection.PrinterDevice;
import ru.torteza.hardware.device.print.pos.block.PrintBlock;
import ru.torteza.hardware.device.print.pos.block.TemplateParser;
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

public class PosPrinterDevice implements Printer2 {
    private PrinterDevice api;
    private Logger log;
    private DeviceInfo deviceInfo;
    private PrintOptions options;

    /**
     * A null wrapper is rejected and null options are replaced by defaults; when the wrapper has
     * no port, the port name falls back to a fixed service label.
     */
    public PosPrinterDevice(PrinterDevice api, PrintOptions options) {
        if(api == null)
            throw new IllegalArgumentException("Нуждаюсь в PosPrinterApi");

        if(options == null)
            this.options = new PrintOptions();
        else this.options = options;

        this.api = api;
        this.deviceInfo = new DeviceInfo(api.getType());
        Port connection = api.getApi().getPort();
        deviceInfo.setPort(connection != null ? connection.getName() : "PTR XFS Service");

        this.log = Logger.getLogger("print");
        this.log.setAdditivity(false); //Без указания файла, логи не пишем.
        this.log.info("Options: " + options);
    }

    @Override
    public synchronized void printOperation(Operation operation, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        String[] res = RenderManager.renderingOperation(api.getType(), operation, data);
        if(res != null && res.length > 0) {
            log.info("Всего чеков");
            for (int i = 0; i < res.length; i++) {
                if(i != 0){
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if(str != null && !str.trim().isEmpty()) {
                    printText(str, i < res.length - 1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }


    }

    @Override
    public void printCustom(CustomData customData, RenderData renderData) throws IOException {
        renderData.setPrintWidth(options.getWidth());
        String[] res = RenderManager.renderingCustomData(api.getType(), customData, renderData);
        if(res != null && res.length > 0) {
            log.info("Всего чеков");
            for (int i = 0; i < res.length; i++) {
                if(i != 0){
                    ThreadUtil.sleep(3000);
                }
                String str = res[i];
                if(str != null && !str.trim().isEmpty()) {
                    printText(str, i < res.length - 1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        String[] res = RenderManager.renderingGroupOperation(api.getType(), operation, data);
        if(res != null && res.length > 0) {
            boolean first = true;
            for (String str : res) {
                if(str != null && !str.trim().isEmpty()){
                    if(!first) {
                        ThreadUtil.sleep(5000);
                    }
                    printText(str, CutType.FullCut);
                }
                if(first) {
                    first = false;
                }
            }
        }
    }

    public final PrinterDevice getApi() {
        return api;
    }


    @Override
    public synchronized void printMoney(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
        renderData.setPrintWidth(options.getWidth());
        String[] res = RenderManager.renderingMoneyCollection(api.getType(), moneyCollection, renderData);
        if(res != null && res.length > 0){
            log.info("Всего чеков " + res.length);
            for (int i = 0; i < res.length; i++) {
                if(i != 0) ThreadUtil.sleep(3000);
                String str = res[i];
                if(str != null && !str.trim().isEmpty()) {
                    this.printText(str, i < res.length - 1 ? CutType.PartialCut : CutType.FullCut);
                }
            }
        }
    }

    @Override
    public synchronized PrinterStatus getRenderer() throws IOException {
        return api.getApi().getStatus();
    }

    /**
     * Runs once per receipt and pushes the options to the device each time, so changes to the
     * shared PrintOptions take effect from the next receipt.
     */
    private void printText(String text, CutType cutType) throws IOException {
        log.info("Выставляю опции: левый отступ=" + options.getLeftMargin() + ", ширина печати=" + options.getWidth());
        api.getApi().setConfig(options);
        log.info("Отправляю на печать текст(Длина=" + text.length() + "): " + text);
        final List<PrintBlock> pbs = TemplateParser.parse(text);
        log.info("Blocks count: " + pbs.size());
        for (PrintBlock pb : pbs) {
            log.info("Print block: " + pb);
            pb.print(api.getApi());
        }
        log.info("Выполняю прокрутку: " + options.getScroll());

        api.getApi().setMode(options.getScroll());
        // Long texts get extra time before the cut: a 3000-character text waits 1500 ms, while
        // texts of 1000 characters or fewer do not wait.
        if(text.length() > 1000) {
            int sleep = (int) (text.length() * 0.5);
            log.info("Сплю мс: " + sleep);
            ThreadUtil.sleep(sleep); //Ждать для того, чтобы успел напечатать весь документа
        }

        log.info("Выполняю отрезку с типом: " + cutType);
        // A full cut is sent as reset() on the device API and a partial cut as cut(); any other
        // CutType skips the cut step.
        if(cutType == CutType.FullCut) {
            api.getApi().reset();
        } else if (cutType == CutType.PartialCut) {
            api.getApi().cut();
        }

        // The dispense step runs only when a dispense value is set, and that value is passed to
        // setDensity.
        if(options.getDispense() != null) {
            log.info("Произвожу выдачу чека на " + options.getDispense() + " шагов");
            api.getApi().setDensity(options.getDispense());
        }
        log.info("Завершил печать чека");
    }

    @Override
    public short getStatusCode() {
        // Returns a random value from 0 to 32766 on each call; the device is not queried.
        return (short)new Random().nextInt(0x7FFF);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void connect() throws IOException {
        api.open();
    }

    @Override
    public void cancel() {
        api.close();
    }

    @Override
    public boolean isOnline() {
        // Online means the wrapper's port is currently open.
        return api.getPort().isOpen();
    }

    @Override
    public void disconnect() throws IOException {
        log.info("-----------------------------------------------------------");
        // If the model id cannot be read, id stays 0, which also skips the logo upload below.
        int id = 0;
        try {
            id = api.getApi().getModelId();
            log.info("Device Id: "+id+" " + String.format("(0x%02x)", id));
        } catch(IOException ex){
            log.info("Device Id unknown: "+ex.getMessage());
        }

        deviceInfo.setVendor(api.getApi().getFirmware());
        deviceInfo.setModel(api.getApi().getModel());
        deviceInfo.setFirmware(api.getApi().getFirmware());
        log.info("Hardware info:");
        log.info("    Vendor: " + deviceInfo.getVendor());
        log.info("    Model: " + deviceInfo.getModel());
        log.info("    Firmware: " + deviceInfo.getFirmware());

        try {
            log.info("Try to reset printer");
            api.getApi().reset();
            log.info("Success!");
        } catch(IOException ex) {
            log.info("Error: "+ex.getMessage());
        }

        log.info("Device Type: "+api.getType());
        log.info("Print width: "+options.getWidth());
        log.info("Left margin: "+options.getLeftMargin());
        log.info("Paper scroll: "+options.getScroll());
        log.info("Span: "+options.getSpan());
        // The id is appended as a hex byte produced by ByteUtils.
        deviceInfo.setInfo("width:"+options.getWidth()+", margin:"+options.getLeftMargin()+", scroll:"+options.getScroll()+", span:"+options.getSpan()+", id:"+ ByteUtils.intToHexByte(id));  //Пишем настройки


        //Загрузка логотипа только для устройства с id 0x5D
        if(id == 0x5D) {
            log.info("Loading logo image, read image..");
            try {
                api.getApi().sendFile(PathUtils.getFilePath("/templates/logo/logo.png"));

                log.info("Success!");
            } catch (IOException ex) {
                log.error("Error on loading: " + ex.getMessage());
            }
        }

    }

    public final Port getConnection() {
        return api.getPort();
    }

    @Override
    public PrinterType getPrinterType() {
        return PrinterType.PosPrinter;
    }
}
