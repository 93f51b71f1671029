/*
 * Adapts the register driver to the generic printer API. printText strips formatting tags, cuts
 * the text into lines of up to 40 characters and sends them to the driver one at a time. getStatus
 * maps the status bits from readStatus onto a PrinterStatus, while cutting and scrolling call the
 * driver directly. setConfig, feed and density do nothing, and the name, model, model id and
 * firmware getters return fixed values.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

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
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Принтер на протоколе РП-Система. Поддерживается только печать текста
 * и проверка статуса.
 */
public final class RpSystemPrinter extends BasePrinterApi {

    private RpSystemKkmDriver api;
    private Logger log;

    private Map<Tags, String> tagValues;

    private RpSystemPrinter(SerialPort port) {
	this(new RpSystemKkmDriver(port));
    }

    /**
     * @param api
     *            - экземпляр методов работы с ФР по протоколу РП-Системы
     */
    public RpSystemPrinter(RpSystemKkmDriver api) {
	if (api == null)
	    throw new IllegalArgumentException("Нуждаюсь в Api");

	this.api = api;
	this.log = Logger.getLogger("print");
	// Turns off additivity on the shared print logger, so its events stop reaching parent
	// appenders for every class that uses that logger name.
	this.log.setAdditivity(false);

	// Every formatting tag maps to an empty string because only plain text is printed; only Br
	// becomes a newline, which later splits the text into lines.
	this.tagValues = new EnumMap<>(Tags.class);
	this.tagValues.put(Tags.BoldBegin, "");
	this.tagValues.put(Tags.BoldEnd, "");
	this.tagValues.put(Tags.UnderLineBegin, "");
	this.tagValues.put(Tags.UnderLineEnd, "");
	this.tagValues.put(Tags.AlignCenter, "");
	this.tagValues.put(Tags.AlignLeft, "");
	this.tagValues.put(Tags.AlignRight, "");
	this.tagValues.put(Tags.SmallBegin, "");
	this.tagValues.put(Tags.SmallEnd, "");
	this.tagValues.put(Tags.Br, "\n");
    }

    @Override
    public final void setConfig(PrintOptions options) throws IOException {
	// в RpSystem не нужно ничего настраивать
    }

    @Override
    public final void setModel(String text) throws IOException {
	this.printText(text, 0);
    }

    @Override
    public final String getName() {
	return "n/a";
    }

    /** Печатает текст */
    public final void printText(String text, int total) throws IOException {
	// total must not be negative; a null or empty text then prints nothing.
	if (total < 0) {
	    throw new IllegalArgumentException("Total не должно быть отрицательным");
	}

	if (text != null && !text.isEmpty()) {

	    for (Tags tag : Tags.values()) {
		String data = this.tagValues.get(tag);
		// если в мапе нет данных по заданному тэгу, то заменяем его на пустую строку
		text = text.replace(tag.getString(), data == null ? "" : data);
	    }

	    // Dot does not match line breaks, so each line is cut into chunks of up to 40 characters:
	    // a 95-character line prints as 40, 40 and 15. Empty lines between breaks produce no chunk
	    // at all.
	    Pattern p = Pattern.compile(".{1,40}");
	    Matcher m = p.matcher(text);

	    int lines = 0;
	    while (m.find()) {
		String prn = m.group(0);
		// Only chunks shorter than 40 characters are trimmed, so a full chunk keeps its edge
		// spaces.
		if (prn.length() < 40)
		    prn = prn.trim();

		int res = this.api.printText(prn, false);
		this.log.info("Печатю строку: " + prn + ", res=" + res);
		// A non-zero result stops printing, and lines already sent stay printed.
		if (res != 0)
		    throw new IOException("Принтер не напечатал строку: " + prn + ", res=" + res);
		lines++;
		// Pauses 30 ms between lines sent to the register.
		ThreadUtil.sleep(30);
	    }

	    this.log.info("Всего напечатано строк: " + lines);
	}
    }

    @Override
    public final void setMode(int scroll) throws IOException {
	this.log.info("Прокручиваю на " + scroll);
	// Each scroll step prints a line of ten spaces without checking the result; zero or negative
	// values print nothing.
	if (scroll > 0) {
	    for (int j = 0; j < scroll; j++) {
		this.api.printText("          ", false);
	    }
	}
    }

    @Override
    public final void reset() throws IOException {
	// reset cuts with true and cut with false; both then wait 700 ms.
	this.api.cutPaper(true);
	ThreadUtil.sleep(700);
    }

    @Override
    public final void cut() throws IOException {
	this.api.cutPaper(false);
	ThreadUtil.sleep(700);
    }

    @Override
    public final PrinterStatus getStatus() throws IOException {
	Result<LongStatus> result = this.api.readStatus();

	PrinterStatus printerStatus = new PrinterStatus();
	if (result.isSuccess()) {
	    // Bit 0 set means offline, bit 1 paper out, bit 2 paper near end, and bit 4 or 5 marks an
	    // error.
	    byte statusByte = result.getData().getShortStatus().getPrinterState();

	    printerStatus.setError(
		    BitUtil.isBitSet(statusByte, 5) || BitUtil.isBitSet(statusByte, 4) || BitUtil.isBitSet(statusByte, 5));
	    printerStatus.setPaperNearEnd(BitUtil.isBitSet(statusByte, 2));
	    printerStatus.setPaperEnd(BitUtil.isBitSet(statusByte, 1));
	    printerStatus.setOnline(!BitUtil.isBitSet(statusByte, 0));

	} else {
	    // A failed status read yields a status with only the error flag set.
	    this.log.error("Получена ошибка при запросе статуса: " + result.getError());
	    printerStatus.setError(true);

	}

	return printerStatus;
    }

    @Override
    public final int getModelId() throws IOException {
	return 0;
    }

    @Override
    public final Port getPort() {
	return this.api.getSerialPort();
    }

    @Override
    public final String getFirmware() {
	return "РП-Система-1-ФА";
    }

    @Override
    public final String getModel() {
	return "n/a";
    }

    @Override
    public final void feed() throws IOException {
    }

    @Override
    public final void setDensity(int steps) throws IOException {
    }
}
