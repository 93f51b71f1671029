/*
 * Adapts a cash register reached through Api to the generic printer interface of BasePrinterApi.
 * Text passed to print has its formatting tags replaced and is cut into pieces of at most 40
 * characters. Each piece is sent with api.printString, and scroll feeds blank strings the same
 * way. init calls api.outCheck(true), and each cut waits 700 ms before calling
 * api.outCheck(false). Device info is fetched on the first non-empty print and reused for the
 * padding that only model 15 gets.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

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
import ru.torteza.hardware.proto.shtihm.Api;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.hardware.proto.shtihm.Result;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Реализация принтера для ККМ Штрих по протоколу Штрих-М.
 */
public class ShtrihPrinter extends BasePrinterApi {

	private Api api;

	private Logger log;

	/**
	 * Replacement text for each tag, used by print. The formatting tags map to empty strings, so
	 * they are stripped from the text. Br becomes a newline, which later ends a printed line. A
	 * tag missing from the map is also replaced by an empty string.
	 */
	protected Map<Tags, String> tags;

	/**
	 * Null until the first non-empty print. If getData returns null, the info is requested again
	 * on the next call.
	 */
	private Info info;

	public ShtrihPrinter(SerialPort port) {
		this(new Api(port));
	}

	public ShtrihPrinter(Api api) {
		if (api == null) {
			throw new IllegalArgumentException("Нуждаюсь в Api");
		}
		this.api = api;
		log = Logger.getLogger("print");
		// With additivity off, messages from the "print" logger reach only that logger's own
		// appenders and do not pass to its parents.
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
		tags.put(Tags.Br, "\n");
	}

	@Override
	public void init(PosPrinterOptions options) throws IOException {
		log.info("Захватить чек: " + api.outCheck(true));
	}

	@Override
	public void print(String text) throws IOException {
		print(text, 0);
	}

	@Override
	public String getFirmware() {
		return "n/a";
	}

	/**
	 * total is subtracted from the blank-line padding on model 15 and has no other effect. A
	 * negative total throws; null or empty text returns before the device is touched.
	 */
	public void print(String text, int total) throws IOException {
		if (total < 0) {
			throw new IllegalArgumentException(
				"Total не должно быть отрицательным");
		}
		if (text == null || text.isEmpty()) {
			return;
		}

		if (info == null) {
			info = (Info) api.getInfo().getData();
		}

		// заменить тэги
		for (Tags tag : Tags.values()) {
			String data = tags.get(tag);
			// Each tag string is replaced everywhere in the text, in the order of Tags.values().
			text = text.replace(tag.getString(), data == null ? "" : data);
		}

		int lines = 0;
		// The '.' does not match line terminators, so a chunk also ends at each newline, and the
		// newlines themselves are never sent. A 95-character line yields chunks of 40, 40 and 15
		// characters.
		Matcher m = Pattern.compile(".{1,40}").matcher(text);
		while (m.find()) {
			String prn = m.group(0);
			// Only a chunk shorter than 40 characters is trimmed. A full 40-character chunk keeps
			// its leading and trailing spaces.
			if (prn.length() < 40) {
				prn = prn.trim();
			}
			log.info("Печатаю строку: " + prn + ", res="
				 + api.printString(prn, false));
			lines++;
		}
		log.info("Всего напечатано строк: " + lines);

		// для модели 15 добиваем чек пустыми строками до 22 строк
		if (info != null && info.getModel() == 15) {
			// Pads up to 22 lines. With 5 chunks and a total of 10, it prints 7 blank strings;
			// when lines plus total is 22 or more, the loop does not run.
			log.info("Прокручиваю на " + (22 - lines - total));
			for (int i = 0; i < 22 - lines - total; i++) {
				api.printString("          ", false);
			}
		}
	}

	@Override
	public void scroll(int scroll) throws IOException {
		log.info("Прокручиваю на " + scroll);
		// A zero or negative scroll prints nothing.
		if (scroll > 0) {
			for (int i = 0; i < scroll; i++) {
				api.printString("          ", false);
			}
		}
	}

	@Override
	public void fullCut() throws IOException {
		api.cut(true);
		// partialCut runs the same sequence and differs only in the argument passed to cut.
		ThreadUtil.sleep(700);
		log.info("Выдача чека завершилась с результатом: " + api.outCheck(false));
	}

	@Override
	public void partialCut() throws IOException {
		api.cut(false);
		ThreadUtil.sleep(700);
		log.info("Выдача чека завершилась с результатом: " + api.outCheck(false));
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		Result<Status> result = api.getShortStatus();
		PrinterStatus printerStatus = new PrinterStatus();
		if (result.isOk()) {
			Status res = result.getData();
			// A cleared bit signals each condition: bit 1 clear means paper near end, and bit 7
			// clear means paper end. Flags of 0x82 report neither.
			printerStatus.setPaperNearEnd((res.getFlags() & (1 << 1)) == 0);
			printerStatus.setPaperEnd((res.getFlags() & (1 << 7)) == 0);
		} else {
			log.error("Получена ошибка при запросе статуса: " + result.isOk());
			// After a failed request the paper fields are not set at all, and only the error flag
			// is raised.
			printerStatus.setError(true);
		}
		return printerStatus;
	}

	@Override
	public int getModelId() throws IOException {
		return 0;
	}

	@Override
	public Port getConnection() {
		return api.getPort();
	}

	@Override
	public String getVendor() {
		return "Штрих-М";
	}

	@Override
	public String getModel() {
		return "n/a";
	}

	@Override
	public void reset() throws IOException {
	}

	@Override
	public void dispense(int steps) throws IOException {
	}
}
