/*
 * Adapts a serial-port device reached through TreasurerApi to the BasePrinterApi contract. The
 * constructor wraps the port in the API and builds a tag table that turns every formatting tag
 * into nothing, except the line-break tag, which becomes a newline. print removes the tags, then
 * splits the text on newlines. Lines starting with "@qr " or "@barcode " go to the QR or Code 128
 * commands, and every other line is sent in chunks of maxLen characters. getStatus turns the
 * device's short state into a PrinterStatus, while init, reset and dispense do nothing.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

public class TreasurerPrinter extends BasePrinterApi {
	
	private TreasurerApi api;
	private Logger log;
	private Map<Tags, String> tags;
	private TreasurerType treasurerType;
	/**
	 * May be null, in which case print uses a width of 42 characters.
	 */
	private Integer maxLen;
	
	public TreasurerPrinter(SerialPort port, Integer maxLen) {
		if (port == null) {
			throw new IllegalArgumentException("Нуждаюсь в порте");
		}
		// Every print, cut and status call goes through this API, and getConnection hands back its
		// port.
		this.api = new TreasurerApi(port);
		this.maxLen = maxLen;
		
		log = Logger.getLogger("print");
        // The logger is looked up by name, so turning off additivity affects every user of the
        // "print" logger: its events no longer reach parent appenders.
        log.setAdditivity(false);
		// This device gets no styling markup, so the styling tags map to empty strings and are
		// stripped; Br becomes "\n", which print later splits on.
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
    public void reset() throws IOException {
        
    }

    @Override
    public void dispense(int steps) {
    }

    @Override
	public String getFirmware() {
		return "n/a";
	}

	@Override
	public void print(String text) throws IOException {
		log.info("Печатаю текст");
		int count = 0;
		if (text != null && ! text.isEmpty()) {
			for (Tags tag: Tags.values()) {
				String data = tags.get(tag);
                // A tag with no entry in the map is removed, not left in the text.
                text = text.replace(tag.getString(), data == null ? "" : data);
			}
            int textLen = maxLen != null ? maxLen : 42;
            // The width is pushed to the API on every call, so it matches the chunk size used
            // below.
            api.setMaxLen(textLen);
            // String.split drops trailing empty strings, and an empty line in the middle gives
            // zero chunks below, so blank lines print nothing.
            for (String line: text.split("\n")) {
                if (line.startsWith("@qr ")) {
                    String qr = line.substring(4);
                    log.info("Print QR = "+qr);
                    log.info("Print QR status = "+api.printQR(qr));
                    // QR lines add to the printed-line count, but barcode lines do not.
                    count++;
                } else if (line.startsWith("@barcode ")) {
                    String data = line.substring(9);
                    log.info("Print barcode = "+data);
                    log.info("Print barcode status = "+api.printCode128(data));
                } else {
                    // long lines are printed in chunks of textLen characters
                    for (int i = 0; i < line.length() / textLen + (line.length()%textLen == 0 ? 0 : 1); i++) {
                        String pie = line.substring(i*textLen, Math.min(line.length(), (i+1)*textLen));
                        // The result code is only logged, so a failing chunk does not stop the
                        // remaining lines.
                        int res = api.printText(pie, 1, 1, 0);
                        log.info("Печатаю строку: "+pie+", результат="+res);
                        count++;
                    }
                }
            }
		}
		log.info("Всего напечатано строк: "+count);
		log.info("Закончил печать текста");
	}
    
	@Override
	public void scroll(int scroll) throws IOException {
        // Each step prints one empty text line, and a zero or negative count prints nothing.
        for (int i=0; i<scroll; i++) {
            api.printText("");
        }
	}

	@Override
	public void fullCut() throws IOException {
		log.info("Cut paper");
		api.cutPaper((byte) 0);
	}

	@Override
	public void partialCut() throws IOException {
		log.info("Partial cut paper");
		// Sends the same cutPaper argument as fullCut.
		api.cutPaper((byte) 0);
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		TreasurerShortState state = api.getShortState();
		PrinterStatus printerStatus = new PrinterStatus();
		// The error flag is set when any of status bits 0–6 is set, because isWork masks with 127.
		printerStatus.setError(! state.isWork());
        printerStatus.setPaperEnd(state.isPaperEnd());
        printerStatus.setOnline(state.isPrinterConnected());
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
        return "PAYKiosk";
    }

    @Override
    public String getModel() {
    	return "n/a";
    }

    /**
     * Caches the device type after the first query that reports error 0. On an error it returns
     * null and asks again on the next call.
     */
    private TreasurerType getType() throws IOException {
        if (treasurerType==null) {
            TreasurerResult<TreasurerType> result = api.getKkmType();
            if (result.getError()==0) {
                treasurerType = result.getData();
            }
        }
        return treasurerType;
    }

}
