/*
 * Adapts the generic BasePrinterApi to this device by sending plain text lines through Api.
 * Formatting markup is stripped because every style tag maps to an empty string and only line
 * breaks remain. The remaining text is cut into pieces of at most 40 characters, and each piece is
 * printed and checked separately. Cuts, scrolling and status go to Api, and the printer-state byte
 * of the status reply is mapped to PrinterStatus flags. init, reset and dispense do nothing for
 * this device.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class RpSystemPrinter extends BasePrinterApi {

    private Api api;
    private Logger log;
    protected Map<Tags, String> tags;

    public RpSystemPrinter(SerialPort port) {
        this(new Api(port));
    }

    public RpSystemPrinter(Api api) {
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в Api");
        }
        this.api = api;
        this.log = Logger.getLogger("print");
        // Turning additivity off keeps events on the shared print logger, which Connection and Err
        // also use, from also going to the appenders of parent loggers.
        this.log.setAdditivity(false);

        // Every tag has a replacement, so print leaves no markup in the text. A tag absent from
        // the map would be replaced by an empty string as well.
        tags = new EnumMap<>(Tags.class);
        tags.put(Tags.BoldBegin, "");
        tags.put(Tags.BoldEnd, "");
        tags.put(Tags.UnderLineBegin, "");
        tags.put(Tags.UnderLineEnd, "");
        tags.put(Tags.AlignCenter, "");
        tags.put(Tags.AlignLeft, "");
        tags.put(Tags.AlignRight, "");
        tags.put(Tags.SmallBegin, "");
        tags.put(Tags.SmallEnd, "");
        tags.put(Tags.Br, "\n");
    }

    @Override
    public void init(PosPrinterOptions options) throws IOException {
    }

    @Override
    public void print(String text) throws IOException {
        print(text, 0);
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }

    /**
     * total is only checked to be non-negative, and print(String) passes 0.
     */
    public void print(String text, int total) throws IOException {
        if (total < 0) {
            throw new IllegalArgumentException("Total не должно быть отрицательным");
        }

        if (text == null || text.isEmpty()) {
            return;
        }

        for (Tags tag : Tags.values()) {
            String data = tags.get(tag);
            text = text.replace(tag.getString(), data == null ? "" : data);
        }

        // The dot does not match line terminators, so each line produced by Br is split on its
        // own, and an empty line yields no match and prints nothing. For example, a 95-character
        // line prints as pieces of 40, 40 and 15 characters.
        Pattern pt = Pattern.compile(".{1,40}");
        Matcher match = pt.matcher(text);
        int i = 0;
        while (match.find()) {
            String prn = match.group(0);
            // Only a piece shorter than 40 is trimmed. Full 40-character pieces keep their leading
            // and trailing spaces.
            if (prn.length() < 40) {
                prn = prn.trim();
            }
            int res = api.printString(prn, false);
            log.info("Печатаю строку: " + prn + ", res=" + res);
            // The first non-zero result throws, and the pieces after it are not sent.
            if (res != 0) {
                throw new IOException("Принтер не напечатал строку: " + prn + ", res=" + res);
            }
            i++;
            ThreadUtil.sleep(30);
        }
        log.info("Всего напечатано строк: " + i);
    }

    @Override
    public void scroll(int scroll) throws IOException {
        log.info("Прокручиваю на " + scroll);
        // Each step prints one line of ten spaces. Results from Api are not checked, and zero or
        // negative values do nothing.
        if (scroll > 0) {
            for (int j = 0; j < scroll; j++) {
                api.printString("          ", false);
            }
        }
    }

    @Override
    public void fullCut() throws IOException {
        // true asks Api for a full cut and false for a partial one. Both cut methods then wait 700
        // ms before returning.
        api.cut(true);
        ThreadUtil.sleep(700);
    }

    @Override
    public void partialCut() throws IOException {
        api.cut(false);
        ThreadUtil.sleep(700);
    }

    @Override
    public void reset() throws IOException {

    }

    @Override
    public void dispense(int steps) throws IOException {

    }


    @Override
    public PrinterStatus getStatus() throws IOException {
        Result<LongStatus> result = api.getLongStatus();
        PrinterStatus printerStatus = new PrinterStatus();

        if (result.isOk()) {
            // Bits are tested with Util.isSet on the printer-state byte of the nested short
            // status. Bit 4 or 5 set means error, bit 2 means paper near end and bit 1 means paper
            // out. Bit 0 clear means online.
            byte statusByte = result.getData().getShortStatus().getPrinterState();
            printerStatus.setError(Util.isSet(statusByte, 5) || Util.isSet(statusByte, 4) || Util.isSet(statusByte, 5));
            printerStatus.setPaperNearEnd(Util.isSet(statusByte, 2));
            printerStatus.setPaperEnd(Util.isSet(statusByte, 1));
            printerStatus.setOnline(!Util.isSet(statusByte, 0));
        } else {
            log.error("Получена ошибка при запросе статуса: " + result.isOk());
            // A failed status request only sets the error flag; the other flags keep their
            // PrinterStatus defaults.
            printerStatus.setError(true);
        }
        return printerStatus;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getConnection() {
        return api.getPort();
    }

    @Override
    public String getVendor() { return "РП-Система-1-ФА"; }

    @Override
    public String getModel() {
        return "n/a";
    }
}
