/*
 * Drives the VKP80 printer family on top of BaseApi, serving as its own info, image, statistic,
 * font-loading and, when the device passes a handshake, security API. Model, firmware and counters
 * come from Custom-specific extractors that share the one port; status comes from a state
 * extractor. Font bitmaps go out as a single raw command. A challenge–response exchange on the
 * port decides whether a SecurityApi is offered, and its first result is cached. Subclasses reuse
 * all of this by passing their own printer id to the four-argument constructor.
 */
package ru.torteza.hardware.pos.vkp80;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.pos.CustomBdInfoExtractor;
import ru.torteza.hardware.pos.CustomBdStateExctractor;
import ru.torteza.hardware.pos.CustomBdStatisticExtractor;
import ru.torteza.hardware.pos.InfoExtractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.StatisticExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.LoadFontApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.SecurityApi;
import ru.torteza.hdw.dev.printer.pos.StatisticApi;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.io.utils.BU;

public class Api extends BaseApi  
	implements InfoApi, StatisticApi, LoadFontApi, SecurityApi{
	
	/**
	 * Left non-final and protected; subclasses write to it directly, as the vkp80sx variant does
	 * for QR and image output.
	 */
	protected BidirectionPort port;
	protected final Logger log;
	private final StatisticExtractor statExtr;
	private final InfoExtractor infoExtr;
	private final StateExtractor stateExtr;  
	

	public Api(SerialPort port, PosPrtOptions options, Logger log) {
		this(port, options, "vkp80", log);
	}

	public Api(UsbPort port, PosPrtOptions options, Logger log) {
		this(port, options, "vkp80", log);
	}

	public Api(BidirectionPort port, PosPrtOptions options, String prnId, Logger log) {
		super(port, options, prnId, log);
		this.port = port;
		this.log = log;
		statExtr = new CustomBdStatisticExtractor(port);
		infoExtr = new CustomBdInfoExtractor(port);
		stateExtr = new CustomBdStateExctractor(port, log);
	}

	public PosPrinterState getStatus() throws IOException{
		return stateExtr.getState();
	}

	@Override
	public InfoApi getInfoApi() {
		return this;
	}

	@Override
	public ImageApi getImageApi() {
		return this;
	}

	@Override
	public StatisticApi getStatisticApi() {
		return this;
	}

	@Override
	public LoadFontApi getLoadFontApi() {
		return this;
	}
	
	@Override
	public String getVendor() throws IOException{
		return "Custom";
	}
	
	@Override
	public int getModelId()throws IOException{
		return infoExtr.getModelId();
	}
	
	@Override
	public String getModel() throws IOException{
		return infoExtr.getModel();
	}
	
	@Override
	public String getFirmware() throws IOException{
		return infoExtr.getFirmware();
	}
	
	@Override
	public String getPrintedLength() throws IOException {
		return statExtr.getPrintedLength();
	}
	
	@Override
	public String getCutsNumber() throws IOException {
		return statExtr.getCutsNumber(); 
	}
	@Override
	public String getRetrackingNumber() throws IOException{
		return statExtr.getRetrackingNumber();
	}
	@Override
	public String getPowerUpNumber() throws IOException {
		return statExtr.getPowerUpNumber();
		
	}

	@Override
	public void load(int width, int hight, byte character, byte[] bitMap) throws IOException{
		// The height is cut to whole 8-dot bands before sizing. For example, width 12 and height
		// 24 give 6 + 3 * 12 = 42 bytes: six header bytes, then the bitmap.
		byte[] command = new byte[6 + (hight/8) * width];
		command[0] = 0x1B;
		command[1] = 0x26;
		command[2] = (byte)(hight/8);
		// The same character code goes in both slots, so each call defines exactly one glyph.
		command[3] = character;
		command[4] = character;
		command[5] = (byte)width;
		// The whole bitMap is copied. A bitmap longer than (hight/8) * width makes arraycopy throw
		// IndexOutOfBoundsException, and a shorter one leaves the remaining bytes zero.
		System.arraycopy(bitMap, 0, command, 6, bitMap.length);
		port.write(command); 
	}
	
	/**
	 * Sends a 3-byte request, reads a 4-byte challenge, writes the 7-byte answer from formAns and
	 * reads a 1-byte reply. Any IOException, including a read timeout, yields false. The final
	 * reply is only logged, so true means the exchange completed, not that the device accepted the
	 * answer.
	 */
	private boolean checkSecurity(){
		try{
			log.info("send req");
			port.write(new byte[]{0x1C, 0x24, 0x52});
			byte[] res = port.read(4);
			log.info("<<" + BU.toString(res));
			res = formAns(res);
			log.info(">>" + BU.toString(res));
			port.write(res);
			log.info("<<" + BU.toString(port.read(1)));
			return true;
		} catch(IOException ex){
			return false;
		}
	}
	
	/**
	 * Requires at least 4 challenge bytes. The answer begins 1C 24 57, followed by four values
	 * mixed from the challenge; Java applies ^ before |, so the last one is (in[3] ^ in[0]) |
	 * 0x4B. For challenge 01 02 03 04 the four values are 0xFC, 0x05, 0x00 and 0x4F.
	 */
	private byte[] formAns(byte[] in){
		byte res[] = new byte[7];
		res[0] = 0x1C;
		res[1] = 0x24;
		res[2] = 0x57;
		res[3] = BU.c((in[1] & in[3]) | (in[2] ^ 0xFF));
		res[4] = BU.c((in[0] & 0x4B) ^ in[3]);
		res[5] = BU.c((in[2] ^ in[1]) & 0xB4);
		res[6] = BU.c(in[3] ^ in[0] | 0x4B);
		return res;
	}
	
	/**
	 * null means the handshake has not run yet; after the first getSecurityApi call it holds that
	 * result for the life of the object.
	 */
	private Boolean useSecurity;
	@Override
	public SecurityApi getSecurityApi() {
		if (useSecurity == null)
			useSecurity = checkSecurity();  
		// A failed first handshake makes every later call return null without probing again.
		return this.useSecurity ? this : null;
	}
	
	@Override
	public void process() {
		// Runs the handshake on every call, ignores its result and leaves the cached useSecurity
		// unchanged.
		checkSecurity();
	}
}
