/*
 * Drives a receipt printer through the payonline Api over a serial port. Printing strips the
 * formatting tags and splits the text into lines. Lines starting with "@qr " or "@barcode " become
 * QR or Code128 codes, and all other lines go out in 40-character pieces. Device info is read
 * once, on the first non-empty print, and cached to decide whether to pad the receipt with blank
 * lines. Status is derived from flag bits of the short status, and each cut waits 700 ms.
 */
package ru.torteza.hardware.device.print.kkm.payonline;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.payonline.Api;
import ru.torteza.hardware.proto.payonline.Result;
import ru.torteza.hardware.proto.payonline.Status;
import ru.torteza.hardware.proto.shtihm.Info;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class PayonlinePrinter extends BasePrinterApi {
	private Api api;
	private Logger log;
	/**
	 * Every tag maps to empty text except Br, which becomes a newline. This strips styling, and
	 * the newline is what the later split breaks lines on.
	 */
	protected Map<Tags, String> tags;
	/**
	 * Cached after the first non-empty print and never refreshed; it is used only for the padding
	 * check.
	 */
	private Info info;

	public PayonlinePrinter(SerialPort port) {
		this(new Api(port));
	}

	public PayonlinePrinter(Api api) {
		if (api == null)
			throw new IllegalArgumentException(
					"Нуждаюсь в Api");
		this.api = api;
		log = Logger.getLogger("print");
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
	 * total counts lines the caller adds after this text, so it reduces the padding; the
	 * one-argument print passes zero.
	 */
	public void print(String text, int total) throws IOException {
		if (total < 0)
			throw new IllegalArgumentException(
					"Total не должно быть отрицательным");
		log.info("Печатаю текст");
		if (text != null && !text.isEmpty()) {
			if (info == null)
				info = (Info) api.getInfo().getData();
			for (Tags tag : Tags.values()) {
				String data = tags.get(tag);
				// A tag missing from the map is replaced with empty text rather than left in
				// place.
				text = text.replace(tag.getString(), data == null ? "" : data);
			}

			int j = 0;
			// split drops trailing empty strings, so trailing blank lines are neither printed nor
			// counted in j.
			for (String line : text.split("\n")) {
				if (line.startsWith("@qr ")) {
					String qr = line.substring("@qr ".length());
					log.info("Print QR = " + qr);
					log.info("Print QR status = " + api.printQR(qr));
					j++;
					continue;
				}
				if (line.startsWith("@barcode ")) {
					String data = line.substring("@barcode ".length());
					log.info("Print barcode = " + data);
					log.info("Print barcode status = "
							+ api.printCode128(data, 70));
					j++;
					continue;
				}
				// Строка печатается кусками по 40 символов
				for (int i = 0; i < line.length() / 40
						+ (line.length() % 40 == 0 ? 0 : 1); i++) {
					String pie = line.substring(i * 40,
							Math.min(line.length(), (i + 1) * 40));
					log.info("Печатю строку: " + pie + ", res="
							+ api.printString(pie, false));
					j++;
				}
			}
			log.info("Всего напечатано строк: " + j);
			// Для модели 15 чек добивается пустыми строками до 22 строк
			if (info != null && info.getModel() == 0x0F) {
				log.info("Прокручиваю на " + (22 - j - total));
				// With j=15 and total=4, three blank lines are printed; if j+total is 22 or more,
				// the loop prints nothing.
				for (int k = 0; k < (22 - j - total); k++) {
					api.printString("          ", false);
				}
			}
		}
	}

	@Override
	public void scroll(int scroll) throws IOException {
		log.info("Прокручиваю на " + scroll);
		// A zero or negative scroll prints nothing.
		if (scroll > 0) {
			for (int j = 0; j < scroll; j++) {
				api.printString("          ", false);
			}
		}
	}

	@Override
	public void fullCut() throws IOException {
		api.cut(true);
		// The call blocks for 700 ms after the cut command before returning.
		ThreadUtil.sleep(700);
	}

	@Override
	public void partialCut() throws IOException {
		api.cut(false);
		ThreadUtil.sleep(700);
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		Result<Status> result = api.getShortStatus();
		PrinterStatus printerStatus = new PrinterStatus();
		if (result.isOk()) {
			Status status = result.getData();
			// Both flags are read as active-low: paper near end is reported when bit 0x02 is
			// clear, and paper end when bit 0x80 is clear.
			printerStatus.setPaperNearEnd((status.getFlags() & 0x02) == 0);
			printerStatus.setPaperEnd((status.getFlags() & 0x80) == 0);
		} else {
			log.error("Получена ошибка при запросе статуса: " + result.isOk());
			// On a failed request, only the error flag is set here; the paper flags are left at
			// their defaults.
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
