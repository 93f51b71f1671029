/*
 * Prints plain text slips on the Comepay register through ComepayApi printString and cut commands.
 * The tag map built in the constructor removes markup tags from the text or turns them into
 * newlines. The text is then sent in pieces of at most 40 characters. init, dispense and reset do
 * nothing, and model and firmware are fixed strings.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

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

public class ComepayPrinter extends BasePrinterApi {

    private final SerialPort port;
    private final ComepayApi api;
    private final Logger log;
    private final Map<Tags, String> tags;

    public ComepayPrinter(SerialPort port) {
        this.port = port;
        this.api = new ComepayApi(port);
        log = Logger.getLogger("print");
        // log4j returns one shared logger per name, so turning additivity off here also stops
        // "print" messages from ComepayKkm reaching parent appenders.
        log.setAdditivity(false);

        // Every style tag maps to an empty string and only Br becomes a newline, so formatting is
        // dropped while line breaks survive.
        tags = new EnumMap<>(Tags.class);

        //Initial FontStyle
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
        log.info("Печатаю текст");
        if (text != null && !text.isEmpty()) {
            // Each tag's text is replaced by its mapped value, and a tag with no entry is replaced
            // by an empty string, so every known tag is removed.
            for (Tags tag : Tags.values()) {
                String data = tags.get(tag);
                text = text.replace(tag.getString(), (data == null ? "" : data));
            }

            // The dot does not match newlines, so each line is sent in chunks of up to 40
            // characters and empty lines are dropped; per-chunk result codes are only logged.
            for (Matcher m = Pattern.compile(".{1,40}").matcher(text); m.find(); ) {
                String prn = m.group(0);
                int res = api.printString(prn);
                log.info("Печатаю строку: " + prn + ", результат=" + res);
            }
        }
        log.info("Закончил печать текста");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Feeds one line per count by printing an empty string; zero or negative counts feed
        // nothing.
        for (int i = 0; i < scroll; i++) {
            api.printString("");
        }
    }

    @Override
    public void fullCut() throws IOException {
        // 0 - полная резка, 1 - не полная резка
        api.cut(0);
    }

    @Override
    public void partialCut() throws IOException {
        // 0 - полная резка, 1 - не полная резка
        api.cut(1);
    }

    @Override
    public void dispense(int steps) {
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        Result<ComepayState> state = api.getState();

        if (state.getError() == 0) {
            ComepayState st = state.getData();
            // Unlike ComepayKkm.getStatus, this does not check session timeout or full memory;
            // only the password lock and nonzero lock flags mark an error.
            ps.setError(st.isLockedByPassword() || st.getLockFlags() != 0);
            ps.setPaperEnd((st.getLockFlags() & 0x20) > 0);
            ps.setOnline((st.getLockFlags() & 0x10) == 0);
        } else {
            ps.setOnline(false);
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
        return port;
    }

    @Override
    public String getVendor() {
        return "Comepay";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

}
