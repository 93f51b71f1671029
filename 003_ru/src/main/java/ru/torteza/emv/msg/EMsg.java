/*
 * Turns the first byte of an application interchange profile, and the three bytes of terminal
 * capabilities, into readable strings. Each bit selected by a fixed mask is printed as "+" or "-"
 * followed by a label from the resource bundle, and the raw hex value is appended at the end.
 */
package ru.torteza.emv.msg;

import java.util.ResourceBundle;

import ru.torteza.emv.ApplicationInterchangeProfile;
import ru.torteza.emv.TerminalCapabilities;

public class EMsg {

	private static final ResourceBundle bundle = ResourceBundle.getBundle(EMsg.class.getPackage().getName() + ".messages");
	
	private EMsg() {
	
	}	
	
	public static String toString(ApplicationInterchangeProfile aip) {
		int flag = 0x01;
		StringBuilder sb = new StringBuilder();
		// The flag moves through 0x01, 0x02 up to 0x40, lowest bit first, so bit 0x80 is never
		// visited and bits clear in 0x7D are skipped.
		for (int i = 0; i < 7; i++)
		{
			if ((0x7D & flag) != 0)
			{
				if (sb.length() != 0)
					sb.append(" ");
				sb.append(((aip.getBytes()[0] & flag) != 0 ? "+" : "-") + getAIPFlag(flag));
			}
			flag <<= 1;
		}
		return sb.toString() + String.format(" | 0x%02X", aip.getBytes()[0]);
	}

	private static String getAIPFlag(int flag) {
		try {
			// For example, flag 0x04 looks up key "aip.b0.0x04"; any lookup failure gives an empty
			// label, so the sign is printed on its own.
			return bundle.getString(String.format("aip.b0.0x%02X", flag));
		} catch (Exception e) {
			return "";
		}
	}



	public static String toString(TerminalCapabilities tc) {
		int flag = 0x800000;
		byte[] b;
		// Packs the three bytes big-endian, and the & 0xFF masks stop sign extension: bytes 0x60,
		// 0x08, 0x00 give 0x600800.
		int val = (((b = tc.getCapabilities())[0] & 0xFF) << 16) + ((b[1] & 0xFF) << 8) + (b[2] & 0xFF);
		StringBuilder sb = new StringBuilder();
		// The flag moves from 0x800000 down to 0x000001, highest bit first.
		for (int i = 0; i < 24; i++)
		{
			if ((0xE0F8E8 & flag) != 0)
			{
				if (sb.length() != 0)
					sb.append(" ");
				sb.append(((val & flag) != 0 ? "+" : "-") + getTcFlag(flag));
			}
			flag >>= 1;
		}
		return sb.toString() + String.format(" | 0x%06X", val);
	}	
	
	private static String getTcFlag(int flag) {
		try {
			return bundle.getString(String.format("tc.0x%06X", flag));
		} catch (Exception e) {
			return "";
		}
	}
	
}
