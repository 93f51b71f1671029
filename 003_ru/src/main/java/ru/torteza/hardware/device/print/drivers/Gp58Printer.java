/*
 * Drives a receipt printer over a serial port. Tagged text is turned into plain lines and sent as
 * frames of up to 48 characters, with a 200 ms pause after each frame. reset waits for a one-byte
 * reply, records paper end in a locally held PrinterStatus, and then sends the final command. cut
 * runs the same sequence. Several API methods do nothing or return constants.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Gp58Printer extends BasePrinterApi {

    private SerialPort port;
    private String charset;
    private Logger logger;
    private Map<Tags, String> tagValues;
    /**
     * Status returned by getStatus. It is set to online and error-free in the constructor, and
     * after that only paperEnd changes, in reset.
     */
    private PrinterStatus settings;
    private int lastStatus;


    public Gp58Printer(SerialPort port) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в Port");

        this.port = port;
        // The line settings are fixed here at 9600 baud, eight data bits, one stop bit and even
        // parity; setConfig does nothing, so they cannot be changed through it.
        this.port.putParams(new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even));
        this.charset = "cp1251";
        this.logger = Logger.getLogger("print");
        // With additivity off, these messages go only to the print logger's own appenders and are
        // not also passed to parent loggers.
        logger.setAdditivity(false);
        this.tagValues = new EnumMap<Tags, String>(Tags.class);
        // Every formatting tag maps to an empty string, so replaceTags strips them; only Br
        // becomes a line break.
        this.tagValues.put(Tags.BoldBegin,"");
        this.tagValues.put(Tags.BoldEnd, "");            // выключить жирный шрифт
        this.tagValues.put(Tags.UnderLineBegin, "");     // включить подчеркивание
        this.tagValues.put(Tags.UnderLineEnd, "");       // выключить подчеркивание
        this.tagValues.put(Tags.AlignCenter, "");        // центрирование
        this.tagValues.put(Tags.AlignLeft, "");          // выравнивание по левому краю
        this.tagValues.put(Tags.AlignRight, "");         // иыравнивание по правому краю
        this.tagValues.put(Tags.SmallBegin, "");           // включить мелкий шрифт
        this.tagValues.put(Tags.SmallEnd, "");             // отключить мелкий шрифт
        this.tagValues.put(Tags.Br, "\r\n");
        this.settings = new PrinterStatus();
        settings.setError(false);
        settings.setOnline(true);
        settings.setPaperEnd(false);
        settings.setPaperNearEnd(false);
    }


    @Override
    public void setConfig(PrintOptions options) throws IOException {
        //do nothing
    }

    /**
     * Sent ahead of each line frame in setModel and setMode.
     */
    private final byte[] commandPrefix = {(byte) 0x50, (byte) 0xf3, (byte) 0, (byte) 0};

    @Override
    public void setModel(String text) throws IOException {
        logger.debug("Start print, replace tags");
        // Plain newlines are converted first, so they and Br both end up as CR LF. The regex below
        // does not match line terminators, so each line is chunked separately and an empty line
        // sends nothing.
        text = text.replace("\n", "\r\n");
        String line = replaceTags(text);
        try {
            port.flush(Flush.RxTx);
            // Splits each line into frames of at most 48 characters; for example, a 100-character
            // line gives frames of 48, 48 and 4.
            Matcher matcher = Pattern.compile(".{1,48}").matcher(line);
            while (matcher.find()) {
                logger.info(">>" + matcher.group(0));
                // Each frame is the prefix, the cp1251 text, a CR, and then the bytes 0x0d 0x0c.
                port.write(commandPrefix);
                port.write(matcher.group(0).getBytes(charset));
                port.write("\r".getBytes(charset));
                port.write((byte) 0x0d, (byte) 0x0c);
                //  логические паузы
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code up the stack still sees the
            // interruption; frames already written stay sent.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void setMode(int scroll) throws IOException {
        try {
            logger.info("Прокрутка строк: " + scroll);
            // Each step sends the same frame as a printed line, with a single space as its text; a
            // zero or negative scroll sends nothing.
            for (int i = 0; i < scroll; i++) {
                port.write(commandPrefix);
                port.write(" \r".getBytes(charset));
                port.write((byte) 0x0d, (byte) 0x0c);
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void reset() throws IOException {
        port.write((byte) 0x0d, (byte) 0x0c);
        logger.info("Ожидаем ответа");
        // Waits up to 5000 for a single reply byte; any value other than 0xbb marks the paper as
        // ended in settings.
        port.setTimeout(5000);
        int status = port.readByte();
        logger.info("Получен ответ от принтера " + String.format("0x%02x", status));
        settings.setPaperEnd(status != 0xbb);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // The timeout is set back to 100 before the last command, which the log describes as a
        // cut.
        port.setTimeout(100);
        logger.info("Посылаю отрезку");
        port.write((byte) 0x1b, (byte) 0xf5);
    }

    @Override
    public void cut() throws IOException {
        // Runs the whole reset sequence, including the status read and the two-second pause.
        reset();
    }

    @Override
    public void feed() throws IOException {
        //do nothing
    }

    @Override
    public void setDensity(int steps) throws IOException {
        //do nothing
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // Returns the same object on every call, so a caller holding it sees the changes reset
        // makes later.
        return settings;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getPort() {
        return port;
    }

    @Override
    public String getFirmware() {
        return "ICT";
    }

    @Override
    public String getModel() {
        return "GP58CA";
    }

    @Override
    public String getName() {
        return "n/a";
    }


    /**
     * Goes through the tags in enum order and replaces each tag string with its mapped value; a
     * tag with no entry in tagValues is removed.
     */
    private String replaceTags(String text) {
        for (Tags tag : Tags.values()) {
            String sub = tagValues.get(tag);
            text = text.replace(tag.getString(), sub == null ? "" : sub);
        }
        return text;
    }


}
