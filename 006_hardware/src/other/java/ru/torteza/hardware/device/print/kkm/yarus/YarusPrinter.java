/*
 * Adapts a device driven through the shtihm Api to the BasePrinterApi contract. init calls
 * outCheck(true), and each cut calls cut(false), waits 700 ms, then calls outCheck(false). print
 * removes the formatting tags, reads the device Info once, and sends the text in pieces of up to
 * 40 characters through printString. getStatus decodes the short-status flag word into a
 * PrinterStatus.
 */
package ru.torteza.hardware.device.print.kkm.yarus;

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

public class YarusPrinter extends BasePrinterApi {
	
	private Api api;
	private Logger log;
	/**
	 * Protected so subclasses can change how tags are rendered; by default every styling tag is
	 * stripped and Br becomes a newline.
	 */
	protected Map<Tags, String> tags;
    private Info info;
	
	public YarusPrinter(SerialPort port) {
		this(new Api(port));
	}
	
	/**
	 * A null Api is rejected here, so every method can call api without a null check.
	 */
	public YarusPrinter(Api api) {
		if (api == null) {
			throw new IllegalArgumentException("Нуждаюсь в Api");
		}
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
        log.info("Захватить чек: "+api.outCheck(true));
    }

    @Override
    public void reset() throws IOException {
        
    }

    @Override
    public void dispense(int steps) throws IOException {
    }
    
	@Override
	public String getFirmware() {
		return "n/a";
	}

	@Override
	public void print(String text) throws IOException {
		if (text != null && ! text.isEmpty()) {
            // Info is stored only after a successful reply. If the request fails, it stays null
            // and is requested again on the next non-empty print.
            if (info==null) {
                Result<Info> infoResult = api.getInfo();
                if (infoResult.isOk()) {
                    info = infoResult.getData();
                }
            }
			for (Tags tag: Tags.values()) {
				String data = tags.get(tag);
                text = text.replace(tag.getString(), data == null ? "" : data);
			}
			// split into pieces of at most 40 characters per printed line
			Matcher matcher = Pattern.compile(".{1,40}").matcher(text);
			int count = 0;
			while(matcher.find()) {
				String prn = matcher.group(0);
				// Only pieces shorter than 40 characters are trimmed, so a full-width piece keeps
				// its spaces. A piece made only of spaces is still printed, as an empty string.
				if (prn.length() < 40) {
					prn = prn.trim();
				}
				log.info("Печатю строку: "+prn+", res="+api.printString(prn, false));
				count++;
				
			}
		}
	}

	@Override
	public void scroll(int scroll) throws IOException {
		log.info("Прокручиваю на "+scroll);
		// A zero or negative amount is logged but sends no feed command.
		if (scroll > 0) {
			log.info("Результат: "+api.feedCheck(scroll));
		}
	}

	@Override
	public void fullCut() throws IOException {
		api.cut(false);
		try {
			// The pause separates the cut from outCheck(false). If the thread is interrupted, the
			// interrupt flag is restored and outCheck is still sent.
			Thread.sleep(700);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		log.info("Выдача чека завершилась с результатом: "+api.outCheck(false));
	}

	@Override
	public void partialCut() throws IOException {
		api.cut(false);
		try {
			Thread.sleep(700);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		log.info("Выдача чека завершилась с результатом: "+api.outCheck(false));
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		Result<Status> statusResult = api.getShortStatus();
		PrinterStatus printerStatus = new PrinterStatus();
		if (statusResult.isOk()) {
			Status status = statusResult.getData();
			// Paper near end and paper end are reported when bits 0x2 and 0x80 are clear, and
			// online when bit 0x200 is set. For example, flags 0x282 mean paper present, not near
			// end, and online.
			printerStatus.setPaperNearEnd((status.getFlags() & 0x2)==0);
			printerStatus.setPaperEnd((status.getFlags() & 0x80)==0);
            printerStatus.setOnline((status.getFlags() & 0x200)>0);
		} else {
			log.error("Получена ошибка при запросе статуса: "+statusResult.isOk());
			// On a failed request only the error flag is set, and every other field keeps its
			// default.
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
    
    /**
     * Gives callers the same Api instance, and so the same port, for commands this class does not
     * wrap.
     */
    public Api getApi() {
    	return api;
    }
    
}
