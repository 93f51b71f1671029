/*
 * Adapts a KkmDriver fiscal device to the BasePrinterApi printing interface. A print job runs in
 * order: setConfig locks the device keyboard, setModel prints text line by line, setMode feeds
 * paper, and reset or cut cuts the paper and unlocks the keyboard. Formatting tags in the text are
 * replaced from tagValues, so every style tag is dropped and only Br turns into a newline.
 * getStatus turns the device status flags into a PrinterStatus. Several interface methods do
 * nothing or return fixed values.
 */
package ru.torteza.hardware.device.print.kkm.yarus;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.KkmDriver;
import ru.torteza.hardware.proto.shtihm.OperationResult2;
import ru.torteza.hardware.proto.shtihm.ShtrihInfo;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

/**
 * Класс Штрих-М для печати чеков
 */
public final class CheckPrinter extends BasePrinterApi {

    private KkmDriver api;
    private Logger logger;
    private Map<Tags, String> tagValues;
    private ShtrihInfo deviceInfo;

    //<editor-fold defaultstate="collapsed" desc="Конструкторы">
    public CheckPrinter(SerialPort port) {
        this(new KkmDriver(port));
    }

    /**
     * A null driver is rejected here, so getApi never returns null afterwards.
     */
    public CheckPrinter(KkmDriver api) {
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в Api");
        }
        this.api = api;
        logger = Logger.getLogger("print");
        logger.setAdditivity(false);

        // Every style tag maps to an empty string because this device prints plain text; only line
        // breaks survive.
        tagValues = new EnumMap<>(Tags.class);
        tagValues.put(Tags.BoldBegin, "");
        tagValues.put(Tags.BoldEnd, "");
        tagValues.put(Tags.UnderLineBegin, "");
        tagValues.put(Tags.UnderLineEnd, "");
        tagValues.put(Tags.AlignCenter, "");
        tagValues.put(Tags.AlignLeft, "");
        tagValues.put(Tags.AlignRight, "");
        tagValues.put(Tags.SmallBegin, "");
        tagValues.put(Tags.SmallEnd, "");
        tagValues.put(Tags.Br, "\n");
    }
    //</editor-fold>

    /**
     * Захватывает чек.
     * @throws java.io.IOException
     */
    @Override
    public void setConfig(PrintOptions options) throws IOException {
        // The lock result is only logged, and printing goes on even if the device refused.
        logger.info("Захватить чек: " + (getApi().setKeyboardLock(true)));
    }

    @Override
    public String getName() {
        return "n/a";
    }

    @Override
    public void setModel(String text) throws IOException {
        // Null or empty text prints nothing and skips the device query.
        if ((text != null) && (!text.isEmpty())) {
            // Device info is requested once and cached; a failed request is retried on the next
            // call with text.
            if (deviceInfo == null) {
                OperationResult2<ShtrihInfo> infoResult = getApi().getDeviceInfo();
                if (infoResult.isSuccess()) {
                    deviceInfo = infoResult.getData();
                }
            }
            //обработка тэгов
            for (Tags tag : Tags.values()) {
                String tagData = tagValues.get(tag);
                if (tagData == null) {
                    tagData = "";
                }
                text = text.replace(tag.getString(), tagData);
            }
            //печать строками не длиннее 40 символов
            Pattern p = Pattern.compile(".{1,40}");
            Matcher m = p.matcher(text);
            String line;
            int result;
            while (m.find()) {
                line = m.group(0);
                //если строка короткая - убрать пробелы по краям
                if ((line.length() < 40)) {
                    line = line.trim();
                }
                // A failing result code is logged and does not stop the remaining lines.
                result = getApi().printLine(line, false);
                logger.info("Печатю строку: " + line + ", res=" + result);
            }
        }
    }

    @Override
    public void setDensity(int steps) throws IOException {
        //do nothing;
    }
    
    @Override
    public void setMode(int scroll) throws IOException {
        logger.info("Прокручиваю на " + scroll);
        // A zero or negative value is logged but sends no feed command.
        if (scroll > 0) {
            logger.info("Результат: " + getApi().feedLines(scroll));
        }
    }

    @Override
    public void reset() throws IOException {
        // The pause after the cut lets the device finish before the keyboard unlock is sent; an
        // interrupt ends the wait early and the interrupt flag is restored.
        getApi().cutPaper(false);
        try {
            Thread.sleep(700);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        logger.info("Выдача чека завершилась с результатом: " + (getApi().setKeyboardLock(false)));
    }

    @Override
    public void cut() throws IOException {
        // Same sequence as reset: cut, pause, then release the keyboard locked by setConfig.
        getApi().cutPaper(false);
        try {
            Thread.sleep(700);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        logger.info("Выдача чека завершилась с результатом: " + (getApi().setKeyboardLock(false)));
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        OperationResult2<Status> or = getApi().getStatus();
        PrinterStatus ps = new PrinterStatus();
        if (or.isSuccess()) {
            Status status = or.getData();
            //статус бумаги
            ps.setPaperNearEnd((status.getFlags() & 2) == 0);
            ps.setPaperEnd((status.getFlags() & 0x80) == 0);
            //статус соединения "онлайн"
            ps.setOnline((status.getFlags() & 0x200) > 0);
        } else {
            // On a failed request the logged value is always false, and only the error flag is set
            // on the returned status.
            logger.error("Получена ошибка при запросе статуса: " + or.isSuccess());
            ps.setError(true);
        }
        return ps;
    }

    @Override
    public void feed() throws IOException {
        //do nothing
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getPort() {
        return getApi().getPort();
    }
    
    @Override
    public String getFirmware() {
        return "Штрих-М";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    private KkmDriver getApi() {
        return api;
    }
    
}
