/*
 * Drives a receipt printer through AtolKkmDriver behind the BasePrinterApi interface. Text passed
 * to setModel has its markup tags stripped or mapped, is split into chunks no wider than a line
 * width taken from maxLen or from the device model, and each chunk is sent as formatted text.
 * reserveFile then prints a logo row by row, centred when the last text ended with the centre tag.
 * The model is asked of the device and cached in type. getStatus turns the device status byte into
 * a PrinterStatus.
 */
package ru.torteza.hardware.device.print.kkm.atol;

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
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.hdw.dev.printer.pos.img.BitmapLoader;
import ru.torteza.hdw.dev.printer.pos.img.PrnImage;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.PathUtils;

/**
 * Драйвер принтера используемого в киосках.
 */
public final class AtolPrinter extends BasePrinterApi {
    /**
     * Every print, cut, status and model call in this class goes through this driver.
     */
    private AtolKkmDriver api;
    private Logger logger;
    /**
     * Replacement text for each markup tag. Every tag except Br maps to an empty string, so
     * formatting is dropped and only line breaks survive. A tag missing from the map is also
     * treated as empty in setModel.
     */
    private Map<Tags, String> tagTexts;
    /**
     * Cached result of the first successful type query; stays null while the device answers with
     * an error, so every setModel call asks again.
     */
    private AtolType type;
    /**
     * Fixed line width in characters; when null, setModel picks the width from the device model.
     */
    private Integer maxLength;
    /** Модель принтера. */
    private int model;
    /**
     * Set by setModel and read by reserveFile, so a logo printed after text that ended with the
     * centre tag is centred.
     */
    private boolean centered;

    /**
     * Rejects a null port before building the driver; maxLen may be null.
     */
    public AtolPrinter(SerialPort port, Integer maxLen) {
        if (port == null) {
            throw new IllegalArgumentException("\u041d\u0443\u0436\u0434\u0430\u044e\u0441\u044c \u0432 \u043f\u043e\u0440\u0442\u0435");
        }
        this.api = new AtolKkmDriver(port);
        this.maxLength = maxLen;
        logger = Logger.getLogger("print");
        // Keeps events on the print logger out of the appenders of its parent loggers.
        logger.setAdditivity(false);
        tagTexts = new EnumMap<>(Tags.class);
        tagTexts.put(Tags.BoldBegin, "");
        tagTexts.put(Tags.BoldEnd, "");
        tagTexts.put(Tags.UnderLineBegin, "");
        tagTexts.put(Tags.UnderLineEnd, "");
        tagTexts.put(Tags.AlignCenter, "");
        tagTexts.put(Tags.AlignLeft, "");
        tagTexts.put(Tags.AlignRight, "");
        tagTexts.put(Tags.SmallBegin, "");
        tagTexts.put(Tags.SmallEnd, "");
        tagTexts.put(Tags.Br, "\n");
    }

    @Override
    public void setConfig(PrintOptions po) throws IOException {
    }

    @Override
    public String getName() {
        return "n/a";
    }

