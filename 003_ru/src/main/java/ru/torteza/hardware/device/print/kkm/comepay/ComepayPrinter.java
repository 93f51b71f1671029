/*
 * Adapts a ComepayKkmDriver on the given serial port to the BasePrinterApi interface. Printed text
 * loses its markup tags except line breaks, is cut into chunks of at most 40 characters and is
 * sent chunk by chunk. Reset and cut map to driver calls, and status is decoded from the device
 * lock flags. The configuration, density and identity methods do nothing or return fixed values.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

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
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

/**
 * Обвязка над стандартным драйвером печатающей платы ККМ
 */

public final class ComepayPrinter extends BasePrinterApi {
    private final SerialPort port;
    private final ComepayKkmDriver commands;
    private final Logger logger;
    private final Map<Tags, String> tagValues;

    public ComepayPrinter(SerialPort port) {
        this.port = port;
        commands = new ComepayKkmDriver(port);

        logger = Logger.getLogger("print");
        // Without additivity, records sent to the "print" logger reach only its own appenders, not
        // those of parent loggers.
        logger.setAdditivity(false);

        // Every formatting tag maps to an empty string and is stripped; only Br becomes a newline,
        // which later ends a chunk.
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

    @Override
    public final void setConfig(PrintOptions options) throws IOException {
    }

    @Override
    public final void setModel(String text) throws IOException {
        logger.info("Печатаю текст");

        if (text != null && !text.isEmpty()) {

            for (Tags tag : Tags.values()) {
                String data = tagValues.get(tag);
                text = text.replace(tag.getString(), data == null ? "" : data);
            }

            // разбили на строки по 40 символов
            final Pattern pattern = Pattern.compile(".{1,40}");
            // The dot does not match a newline, so "ab\ncd" gives "ab" and "cd", and a
            // 90-character line gives 40, 40 and 10; empty lines give no chunk at all.
            final Matcher m = pattern.matcher(text);

            while (m.find()) {
                String prn = m.group(0);
                int res = commands.setTitle(prn);
                logger.info("Печатаю строку: " + prn + ", результат=" + res);
            }
        }

        logger.info("Закончил печать текста");
    }

    @Override
    public final void feed() throws IOException {
    }

    @Override
    public final void setMode(int scroll) throws IOException {
        // Each step sends an empty string through the same call used for text lines; a count of
        // zero or less sends nothing.
        for (int i = 0; i < scroll; i++)
            commands.setTitle("");
    }

    @Override
    public final void reset() throws IOException {
        commands.setMode(0);
    }

    @Override
    public final void cut() throws IOException {
        commands.setMode(1);
    }

    @Override
    public final void setDensity(int steps) {
    }

    @Override
    public final String getName() {
        return "n/a";
    }

    @Override
    public final PrinterStatus getStatus() throws IOException {
        final PrinterStatus ps = new PrinterStatus();
        final Result<ComepayState> state;
        // Any non-zero error code skips decoding and only marks the printer offline.
        if ((state = commands.readStatus()).getError() == 0) {
            final ComepayState st = state.getData();

            // lockFlags 0x20 gives error, paper end and online all true; 0x10 gives error true,
            // paper end false and online false.
            ps.setError(st.isLockedByPassword() || st.getLockFlags() != 0);
            ps.setPaperEnd((st.getLockFlags() & 0x20) > 0);
            ps.setOnline((st.getLockFlags() & 0x10) == 0);
        } else {
            ps.setOnline(false);
        }
        return ps;
    }

    @Override
    public final int getModelId() throws IOException {
        return 0;
    }

    @Override
    public final Port getPort() {
        return port;
    }

    @Override
    public final String getFirmware() {
        return "Comepay";
    }

    @Override
    public final String getModel() {
        return "n/a";
    }
}
