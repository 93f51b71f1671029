/*
 * Offers the basic ccTalk commands over one Connection built on the given serial port; each
 * command sends one header and returns the reply as a string, raw bytes or nothing. open must run
 * before any command and restores the configured destination. searchDestination probes that
 * address with one short poll and falls back to address 0. A CorePlusApi shares the same
 * connection. A message bundle named after this package turns event and state codes into text, and
 * getNominal decodes three-character coin values.
 */
package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hdw.proto.cctalk.cvr.EventPair;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Ядро ccTalk протокола 
 */
public class CoreApi {

	protected final SerialPort port;
	protected final Logger log;
	/**
	 * Kept apart from the connection's destination so open can restore it after searchDestination
	 * has switched to address 0.
	 */
	private final int dest;
	protected final Connection conn;

	private final CorePlusApi corePlusApi;
	private final static ResourceBundle bundle = ResourceBundle.getBundle(CoreApi.class.getPackage().getName()+".messages");

	public CoreApi(SerialPort port, int dest, Logger log) {
		if (port == null)
			throw new NullPointerException("SerialPort");
		if (log == null)
			throw new NullPointerException("Logger");
		this.port = port;
		this.log = log;
		this.dest = dest;
		conn = new Connection(port, dest, log);
		corePlusApi = new CorePlusApi(conn, log);
	}

	public void open()throws IOException{
		port.open();
		conn.setDestinationId(dest);
	}

	/**
	 * Returns false when the configured address answers and true when only address 0 does. The
	 * fallback poll still runs with the single attempt and 350 timeout, because the finally block
	 * runs afterwards. If it also fails, its IOException propagates, and the destination stays 0
	 * until open is called again.
	 */
	public boolean searchDestination()throws IOException{
		try{
			conn.setParams(1, 350);
			simplePoll();
			return false;
		} catch(IOException ex){
			conn.setDestinationId(0);
			simplePoll();
			return true;
		} finally {
			conn.resetParams();
		}
	}

	public void close(){
		port.close();
	}

	public void simplePoll()throws IOException{
		conn.sendMessage(0xFE);
	}

	public byte[] addressPoll()throws IOException{
		return conn.sendSimpleMessage(0xFD);
	}

	public String requestManufacterId()throws IOException{
		byte[] data = conn.sendMessage(0xF6);
		// Reply bytes are decoded with the platform default charset; the same holds for the other
		// string requests below.
		return new String(data);
	}

	public String requestEquipmentCategoryId()throws IOException{
		byte[] data = conn.sendMessage(0xF5);
		return new String(data);
	}

	public String requestProductCode()throws IOException{
		byte[] data = conn.sendMessage(0xF4);
		return new String(data);
	}

	public String requestBuildCode()throws IOException{
		byte[] data = conn.sendMessage(0xC0);
		return new String(data);
	}

	public CorePlusApi getCorePlusApi(){
		return corePlusApi;
	}

	public byte[] readDataBlock(int blockNo)throws IOException{
		return conn.sendMessage(0xD7, conv(blockNo));
	}

	protected byte[] conv(int value){
		return new byte[] {BU.c(value)};
	}

	protected byte[] conv(int first, int second){
		return new byte[] {BU.c(first), BU.c(second)};
	}

	public Connection getConnection(){
		return conn;
	}
	
	/**
	 * Возвращает текстовое представление события
	 */
	public String getEventInfo(EventPair ep){
		// Looks up "coin.error." plus the event's B value; any lookup failure, such as a missing
		// key, gives the fallback text instead of an exception.
		try{
			return bundle.getString("coin.error."+ep.getB());
		} catch(Throwable ex){
			return "Unknown status "+ep;
		}
	}
	
	/**
	 * Возвращает текстовое представление состояния
	 */
	public String stateAsStr(int state){
		try{
			return bundle.getString("state."+state);
		} catch(Throwable ex){
			return "Unknown state "+state;
		}
	}
	
	/**
	 * Декодирует номинал монеты (задан строкой из трех символов с K для тысячи, M --- миллион).
	 * @param nominal Номинал записанный как ASCII символы
	 * @return значение конкретной цифрой.
	 */
	public int getNominal(String nominal){
		if (nominal == null) throw new NullPointerException("Nominal is null");
		if (nominal.length() != 3) throw new IllegalArgumentException("Nominal must be 3 characters");
		// All-digit values are plain numbers, so "100" gives 100.
		if (nominal.matches("\\d{3}"))
			return Integer.parseInt(nominal);
		int coef = 0;
		// Neither letter in a value that is not all digits leaves coef 0 and a single split part,
		// so paths[1] below throws ArrayIndexOutOfBoundsException.
		if (nominal.contains("K"))
			coef = 1000;
		else if (nominal.contains("M"))
			coef = 1000000;
		// A limit of -1 keeps trailing empty parts, so "25K" splits into "25" and "", and paths[1]
		// still exists.
		String[] paths = nominal.split("K|M", -1);
		int major = 0;
		if (paths[0].length() > 0)
			major = Integer.parseInt(paths[0]);
		int minor = 0;
		int scale = 1;
		if (paths[1].length() > 0) {
			minor = Integer.parseInt(paths[1]);
			scale = (int) Math.pow(10, paths[1].length());
		}
		// Integer arithmetic: "2K5" gives 2 * 1000 + 5 * 1000 / 10 = 2500, "K50" gives 50 * 1000 /
		// 100 = 500, and "1M5" gives 1500000.
		return major * coef + (minor * coef / scale);
	}
}
