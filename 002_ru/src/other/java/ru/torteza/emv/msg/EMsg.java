/*
 * Turns EMV profile bytes into readable flag lists. Each shown bit is printed as "+label" or
 * "-label", with the label looked up in the "messages" resource bundle of this package, and the
 * raw hex value is appended. Two layouts are handled: the first byte of the Application
 * Interchange Profile, and the three-byte Terminal Capabilities.
 */
package ru.torteza.emv.msg;

import java.util.ResourceBundle;

import ru.torteza.emv.ApplicationInterchangeProfile;
import ru.torteza.emv.TerminalCapabilities;

public class EMsg {
	/**
	 * Loaded once when the class initialises; a missing bundle makes class loading fail.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(EMsg.class.getPackage().getName() + ".messages");

	/**
	 * Walks bits 0 to 6 of the first AIP byte, lowest first. For example, 0x19 gives "+" for bits
	 * 0, 3 and 4 and "-" for bits 2, 5 and 6, followed by " | 0x19".
	 */
	public static String toString(ApplicationInterchangeProfile aip) {
		int flag = 0b1;

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 7; i++) {
			// The mask 0b1111101 skips bit 1 and prints the other six bits.
			if ((0b1111101 & flag) != 0) {
				if (sb.length() != 0) {
					sb.append(" ");
				}
				sb.append(((aip.getBytes()[0] & flag) != 0 ? "+" : "-")).append(getAIPFlag(flag));
			}
			flag <<= 1;
		}
		return sb.toString() + String.format(" | 0x%02X",aip.getBytes()[0]);
	}

	/**
	 * Keys look like "aip.b0.0x04"; a key the bundle lacks yields an empty label instead of an
	 * exception.
	 */
	private static String getAIPFlag(int flag) {
		try {
			return bundle.getString(String.format("aip.b0.0x%02X", flag));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Joins the three capability bytes big-endian into a 24-bit value, then walks from bit 23 down
	 * to bit 0.
	 */
	public static String toString(TerminalCapabilities tc) {
		int flag = 0b100000000000000000000000;
		byte[] caps = tc.getCapabilities();
		// Masking each byte with 0xFF stops sign extension; without it, a byte such as 0x80 would
		// turn into a negative int and corrupt the higher bits.
		int val = ((caps[0] & 0xFF)<<16) + ((caps[1] & 0xFF)<<8) + (caps[2] & 0xFF);

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 24; i++) {
			// The mask selects 12 bits: 23 to 21, 15 to 11, 7 to 5, and 3. Any other bit is
			// neither printed nor looked up.
			if ((0b1110_0000_1111_1000_1110_1000 & flag) != 0) {
				if (sb.length() != 0) {
					sb.append(" ");
				}
				sb.append(((val & flag) != 0 ? "+" : "-")).append(getTcFlag(flag));
			}
			flag >>= 1;
		}
		return sb.toString() + String.format(" | 0x%06X",val);
	}

	/**
	 * Keys use six hex digits, such as "tc.0x800000" for bit 23; a missing key yields an empty
	 * label.
	 */
	private static String getTcFlag(int flag) {
		try {
			return bundle.getString(String.format("tc.0x%06X", flag));
		} catch (Exception e) {
			return "";
		}
	}

}
