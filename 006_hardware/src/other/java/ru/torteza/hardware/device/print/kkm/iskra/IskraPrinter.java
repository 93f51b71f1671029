/*
 * Adapts the register's text-document mode to the generic printer API: init opens a text document,
 * print sends the text line by line through IskraApi, and either cut closes the document.
 * Formatting tags are stripped, so the device receives only plain lines. Status is kept from the
 * last IskraApi status callback and mapped to PrinterStatus on demand.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

import java.io.IOException;
import java.util.Arrays;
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

public class IskraPrinter extends BasePrinterApi {

    private IskraApi api;
    private Logger log;
    protected Map<Tags, String> tags;
    /**
     * Raw status bytes from the last onStatus callback; null until a callback arrives.
     */
    private byte[] printerStatus;

    public IskraPrinter(SerialPort port, String password) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в порте");
        }
        api = new IskraApi(port, password);
        api.addListener(new LocalApiListener());
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        tags = new EnumMap<Tags, String>(Tags.class);

        // Styling tags map to empty strings and Br to a newline, so styling is removed and only
        // line breaks survive.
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
        api.openTextDocument();
    }

    @Override
    public void print(String text) throws IOException {
        log.info("Печатаю текст");
        if (text != null && !text.isEmpty()) {
            for (Tags tag : Tags.values()) {
                String data = tags.get(tag);
                // Tags with no mapping are removed as well.
                text = text.replace(tag.getString(), data == null ? "" : data);
            }
            // Text is cut into chunks of at most 40 characters. '.' does not match a newline, so
            // each line break ends a chunk and the newline itself is never sent. A 90-character
            // line prints as 40, 40 and 10 characters, and only chunks shorter than 40 are
            // trimmed.
            Matcher m = Pattern.compile(".{1,40}").matcher(text);
            while (m.find()) {
                String prn = m.group(0);
                log.info("Печатаю строку " + prn);
                if (prn.length() < 40) {
                    prn = prn.trim();
                }
                int res = api.printString(prn);
                log.info("Результат печати строки: " + res);
            }
        }
        log.info("Закончил печать текста");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Feeds paper by printing one empty line per step; a zero or negative scroll prints
        // nothing.
        for (int i = 0; i < scroll; i++) {
            api.printString("");
        }
    }

    @Override
    public void fullCut() throws IOException {
        api.closeTextDocument();
    }

    @Override
    public void partialCut() throws IOException {
        api.closeTextDocument();
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps = new PrinterStatus();

        // The reply is not used here; the flags come from printerStatus as set by the listener.
        api.getDocuments();//это чисто чтобы обновить статус
        // No status yet, or fewer than five bytes, is reported as offline.
        if (printerStatus == null || printerStatus.length < 5) {
            ps.setOnline(false);
        } else {
            // Byte 0 bit 0x08 means offline, byte 3 bits 0x08 and 0x40 mean paper near end and
            // paper out, and byte 1 bit 0x40 means error.
            if ((printerStatus[0] & 8) > 0) {
                ps.setOnline(false);
            }
            if ((printerStatus[3] & 8) > 0) {
                ps.setPaperNearEnd(true);
            }
            if ((printerStatus[3] & 0x40) > 0) {
                ps.setPaperEnd(true);
            }
            if ((printerStatus[1] & 0x40) > 0) {
                ps.setError(true);
            }
        }
        return ps;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public void reset() throws IOException {
    }

    @Override
    public Port getConnection() {
        return api.getPort();
    }

    @Override
    public void dispense(int steps) throws IOException {
    }

    @Override
    public String getVendor() {
        return "Искра";
    }

    @Override
    public String getModel() {
        return "Прим-21К";
    }

    /**
     * Keeps the last printStatus array for getStatus; the two int status values are ignored.
     */
    private class LocalApiListener implements IskraApiListener {

        @Override
        public void onStatus(int constantStatus, int currentStatus, byte[] printStatus) {
            log.debug("Новое состояние печатающего устройства: " + Arrays.toString(printStatus));
            printerStatus = printStatus;
        }
    }
}
