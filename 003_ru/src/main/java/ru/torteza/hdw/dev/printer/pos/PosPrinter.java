/*
 * Adapts a PosPrinterApi to the ManagedPrinter contract. open and close delegate to the api.
 * getDeviceInfo gathers identity, resets the printer and preloads a logo. printText turns
 * marked-up text into one or more printed documents: text passes through character replacement,
 * line-break normalisation and splitting on <cut/>, then goes to printDocument. printDocument
 * parses each part into blocks, prints them, then scrolls, cuts and ejects as the options say. The
 * optional info, image, statistics and security APIs are used only when the api returns them
 * non-null.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.ManagedPrinter;
import ru.torteza.hdw.dev.printer.OperationPrinter;
import ru.torteza.hdw.dev.printer.PrinterResources;
import ru.torteza.hdw.dev.printer.pos.block.PrintBlock;
import ru.torteza.hdw.dev.printer.pos.block.TemplateParser;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.ByteUtil;

public final class PosPrinter implements ManagedPrinter {

	private static final String VERSION = "2.0.1"; //NON-NLS

	private final String type;

	private final PosPrinterApi api;

	private final PosPrintOptions options;

	/**
	 * Assigned only in the constructor, which rejects null.
	 */
	private Logger logger;

	public PosPrinter(final String type,
					  final PosPrinterApi api,
					  final PosPrintOptions options,
					  final Logger logger) {
		super();
		if (type == null) {
			throw new NullPointerException("Type is null");
		}
		if (api == null) {
			throw new NullPointerException("PosPrinterApi is null");
		}
		if (options == null) {
			throw new NullPointerException("PosPrtOptions is null");
		}
		if (logger == null) {
			throw new NullPointerException("Logger is null");
		}

		this.type = type;
		this.api = api;
		this.options = options;
		this.logger = logger;
	}

	@Override
	public final void open() throws IOException {
		api.open();
	}


	@Override
	public final DeviceInfo getDeviceInfo() throws IOException {
		logger.info("-----------------------------------------------------------"); //NON-NLS
		DeviceInfo deviceInfo = new DeviceInfo((short) 0, type);
		deviceInfo.setPort(api.getPort());
		deviceInfo.setDriver(VERSION);
		PrinterInfoApi infoApi = api.getPrinterInfoApi();
		if (infoApi != null) {
			logger.info("Printer provides info api, request info"); //NON-NLS
			int id = infoApi.getDeviceId();
			logger.info("    Device Id: " + id + " " + String.format("(0x%02x)", id)); //NON-NLS
			String vendor = infoApi.getVendor();
			logger.info("    Vendor: " + vendor); //NON-NLS
			deviceInfo.setVendor(vendor);
			String model = infoApi.getModel();
			logger.info("    Model: " + model); //NON-NLS
			// The model is stored with the device id appended in the hex form produced by
			// ByteUtil.
			deviceInfo.setModel(model + ", " + ByteUtil.toHexByte(new int[]{id}));
			String firmware = infoApi.getFirmware();
			logger.info("    Firmware: " + firmware); //NON-NLS
			deviceInfo.setFirmware(firmware);
		}

		// A failed reset is logged and swallowed, so device info is still returned.
		try {
			logger.info("Try to reset printer"); //NON-NLS
			api.reset();
			logger.info("Success!"); //NON-NLS
		} catch (IOException e) {
			logger.info("Error: " + e.getMessage());
		}

		logger.info("Print width : " + options.getWidth()); //NON-NLS
		logger.info("Left margin : " + options.getLeftMargin()); //NON-NLS
		logger.info("Paper scroll : " + options.getScroll()); //NON-NLS
		logger.info("Eject : " + options.getEject()); //NON-NLS
		logger.info("Encoding : " + options.getEncode()); //NON-NLS

		deviceInfo.setInfo("width:" + options.getWidth()
				+ ", margin:" + options.getLeftMargin()
				+ ", scroll:" + options.getScroll()
				+ ", eject:" + options.getEject()
				+ ", enc:" + options.getEncode());
		
		ImageApi imageApi = api.getImageApi();
		if (imageApi != null) {
			logger.info("Printer support image api, load image"); // NON-NLS
			// An unreadable logo file is skipped, and any exception during loading is logged,
			// never thrown.
			File image = PrinterResources.getLogoTemplateFile("logo.png");
			if (image.canRead()) {
				try {
					imageApi.loadImage(image);
					logger.info("Success!");
				} catch (Exception e) {
					logger.error("Error on loading: " + e.getMessage()); // NON-NLS
				}
			} else {
				logger.info("Logo file is not found, skip load. Search path: "  // NON-NLS
					+ image.getAbsolutePath());
			}
		}
		return deviceInfo;
	}

	@Override
	public final void close() {
		api.disconnect();
	}

	@Override
	public final OperationPrinter getPrinter() {
		return null;
	}

	@Override
	public final void printText(String text) throws IOException {
		if (text == null) {
			throw new NullPointerException("Text is null");
		}

		String pt = text;

		// Each configured character is swapped for its replacement before any markup is processed.
		for (Map.Entry<Character, Character> pair : PrinterEncodings.getReplaces().entrySet()) {
			pt = pt.replace(pair.getKey(), pair.getValue());
		}

		PrinterReader statisticApi = api.getStatisticApi();
		printStatistics(statisticApi);

		// <!br> directly before <br> or a line break removes both, joining the lines. The
		// remaining CRLF and LF become <br>, with CRLF handled first so no stray CR is left. Then
		// <cut/> splits the documents. Example: "A<!br>\nB\nC<cut/>D" yields "AB<br>C" and "D".
		String[] docs = pt
				.replace("<!br><br>", "")
				.replace("<!br>\r\n", "")
				.replace("<!br>\n", "")
				.replace("\r\n", "<br>")
				.replace("\n", "<br>")
				.split("<cut/>");

		// split drops trailing empty strings, so a text made only of <cut/> marks yields an empty
		// array, which skips security and the closing statistics.
		if (docs.length > 0) {
			Task2 securityApi = api.getSecurityApi();

			if (securityApi != null) {
				logger.info("Printer supports security api, process it"); // NON-NLS
				securityApi.execute();
			}

			// The flag clears after the first array element even when that element is blank, so
			// with parts "" and "X" the printed X still waits 5 s.
			boolean firstDoc = true;
			try {
				for (String szDoc : docs) {
					if (!szDoc.trim().isEmpty()) {
						if (!firstDoc) {
							Thread.sleep(5000); //Add delay
						}
						printDocument(szDoc, 0);
					}
					if (firstDoc) {
						firstDoc = false;
					}
				}
				Thread.sleep(1000); //Add delay before read statistic
				printStatistics(statisticApi);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void printStatistics(PrinterReader statisticApi) throws IOException {
		if (statisticApi != null) {
			logger.info("Printer statistics:"); // NON-NLS
			logger.info("    Paper length : " + statisticApi.readReply()); // NON-NLS
			logger.info("    Cuts number  : " + statisticApi.readStatus()); // NON-NLS
			logger.info("    Retracting   : " + statisticApi.readError()); // NON-NLS
			logger.info("    Power up     : " + statisticApi.readData()); // NON-NLS
		}
	}

	private void printDocument(String template, int cutOption) throws IOException, InterruptedException {
		logger.info("Init printer: " + options); // NON-NLS
		api.initPrinter();

		logger.info("Process text (len=" + template.length() + "): " + template); // NON-NLS

		List<PrintBlock> blocks = TemplateParser.parseTemplate(template, logger);
		logger.info("Blocks count: " + blocks.size()); // NON-NLS
		for (PrintBlock block : blocks) {
			logger.info("Print block: " + block); // NON-NLS
			block.print(api);
		}

		if (options.getScroll() > 0) {
			logger.info("Make scroll: " + options.getScroll()); // NON-NLS
			api.scroll(options.getScroll());
		}

		// Long templates wait half a millisecond per character before the cut: 3000 characters
		// sleep 1500 ms, and 1000 or fewer skip the wait.
		if (template.length() > 1000) {
			int time = (int) (template.length() * 0.5);
			logger.info("Sleep: " + time + " ms"); // NON-NLS
			Thread.sleep(time);
		}
		logger.info("Cut"); // NON-NLS
		api.cut(cutOption);
		if (options.getEject() > 0) {
			logger.info("Eject document " + options.getEject()); // NON-NLS
			api.eject(options.getEject());
		}
		logger.info("Print done"); // NON-NLS
	}

	@Override
	public final DeviceState getState() throws IOException {
		DeviceState ds = api.getStatusApi();
		// With getUsePneSensor() false, flags 5 (binary 101) become 4, and class and state are
		// copied unchanged.
		if (!options.getUsePneSensor()) {
			// sensor not used: drop flag bit 0
			ds = new DeviceState(ds.getDeviceClass(), ds.getState(), ds.getFlags() & ~1);
		}
		return ds;
	}

	@Override
	public final short getDeviceType() {
		return 0;
	}
}
