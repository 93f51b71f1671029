/*
 * Packs and unpacks 7-bit characters in octets, written as hex strings. Eight 7-bit characters fit
 * into seven octets, and each octet carries bits from two neighbouring characters. The two
 * decoders share the same bit loop: one builds bytes and reads them as UTF-8, the other prints
 * each recovered character as uppercase hex.
 */
package ru.torteza.hardware.device.modem;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public class PDUUtils {
	public static String encodePDU(String input) {
		if (input == null) return null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			// t is the number of low bits of the next character that go into this octet's high
			// end.
			int t = i % 8 + 1;
			// Every eighth character has already been fully moved into the previous seven octets,
			// so it produces no octet.
			if (t == 8) continue;
			int c = input.charAt(i);
			// Drops the low i%8 bits that the previous octet already carried.
			c = c >> i % 8;
			int oc = c;
			int b = 0;
			if (i < input.length() - 1) {
				b = (input.charAt(i + 1)) & ((1 << t) - 1);
			}
			// Example "hi": i=0 gives 0x68 | (1<<7) = e8; i=1 gives 0x69>>1 = 34, so the result is
			// "e834". Characters must be below 128 to keep two hex digits per octet.
			c = (b << (8 - t)) | c;
			sb.append(String.format("%02x", c));
		}
		return sb.toString();
	}

	/**
	 * В символе должно быть 7 бит!
	 * 1111 1111 (255)
	 * 0111 1111 (127)
	 * 0011 1111 (63)
	 * 0001 1111 (31)
	 * 0000 1111 (15)
	 * 0000 0111 (7)
	 *
	 * @param input hexadecimal string
	 * @return decoded string
	 */
	public static String decodePDU(String input) {
		if (input == null) return null;
		int d = 0;
		int b = 0;
		List<Byte> data = new LinkedList();
		// An odd trailing hex digit is ignored.
		for (int i = 0; i < input.length() / 2; i++) {
			int bt = Integer.parseInt(input.substring(i * 2, i * 2 + 2), 16) & 0xFF;
			// Decoding "e834": d=0 gives 0x68 with carry 1; d=1 gives (0x34&0x3F)<<1|1 = 0x69, so
			// the result is "hi".
			int c = (bt & ((1 << (7 - d)) - 1)) << d | b;
			b = bt >> (7 - d);
			data.add((byte) c);
			d++;
			// After seven octets, the carry holds a whole eighth character, and it is emitted.
			if (d == 7) {
				data.add((byte) b);
				d = 0;
				b = 0;
			}
		}
		byte[] res = new byte[data.size()];
		for (int j = 0; j < data.size(); j++) {
			res[j] = data.get(j);
		}

		try {
			return new String(res, "UTF-8");
		} catch (UnsupportedEncodingException ex) {

		}
		return "";
	}

	/**
	 * В символе должно быть 7 бит!
	 * 1111 1111 (255)
	 * 0111 1111 (127)
	 * 0011 1111 (63)
	 * 0001 1111 (31)
	 * 0000 1111 (15)
	 * 0000 0111 (7)
	 *
	 * @param input hexadecimal string
	 * @return decoded characters as a hexadecimal string
	 */
	public static String decodePDUtoHex(String input) {
		if (input == null) return null;
		int d = 0;
		int b = 0;
		StringBuilder sb = new StringBuilder();
		// Same loop as decodePDU, but each 7-bit value is appended as two uppercase hex digits.
		for (int i = 0; i < input.length() / 2; i++) {
			int bt = Integer.parseInt(input.substring(i * 2, i * 2 + 2), 16) & 0xFF;
			int c = (bt & ((1 << (7 - d)) - 1)) << d | b;
			b = bt >> (7 - d);
			sb.append(String.format("%02X", c));
			d++;
			if (d == 7) {
				sb.append(String.format("%02X", b));
				d = 0;
				b = 0;
			}
		}

		return sb.toString();
	}
}
