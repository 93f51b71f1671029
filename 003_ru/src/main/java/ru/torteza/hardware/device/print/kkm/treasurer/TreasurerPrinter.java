/*
 * Drives a receipt printer through a TreasurerKkmDriver that is built once over the given serial
 * port and shared by every method. To print text, it strips markup tags, splits the text into
 * lines and cuts each line into pieces no wider than the configured width, then sends the pieces
 * one by one. Lines starting with "@qr " go to a separate driver call. Status is read from the
 * driver's session state and mapped into a PrinterStatus. Configuration, feed and density calls do
 * nothing, and name, model and firmware are fixed strings.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

public final class TreasurerPrinter extends BasePrinterApi {

    /**
     * Maps each markup tag to its printed text. Every formatting tag maps to an empty string, so
     * only Br survives, as a line break.
     */
    private Map<Tags, String> tagReplacements;
    /**
     * Maximum characters per printed line. Null means 42 is used at print time.
     */
    private Integer lineWidth;
    private Logger log;
    private TreasurerKkmDriver protocol;
    private TreasurerType type;

    public TreasurerPrinter(SerialPort port, Integer maxLen) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в порте");
        }

        protocol = new TreasurerKkmDriver(port);
        this.lineWidth = maxLen;

        log = Logger.getLogger("print");
        // Keeps messages of the "print" logger out of parent appenders.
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
    public void setConfig(PrintOptions options) throws IOException {
    }

    @Override
    public String getName() {
        return "n/a";
    }

    @Override
    public void setModel(String text) throws IOException {
        log.info("Печатаю текст");
        int cnt = 0;
        if (text != null && !text.isEmpty()) {
            for (Tags tag : Tags.values()) {
                String data = tagReplacements.get(tag);
                // Tags absent from the map are removed too, so no tag text reaches the printer.
                text = text.replace(tag.getString(), data == null ? "" : data);
            }

            // The same width is pushed to the driver before printing, so the driver and the
            // chunking below agree.
            int textLen = this.lineWidth != null ? this.lineWidth : 42;

            protocol.setMaxTextLength(textLen);

            // String.split drops trailing empty strings, so blank lines at the end print nothing.
            // Empty lines in the middle also print nothing, because their piece loop runs zero
            // times.
            for (String s : text.split("\n")) {
                String res;
                if (s.startsWith("@qr ")) {
                    String q = s.substring(4);
                    log.info("Print QR = " + q);

                    // The text after the four-character prefix goes to the driver, and its return
                    // code is only logged.
                    res = protocol.printDisplayText(q) + "";

                    log.info("Print QR status = " + res);
                    cnt++;
                } else {
                    // lines longer than the printer width are split into several pieces
                    for (int i = 0; i < s.length() / textLen + (s.length() % textLen == 0 ? 0 : 1); i++) {
                        // With width 42, a 100-character line loops 100/42 + 1 = 3 times, taking
                        // characters 0–41, 42–83 and 84–99.
                        String pie = s.substring(i * textLen, Math.min(s.length(), (i + 1) * textLen));

                        // A nonzero driver code is logged but does not stop the remaining pieces.
                        int tsResult = protocol.printFormattedText(pie, 1, 1, 0);

                        log.info("Печатаю строку: " + pie + ", результат=" + tsResult);
                        cnt++;
                    }
                }
            }
        }

        log.info("Всего напечатано строк: " + cnt);

        log.info("Закончил печать текста");

    }

    @Override
    public void setMode(int scroll) throws IOException {

        // Prints one empty line per step, so zero or a negative count prints nothing.
        for (int j = 0; j < scroll; j++) {
            protocol.printLine("");
        }
    }

    @Override
    public void feed() throws IOException {
    }

    @Override
    public void reset() throws IOException {
        log.info("Cut paper");
        protocol.cutPaper((byte) 0);
    }

    @Override
    public void cut() throws IOException {
        log.info("Partial cut paper");
        protocol.cutPaper((byte) 0);
    }

    @Override
    public void setDensity(int steps) {
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        TreasurerState treasurerState = protocol.readSessionStatus();

        PrinterStatus status = new PrinterStatus();

        // Error is set when any of the low seven status bits is set, and paper end follows bit
        // 0x01.
        status.setError(!treasurerState.isReady());
        status.setPaperEnd(treasurerState.isWarning());
        status.setOnline(treasurerState.isOffline());

        return status;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getPort() {
        return protocol.getPort();
    }

    @Override
    public String getFirmware() {
        return "PAYKiosk";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    private TreasurerType getType() throws IOException {
        if (type == null) {
            TreasurerResult<TreasurerType> tsResult = protocol.readKkmType();

            // The type is cached only on error code 0. After a failure, the method returns null
            // and the next call asks the driver again.
            if (tsResult.getError() == 0) {
                type = tsResult.getData();
            }
        }
        return type;
    }
}
