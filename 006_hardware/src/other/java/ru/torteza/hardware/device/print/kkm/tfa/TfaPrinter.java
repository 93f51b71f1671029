/*
 * Adapts a serial-port printer to the BasePrinterApi interface by sending commands through a
 * TfaApi built on the same port. print strips markup tags, splits the text into lines, sends
 * "@barcode " lines to the barcode command and prints every other line in pieces of at most 40
 * characters. Scrolling, cutting and status reading are passed straight to the API. init, dispense
 * and reset do nothing. Model and firmware are fixed strings, and the model id is always 0.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaResult;
import ru.torteza.hardware.device.print.kkm.tfa.answer.TfaState;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

public class TfaPrinter extends BasePrinterApi {
    private final SerialPort port;
    private final TfaApi api;
    private final Logger log;
    private final Map<Tags, String> tags;

    public TfaPrinter(SerialPort port) {
        this.port = port;
        api = new TfaApi(port);
        log = Logger.getLogger("print");
        // This is the shared "print" logger, so turning additivity off here stops its events from
        // reaching parent loggers' appenders for every user of that logger.
        log.setAdditivity(false);
        // Each style and alignment tag maps to an empty string, so print removes it. Br maps to a
        // newline, which print later splits on.
        tags = new EnumMap<Tags, String>(Tags.class);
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
        //N/A
    }

    @Override
    public void print(String text) throws IOException {
        log.info("Печатаю текст");
        if (text != null && !text.isEmpty()) {
            // A tag with no entry in the map is also replaced by an empty string, so every tag
            // marker is gone before the text is split.
            for (Tags tag : Tags.values()) {
                String data = tags.get(tag);
                text = text.replace(tag.getString(), data == null ? "" : data);
            }
            int count = 0;
            // String.split drops trailing empty strings. An empty line has length 0 and gives zero
            // pieces, so blank lines send nothing to the printer.
            for (String line : text.split("\n")) {
                // The text after the 9 characters of "@barcode " is sent as barcode data, and the
                // barcode counts as one printed line.
                if (line.startsWith("@barcode ")) {
                    String realString = line.substring(9);
                    log.info("Print barcode = " + realString);
                    log.info("Print barcode status = " + api.printBarcode(realString));
                    count++;
                } else {
                    // long lines are printed in pieces of 40 characters
                    for (int i = 0; i < (line.length() / 40 + (line.length() % 40 == 0 ? 0 : 1)); i++) {
                        String piece = line.substring(i * 40, Math.min(line.length(), (i + 1) * 40));
                        // The printText result is only logged, so a failing piece doesn't stop the
                        // remaining pieces or lines.
                        int res = api.printText(0, 0, piece);
                        log.info("Печатаю строку: " + piece + ", результат=" + res);
                        count++;
                    }
                }
            }
            log.info("Всего напечатано строк: " + count);
        }
        log.info("Закончил печать текста");
    }

    @Override
    public void scroll(int scroll) throws IOException {
        api.scroll(scroll);
    }

    @Override
    public void fullCut() throws IOException {
        api.cut();
    }

    @Override
    public void partialCut() throws IOException {
        // A partial cut sends the same api.cut() command as fullCut.
        api.cut();
    }

    @Override
    public void dispense(int steps) throws IOException {
        //NA
    }

    @Override
    public void reset() throws IOException {
        //NA
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // Only the error, online and paper-end flags are copied from the device state; other
        // PrinterStatus fields keep their defaults.
        PrinterStatus status = new PrinterStatus();
        TfaResult<TfaState> state = api.getStatus();
        status.setError(state.getResult().isPrinterError());
        status.setOnline(state.getResult().isPrinterConnected());
        status.setPaperEnd(state.getResult().isPaperEnd());
        return status;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getConnection() {
        return port;
    }

    @Override
    public String getVendor() {
        return "TDKasbi";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }
}
