/*
 * Adapts the KkmProtocol driver to the BasePrinterApi printer interface. The constructor builds
 * the driver on the serial port and registers StatusHandler, which keeps the latest status bytes
 * in printStatus. getStatus calls driver.readDocuments and then decodes whatever bytes that field
 * holds. Text printing strips markup tags through the labels map and feeds the result to the
 * driver in chunks of at most 40 characters, while several overrides are stubs returning fixed
 * values.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

import java.io.IOException;
import java.util.Arrays;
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
import ru.torteza.io.serial.SerialPort;

/**
 * Драйвер принтера, который еще и ККМ
 */
public final class KkmPrinter extends BasePrinterApi {

    /** Логгер */
    private Logger logger;
    /** Драйвер */
    private KkmProtocol driver;
    /** Теги */
    private Map<Tags, String> labels;
    /** Состояние принтера */
    private byte[] printStatus;

    /**
     * Ctor
     * @param port порт
     * @param password пароль
     */
    public KkmPrinter(final SerialPort port, final String password) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в порте");
        }
        driver = new KkmProtocol(port, password);
        // This listener is the only writer of printStatus; until it fires, getStatus reports the
        // printer offline.
        driver.addListener(new StatusHandler());
        logger = Logger.getLogger("print");
        logger.setAdditivity(false);
        // Every formatting tag maps to an empty string and only Br maps to a newline, so markup is
        // removed while line breaks survive.
        labels = new EnumMap<Tags, String>(Tags.class);
        labels.put(Tags.BoldBegin, "");
        labels.put(Tags.BoldEnd, "");
        labels.put(Tags.UnderLineBegin, "");
        labels.put(Tags.UnderLineEnd, "");
        labels.put(Tags.AlignCenter, "");
        labels.put(Tags.AlignLeft, "");
        labels.put(Tags.AlignRight, "");
        labels.put(Tags.SmallBegin, "");
        labels.put(Tags.SmallEnd, "");
        labels.put(Tags.Br, "\n");
    }

    @Override
    public void setConfig(final PrintOptions options) throws IOException {
        // The options argument is ignored; the call only asks the driver for an X report.
        driver.printXReport();
    }

    @Override
    public void setModel(final String data) throws IOException {
        String text = data;
        logger.info("Печатаю текст");
        if (text != null && !text.isEmpty()) {
            for (Tags t : Tags.values()) {
                String replacement = labels.get(t);
                if (replacement == null) {
                    replacement = "";
                }
                text = text.replace(t.getString(), replacement);
            }
            // печатаем строками не длиннее 40 символов
            final int width = 40;
            // The dot does not match newlines, so each line is cut on its own: 95 characters
            // without a newline give chunks of 40, 40 and 15, and empty lines produce no chunk at
            // all.
            Pattern p = Pattern.compile(".{1," + width + "}");
            Matcher m = p.matcher(text);
            while (m.find()) {
                String s = m.group(0);
                logger.info("Печатаю строку " + s);
                // Only chunks shorter than the width are trimmed, so a full 40-character chunk is
                // sent with its spaces intact.
                if (s.length() < width) {
                    s = s.trim();
                }

                // The driver's result code is only logged; it neither stops printing nor reaches
                // the caller.
                int code = driver.setCashier(s);
                logger.info("Результат печати строки: " + code);
            }
        }
        logger.info("Закончил печать текста");
    }

    @Override
    public void feed() throws IOException {
        // заглушка
    }

    @Override
    public void setMode(final int scroll) throws IOException {
        // Each step sends one empty string to the driver; zero or a negative value sends nothing.
        for (int i = 0; i < scroll; i++) {
            driver.setCashier("");
        }
    }

    @Override
    public void reset() throws IOException {
        driver.cutPaper();
    }

    @Override
    public void setDensity(final int steps) throws IOException {
        // заглушка
    }

    @Override
    public void cut() throws IOException {
        driver.cutPaper();
    }

    @Override
    public String getName() {
        // заглушка
        return "n/a";
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus ps = new PrinterStatus();
        driver.readDocuments();
        // No status yet, or fewer than five bytes, counts as offline, although only bytes 0, 1 and
        // 3 are read below.
        if (printStatus == null || printStatus.length < 5) {
            ps.setOnline(false);
            return ps;
        }
        // Each check tests one bit: a first byte of 0x0C has 0x08 set and marks the device
        // offline; in byte 3, 0x08 means paper near end and 0x40 paper end, and 0x40 in byte 1
        // means error.
        if ((printStatus[0] & 0x08) > 0) {
            ps.setOnline(false);
        }
        if ((printStatus[3] & 0x08) > 0) {
            ps.setPaperNearEnd(true);
        }
        if ((printStatus[3] & 0x40) > 0) {
            ps.setPaperEnd(true);
        }
        if ((printStatus[1] & 0x40) > 0) {
            ps.setError(true);
        }
        return ps;
    }

    @Override
    public int getModelId() throws IOException {
        // заглушка
        return 0;
    }

    @Override
    public Port getPort() {
        return driver.getPort();
    }

    @Override
    public String getFirmware() {
        return "Искра";
    }

    @Override
    public String getModel() {
        return "Прим-21К";
    }

    final class StatusHandler implements ResponseListener {

        private KkmPrinter printer;

        private StatusHandler() {
            this.printer = KkmPrinter.this;
        }

        @Override
        public void onResponse(final int constantStatus,
            final int currentStatus, final byte[] printStatus) {
            printer.logger.debug(
                "Новое состояние печатающего устройства: "
                    + Arrays.toString(printStatus));
            // Both int status arguments are ignored; only the print status array is kept, by
            // reference, for getStatus.
            printer.printStatus = printStatus;
        }
    }
}
