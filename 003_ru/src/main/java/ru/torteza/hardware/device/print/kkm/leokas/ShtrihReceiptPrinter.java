/*
 * Adapts the generic BasePrinterApi to a KkmDriver, printing plain-text receipts line by line. A
 * receipt runs as follows: setConfig locks the keyboard, setModel prints the text, setMode feeds
 * blank lines, and cut or reset cuts the paper, waits 700 ms and unlocks the keyboard. getStatus
 * maps driver status bits onto a PrinterStatus. Name, model and model id are fixed values.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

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
import ru.torteza.system.util.ThreadUtil;

public final class ShtrihReceiptPrinter extends BasePrinterApi {

    private KkmDriver api;
    private Logger log;
    /**
     * Every formatting tag maps to an empty string except Br, which becomes a newline; printLines
     * applies these before splitting the text.
     */
    private Map<Tags, String> tagReplacements;
    /**
     * Device info fetched on the first non-empty print and reused after that; only its model
     * number is read.
     */
    private ShtrihInfo printerState;


    /**
     * Rejects a null driver. The "print" logger is set non-additive, so its records go only to its
     * own appenders.
     */
    private ShtrihReceiptPrinter(KkmDriver api) {

        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в Api");
        }
        this.api = api;
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        tagReplacements = new EnumMap<Tags, String>(Tags.class);
        tagReplacements.put(Tags.BoldBegin, "");
        tagReplacements.put(Tags.BoldEnd, "");
        tagReplacements.put(Tags.UnderLineBegin, "");
        tagReplacements.put(Tags.UnderLineEnd, "");
        tagReplacements.put(Tags.AlignCenter, "");
        tagReplacements.put(Tags.AlignLeft, "");
        tagReplacements.put(Tags.AlignRight, "");
        tagReplacements.put(Tags.SmallBegin, "");
        tagReplacements.put(Tags.SmallEnd, "");
        tagReplacements.put(Tags.Br, "\n");
    }

    @Override
    public final void setConfig(PrintOptions options) throws IOException {

        log.info("Захватить чек: " + api.setKeyboardLock(true));
    }

    @Override
    public final void setModel(String text) throws IOException {

        printLines(text, 40);

    }

    @Override
    public final String getName() {

        return "n/a";
    }

    @Override
    public final int getModelId() throws IOException {

        return 0;
    }

    @Override
    public final Port getPort() {

        return api.getPort();
    }

    /**
     * Strips tags, splits the text into chunks of at most lineLength characters, prints each chunk
     * as one line, then pads for model 15. Null or empty text prints nothing and does not query
     * the device.
     */
    private void printLines(String doc, int lineLength) throws IOException {

        if (doc != null && !doc.isEmpty()) {
            int counter = 0;
            if (printerState == null) {
                printerState = api.getDeviceInfo().getData();
            }
            for (Tags tag : Tags.values()) {
                String r = tagReplacements.get(tag);
                doc = doc.replace(tag.getString(), (r == null ? "" : r));
            }
            // "." does not match a newline, so each newline ends a chunk and is not printed
            // itself. A 95-character run with no breaks gives chunks of 40, 40 and 15.
            Matcher m = Pattern.compile(".{1," + lineLength + "}").matcher(doc);
            while (m.find()) {
                String s = m.group(0);
                // Only short chunks are trimmed: the 15-character tail loses its edge spaces, but
                // full 40-character chunks print unchanged.
                if (s.length() < lineLength) {
                    s = s.trim();
                }
                log.info("Печатю строку: " + s + ", res=" + api.printLine(s, false));
                counter++;
            }
            log.info("Всего напечатано строк: " + counter);

            // model 15 needs the receipt padded up to 22 lines
            if (printerState != null && printerState.getModel() == 15) {
                log.info("Прокручиваю на " + (22 - counter));
                // With 22 or more printed lines the bound is zero or negative and no padding is
                // printed; 18 printed lines give 4 blank ones.
                for (int i = 0; i < 22 - counter; i++) {
                    api.printLine("          ", false);
                }
            }
        }
    }

    @Override
    public final void feed() throws IOException {

    }

    /**
     * Passes true to cutPaper, where reset passes false. The 700 ms pause comes before the
     * keyboard is unlocked.
     */
    @Override
    public final void cut() throws IOException {

        api.cutPaper(true);
        ThreadUtil.sleep(700);
        log.info("Выдача чека завершилась с результатом: " + api.setKeyboardLock(false));
    }

    @Override
    public final void reset() throws IOException {

        api.cutPaper(false);
        ThreadUtil.sleep(700);
        log.info("Выдача чека завершилась с результатом: " + api.setKeyboardLock(false));
    }

    /**
     * Feeds by printing lines of ten spaces; a zero or negative count prints nothing.
     */
    @Override
    public final void setMode(int lines) throws IOException {

        log.info("Прокручиваю на " + lines);
        if (lines > 0) {
            for (int i = 0; i < lines; i++) {
                api.printLine("          ", false);
            }
        }

    }

    @Override
    public final void setDensity(int steps) throws IOException {


    }

    /**
     * A zero bit is taken to mean the condition is present: bit 0x2 clear means paper near end,
     * and bit 0x80 clear means paper end. A failed request sets only the error flag.
     */
    @Override
    public final PrinterStatus getStatus() throws IOException {

        OperationResult2<Status> res = api.getStatus();
        PrinterStatus s = new PrinterStatus();
        if (res.isSuccess()) {
            Status st = res.getData();
            s.setPaperNearEnd(0 == (st.getFlags() & 0x2));
            s.setPaperEnd(0 == (st.getFlags() & 0x80));

        } else {
            log.error("Получена ошибка при запросе статуса: " + res.isSuccess());
            s.setError(true);
        }
        return s;
    }

    @Override
    public final String getFirmware() {
        return "Штрих-М";
    }

    @Override
    public final String getModel() {
        return "n/a";
    }
}