    @Override
    public void setModel(String text) throws IOException {
        logger.info("\u041f\u0435\u0447\u0430\u0442\u0430\u044e \u0442\u0435\u043a\u0441\u0442");
        if (text == null || text.isEmpty()) {
            logger.info("\u0417\u0430\u043a\u043e\u043d\u0447\u0438\u043b \u043f\u0435\u0447\u0430\u0442\u044c \u0442\u0435\u043a\u0441\u0442\u0430");
            return;
        }
        // Checked on the raw text, before the tags are replaced, because afterwards the centre tag
        // is gone.
        centered = text.endsWith(Tags.AlignCenter.getString());
        for (Tags tag : Tags.values()) {
            String tagText = tagTexts.get(tag);
            if (tagText == null) {
                tagText = "";
            }
            // Tags are replaced in enum order, each replacement covering all occurrences of that
            // tag.
            text = text.replace(tag.getString(), tagText);
        }
        // If the model query fails, model keeps its previous value, which starts at 0 and so gives
        // the default width of 42.
        AtolType atolType = loadType();
        if (atolType != null) {
            model = atolType.getModel();
        }
        int lineWidth;
        if (maxLength != null) {
            lineWidth = maxLength;
        } else {
            lineWidth = 42;
            // Models 39 and 46 get 40 characters, models 38 and 45 get 52, and any other model
            // gets 42.
            if (model == 39 || model == 46) {
                lineWidth = 40;
                logger.info("\u0428\u0438\u0440\u0438\u043d\u0430 \u043f\u0435\u0447\u0430\u0442\u0438 \u0434\u043b\u044f PayCTS2000 40 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
            } else if (model == 38 || model == 45) {
                lineWidth = 52;
                logger.info("\u0428\u0438\u0440\u0438\u043d\u0430 \u043f\u0435\u0447\u0430\u0442\u0438 \u0434\u043b\u044f PayPPU700 56 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
            }
        }
        // Tells the driver the same width the chunks are cut to.
        api.setLineWidth(lineWidth);
        // The dot does not match a line break, so chunks never cross the newlines left by Br, and
        // runs of newlines yield no empty chunk. For example, with width 42, "abc\n" followed by
        // 50 letters gives "abc", then 42 letters, then 8.
        Matcher m = Pattern.compile(".{1," + lineWidth + "}").matcher(text);
        while (m.find()) {
            String tmpText = m.group(0);
            // Only chunks shorter than 40 characters are trimmed, so full-width chunks keep their
            // leading and trailing spaces.
            if (tmpText.length() < 40) {
                tmpText = tmpText.trim();
            }
            // The result code is only logged; a failing line does not stop the remaining lines.
            int res = api.printFormattedText(tmpText, 1, 1, 0);
            logger.info("\u041f\u0435\u0447\u0430\u0442\u0430\u044e \u0441\u0442\u0440\u043e\u043a\u0443: " + tmpText + ", \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442=" + res);
        }
        logger.info("\u0417\u0430\u043a\u043e\u043d\u0447\u0438\u043b \u043f\u0435\u0447\u0430\u0442\u044c \u0442\u0435\u043a\u0441\u0442\u0430");
    }

    @Override
    public void setMode(int scroll) throws IOException {
        // Prints scroll empty lines; zero or a negative count prints nothing.
        for (int i = 0; i < scroll; i++) {
            api.printText("");
        }
    }

    @Override
    public void reset() throws IOException {
        logger.info("Cut paper");
        api.cutReceipt((byte) 0);
    }

    @Override
    public void cut() throws IOException {
        logger.info("Partial cut paper");
        // Sends the same command and argument as reset.
        api.cutReceipt((byte) 0);
    }

    @Override
    public void feed() throws IOException {
    }

    @Override
    public void setDensity(int level) {
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        AtolState state = api.readStatus();
        PrinterStatus status = new PrinterStatus();
        // у Атола значение 0 - статус ок, пришлось проинвертировать
        status.setError(!state.isStatusOk());
        // Bit 0 of the status means paper end; the printer counts as online while bit 1 is clear.
        status.setPaperEnd(state.isBit0Set());
        status.setOnline(state.isBit1Clear());
        return status;
    }

    @Override
    public int getModelId() throws IOException {
        return 0;
    }

    @Override
    public Port getPort() {
        return api.getPort();
    }

    @Override
    public String getFirmware() {
        return "PAYKiosk";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    /**
     * Returns the cached type, querying the device only while none is cached; returns null when
     * the query answers with a nonzero error code.
     */
    private AtolType loadType() throws IOException {
        if (type == null) {
            AtolResult<AtolType> response = api.readModel();
            if (response.getErrorCode() == 0) {
                type = response.getData();
            }
        }
        return type;
    }

    @Override
    public void reserveFile(String filename, int duration) throws IOException {
        // Loads the logo from the templates/logo folder, rotates it into rows, declares the
        // graphics size and then sends the rows one by one; a WrongImageException from the image
        // code is rethrown as IOException.
        try {
            PrnImage image = BitmapLoader.loadColumns(
                    PathUtils.getFilePath("/templates/logo/" + filename));
            int offset = 0;
            RasterImage img = new RasterImage(image);
            img = img.rotate();
            if (centered) {
                // Pads each row on the left so the image sits in the middle of a 64-byte row:
                // rowBytes 40 gives offset 12 and a declared width of 52. The offset stays
                // non-negative only while rowBytes is at most 64.
                offset = 32 - img.rowBytes / 2;
                logger.debug("margin=" + offset);
            }
            // The declared width includes the padding bytes.
            api.setGraphicsSize(0, img.rowBytes + offset, img.height);
            for (int i = 0; i < img.height; i++) {
                int finalOffset = offset;//выравнивание с помощью пустышек, центрирование
                byte[] row = img.getRow(i);
                // A new array starts zeroed, so the padding bytes are already blank before the row
                // is copied in after them.
                byte[] rowBytes = new byte[finalOffset + row.length];
                System.arraycopy(row, 0, rowBytes, finalOffset, row.length);
                if (finalOffset > 0) {
                    Arrays.fill(rowBytes, 0, finalOffset - 1, (byte) 0);
                }
                api.printImage(rowBytes);
            }
        } catch (WrongImageException e) {
            throw new IOException("Wrong Image", e);
        }

    }
}
