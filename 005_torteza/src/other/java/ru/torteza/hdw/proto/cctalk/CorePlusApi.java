/*
 * Sends the extended ccTalk requests over a Connection its caller supplies, usually the one
 * CoreApi shares; the logger is only null-checked. Commands sent with checkSupport true give null
 * when the device does not reply. Their raw replies are printed to standard output, and these
 * methods return 0 whatever arrives.
 */
package ru.torteza.hdw.proto.cctalk;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.utils.BU;

public class CorePlusApi {

	private Connection conn;

	public CorePlusApi(Connection conn, Logger log) {
		if (conn == null)
			throw new NullPointerException("ccTalkConnection");
		if (log == null)
			throw new NullPointerException("Logger");
		this.conn = conn;
	}

	public int requestSerialNumber()throws IOException{
		//0xF2
		byte[] data = conn.sendMessage(0xF2);
		// Needs at least 3 reply bytes, least significant first: bytes 01 02 03 give
		// 0x030201 = 197121.
		return (data[0]&0xFF) + ((data[1]&0xFF)<<8) + ((data[2]&0xFF)<<16);
	}

	public byte[] requestSerialNumber2()throws IOException{
		return conn.sendMessage(0xF2);
	}

	public String requestSoftwareRevision()throws IOException{
		byte[] data = conn.sendMessage(0xF1);
		return new String(data);
	}

	public DataStorage requestRequestDataStorageAvailability()throws IOException{
		byte[] data = conn.sendMessage(0xD8);
		// The reply must hold at least five bytes, one for each DataStorage field.
		return new DataStorage(data[0], data[1], data[2], data[3], data[4]);
	}

	public int requestCreationDate()throws IOException{
		// The reply, or null if the device does not support the command, is discarded; the result
		// is always 0.
		conn.sendMessage(0xC4, true);
		return 0;
	}

	public int calculateRomChecksum()throws IOException{
		byte[] data = conn.sendMessage(0xC5, true);
		if (data != null)
			System.out.println(BU.toString(data));
		return 0;
	}
	
	public int requestLastModificationDate()throws IOException{
		byte[] data = conn.sendMessage(0xC3, true);
		if (data != null)
			System.out.println(BU.toString(data));
		return 0;
	}
	
	public int requestEncryptionSupport()throws IOException{
		// Sends a fixed 6-byte data block; only the printed reply shows the outcome, since the
		// method returns 0.
		byte[] data = conn.sendMessage(0x6F, new byte[] {(byte)0xAA, 0x55, 0x00, 0x00, 0x55, (byte)0xAA}, true, null, null);
		if (data != null)
			System.out.println(BU.toString(data));
		return 0;
	}

}
