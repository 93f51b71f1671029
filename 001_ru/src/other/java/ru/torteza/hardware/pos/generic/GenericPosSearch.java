/*
 * Probes a serial or USB port for one of several POS printer models and returns the matching
 * DeviceDescription. Both detect methods open the port, set a short timeout (300 ms after a flush
 * on serial, 20 ms on USB) and run identifyModel. They always close the port in finally, and any
 * IOException becomes a NotFoundException. identifyModel takes a numeric code from readModelCode,
 * which may send follow-up queries to refine the first reply, and maps that code to a model name
 * through a fixed table. serialSettings lists the line settings to try for each index.
 */
package ru.torteza.hardware.pos.generic;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.AbstractSearch;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.PortSearcher;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.bytes.UnsignedBytes;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

public class GenericPosSearch
extends AbstractSearch
implements PortSearcher
{
	@Override
	protected DeviceDescription detectSerial(SerialPort port) throws NotFoundException {
		try {
			port.open();
			port.flush(Flush.RxTx);
			port.setTimeout(300);
			return identifyModel((BidirectionPort) port);
		} catch (IOException e) {
			throw new NotFoundException("Not found", e);
		} finally {
			port.close();
		}
	}
	
	@Override
	public DeviceDescription detectUsb(UsbPort port) throws NotFoundException {
		try {
			port.open();
			port.setTimeout(20);
			return identifyModel((BidirectionPort) port);
		} catch (IOException e) {
			throw new NotFoundException("Not found", e);
		} finally {
			port.close();
		}
	}

	@Override
	public SerialParams[] serialSettings(int index) {
		if (index == 0)
		return new SerialParams[]{
			new SerialParams(9600,   DataBits.Eight, StopBits.One, Parity.None),
		};
		if (index == 1) 
		return new SerialParams[]{
			new SerialParams(19200,   DataBits.Eight, StopBits.One, Parity.None),
		};
		if (index == 2) 
		return new SerialParams[]{
			new SerialParams(38400,   DataBits.Eight, StopBits.One, Parity.None),
			new SerialParams(57600,   DataBits.Eight, StopBits.One, Parity.None),
			new SerialParams(115200,  DataBits.Eight, StopBits.One, Parity.None),
		};
		if (index == 3)
		return new SerialParams[]{
			new SerialParams(9600,   DataBits.Eight, StopBits.One, Parity.Even),
			new SerialParams(19200,   DataBits.Eight, StopBits.One, Parity.Even),
			new SerialParams(38400,   DataBits.Eight, StopBits.One, Parity.Even),
			new SerialParams(57600,   DataBits.Eight, StopBits.One, Parity.Even),
			new SerialParams(115200,  DataBits.Eight, StopBits.One, Parity.Even),
		};
		if (index == 4)
		return new SerialParams[]{
			new SerialParams(57600,   DataBits.Eight, StopBits.One, Parity.Mark),
		};
		return NO_SETTINGS;
	}

	@Override
	public int getTypeId() {
		return 0x31;
	}
	
	@Override
	public boolean matchesSerial(SerialPort p) {
		return checkSerial(p, 1);
	}
	
	@Override
	public PortSearcher asSearcher() {
		return this;
	}
	
	private int readModelCode(BidirectionPort port) throws IOException {
		// GS I 1: printer model id
		port.write((byte)0x1D, (byte)0x49, (byte)1);
		int code = port.readByte();
		// A first reply of 0x5D needs a follow-up field 5 query. An answer of exactly {2, 0x19}
		// turns it into 0x219 (vkp80sx), while any other or missing answer keeps 0x5D (vkp80).
		if (code == 0x5D) {
			port.write((byte)0x1D, (byte)0x49, (byte)5);
			byte[] s = port.tryRead(2);
			if (s == null) {
			} else if (s.length == 2 && s[0] == 2 && s[1] == 0x19) {
				code = 0x219;
			}
		}
		// Only the low byte is compared here, and a match switches to the two-byte id. For
		// example, a reply of {0x02, 0x05} yields (2 << 8) | 5 = 0x205, which maps to vkp80_3.
		// This path returns at once and skips the 0x75 check.
		if ((code & 0xff) == 0xff) {
			// extended two-byte model id
			port.write((byte)0x1D, (byte)0x49, (byte)-1);
			byte[] s = port.read(2);
			return (s[0] << 8) | UnsignedBytes.toInt(s[1]);
		}
		// 0x75 is accepted only when the text reply contains "PPU-7"; the code then becomes -1,
		// which identifyModel maps to ppu700. Otherwise 0x75 has no table entry and the probe
		// reports not found.
		if ((code & 0xff) == 0x75) {
			port.write((byte)0x1D, (byte)0x49, (byte)0x43);
			byte[] s = port.tryRead(20);
			
			if (s != null && new String(s).contains("PPU-7")) {
				code = -1;
			}
		}
		
		return code;
	}
	
	private DeviceDescription identifyModel(BidirectionPort port) throws IOException, NotFoundException {
		int code = readModelCode(port);
		
		switch(code) {
		case -1: // given by PPU700
			return describe("pos", "ppu700");		
		case 0x13 : 
			return describe("pos", "ppu700");
		case 0x51 : 
			return describe("pos", "cts2000");
		case 0x30 : 
			return describe("pos", "cbm1000");
		case 0x93 : 
			return describe("pos", "tg2480");
		case 0xA8 : 
			return describe("pos", "tg2480h");
		case 0x5D : 
			return describe("pos", "vkp80");		
		case 0x5E : 
			return describe("pos", "vkp80");
		case 0x205 : 
			return describe("pos", "vkp80_3");
		case 0x219 : 
			return describe("pos", "vkp80sx");
		case 0x27 :
			return describe("pos", "tup900");
		case 0x5F :
			return describe("pos", "snbct080");
		}
		// Codes with no table entry end the probe with a NotFoundException that carries the code
		// in hex.
		throw new NotFoundException("Not found: " + ByteUtil.toHexByte(code));		
	}

	@Override
	public String getUsbInfo(UsbPort port) {
		// This searcher reads no USB details and returns the same fixed text for any port.
		return "n/a";
	}
	
}
