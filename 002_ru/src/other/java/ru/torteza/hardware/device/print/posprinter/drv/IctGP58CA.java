/*
 * Serial driver for a printer that takes plain text in short blocks, with no ESC/POS formatting.
 * print converts line ends to CR LF and replaces tags. It then sends the text in chunks of at most
 * 48 characters, each closed by CR and a 0x0D 0x0C pair and followed by a pause. Status is one
 * object built in the constructor, and only fullCut changes it, by reading the printer's reply
 * byte.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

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
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class IctGP58CA extends BasePrinterApi {

    private SerialPort port;
    private String encoding;
    private Logger log;
    /**
     * String replacement for each tag. Br becomes CR LF, the other listed tags become empty, and
     * tags not listed are removed too.
     */
    private Map<Tags, String> tags;

    /**
     * getStatus returns this same instance on every call.
     */
    private PrinterStatus ps;

    private int count;

    private final byte[] begin = new byte[]{ };

    public IctGP58CA(SerialPort port) {
        if (port == null) {
            throw new java.lang.IllegalArgumentException("Нуждаюсь в Port");
        }

        this.port = port;
        // Port parameters are set once, here: 9600 baud, 8 data bits, even parity, one stop bit.
        this.port.putParams(new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even));

        this.encoding = "cp1251";

        log = Logger.getLogger("print");
        // With log4j additivity off, these messages go only to appenders attached to the "print"
        // logger.
        log.setAdditivity(false);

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
        tags.put(Tags.Br, "\r\n");

        ps = new PrinterStatus();
        ps.setError(false);
        ps.setOnline(true);
        ps.setPaperEnd(false);
        ps.setPaperNearEnd(false);
    }

    /**
     * Does nothing, so the fixed cp1251 encoding and serial settings are kept whatever the options
     * say.
     */
    @Override
    public void init(PosPrinterOptions options) throws IOException {
    }

    @Override
    public void print(String text) throws IOException {
        log.debug("Start print, replace tags");
        // Runs before processTags, so the CR LF that Br inserts is not expanded into CR CR LF.
        text = text.replace("\n", "\r\n");
        text = processTags(text);

        count = 0;
        try {
            // Both receive and transmit buffers are flushed before the first chunk.
            port.flush(Flush.RxTx);
            // '.' matches no line terminator, so CR and LF split the text and are not sent, and
            // empty lines produce nothing. A 100-character line goes out as 48, 48 and 4
            // characters.
            Pattern p = Pattern.compile(".{1,48}");
            Matcher m = p.matcher(
                    text);
            while (m.find()) {
                log.info(">>" + m.group(0));
                port.write(begin);
                port.write(m.group(0).getBytes(encoding));
                port.write("\r".getBytes(encoding));
                // Every chunk ends with CR plus the 0x0D 0x0C pair, then waits 200 ms before the
                // next one.
                port.write((byte) 0x0D, (byte) 0x0C);
                Thread.sleep(200);
            }
        } catch(InterruptedException ex) {
            // The interrupt flag is restored and the interruption is reported as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    @Override
    public void scroll(int scroll) throws IOException {
        try {
            log.info("Прокрутка строк: " + scroll);
            // Each scroll line is a lone space with the same terminator and pause; a count of zero
            // or less sends nothing.
            for (int i = 0; i < scroll; i++) {
                port.write(begin);
                port.write(" \r".getBytes(encoding));
                port.write((byte) 0x0D, (byte) 0x0C);
                Thread.sleep(200);
            }
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    @Override
    public void fullCut() throws IOException {
        // Sends the terminator pair and reads one reply byte with a 5 s timeout. Any value other
        // than 0xBB sets paper end, and 0xBB clears it.
        port.write((byte) 0x0D, (byte) 0x0C);
        log.info("Ожидаем ответа");
        port.setTimeout(5000);
        int data = port.readByte();
        log.info("Получен ответ от принтера " + String.format("" ,data));
        ps.setPaperEnd(data != 0xBB);

        try {
            // 2 s pause between the reply and the cut command.
            Thread.sleep(2000);
        } catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }

        port.setTimeout(100);
        log.info("Посылаю отрезку");
        // ESC 0xF5 is sent as the cut, with a short 100 ms timeout; partialCut does the same.
        port.write((byte) 0x1B, (byte) 0xF5);
    }

    @Override
    public void partialCut() throws IOException {
        fullCut();
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        return ps;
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
        return "";
    }

    @Override
    public String getModel() {
        return "";
    }

    private String processTags(String text) {
        for (Tags tag : Tags.values()) {
            // A tag with no entry in the map has its marker removed.
            String data = tags.get(tag);
            text = text.replace(tag.getString(), data == null ? "" : data);
        }

        return text;
    }

    @Override
    public void reset() throws IOException {
    }

    @Override
    public void dispense(int steps) throws IOException {
    }

    @Override
    public String getFirmware() {
        return "";
    }
}
