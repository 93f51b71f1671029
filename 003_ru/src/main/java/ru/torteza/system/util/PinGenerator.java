/*
 * Builds and checks 16-digit PINs. generate() mixes ten random digits with the current month and
 * year, hashes those 14 digits with CRC8, and splices the two checksum digits into fixed slots.
 * isValid removes those slots and compares them with a fresh checksum.
 */
package ru.torteza.system.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.kc7bfi.jflac.util.CRC8;

/**
 * Создает шестнадцатизначный PIN-код из случайных цифр, месяца и года;
 * две цифры контрольной суммы стоят на шестой и двенадцатой позициях
 */
public final class PinGenerator {

	private static final SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
	private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yy");

	public static String generate() {
		Date now = new Date();
		SecureRandom random = new SecureRandom();
		// nextInt() gives at most 10 digits, so zero-padding to width 10 makes the slicing below
		// work on a fixed-length string.
		String pin = String.format("%010d", Math.abs(random.nextInt()));
		// The body is 3 random digits, MM, 3 random digits, yy, then 4 random digits, 14
		// characters in all; for example random "0123456789" in March 2024 gives "01203345246789".
		pin = pin.substring(0, 3) + monthFormat.format(now) + pin.substring(3, 6) + yearFormat.format(now) + pin.substring(6);
		String mac = checksum(pin);
		// Indexes 0-4, mac digit 1, indexes 5-9, mac digit 2, then the last 4 give 16 digits. The
		// month ends up at indexes 3-4 and the year at 9-10.
		return pin.substring(0, 5) + mac.substring(0, 1) + pin.substring(5, 10) + mac.substring(1) + pin.substring(10);
	}

	public static boolean isValid(String pin) {
		if (pin == null) {
			return false;
		} else if (pin.length() == 12) {
			// A 12-character PIN uses a different layout: its checksum digits sit at indexes 3 and
			// 7, and the other 10 characters are hashed.
			String calculate = pin.substring(0, 3) + pin.substring(4, 7) + pin.substring(8);
			String existMac = pin.substring(3, 4) + pin.substring(7, 8);
			return existMac.equals(checksum(calculate));
		} else if (pin.length() == 16) {
			String calculate = pin.substring(0, 5) + pin.substring(6, 11) + pin.substring(12);
			String existMac = pin.substring(5, 6) + pin.substring(11, 12);
			return existMac.equals(checksum(calculate));
		} else {
			return false;
		}
	}

	private static String checksum(String sample) {
		byte[] dataForCRC = sample.getBytes();
		int value = CRC8.calc(dataForCRC, dataForCRC.length);
		// A bitwise AND with 99 (binary 1100011) keeps the result between 0 and 99, so %02d always
		// gives two digits. For example, CRC 200 & 99 = 64 gives "64".
		int longChecksum = 99 & value;
		return String.format("%02d", longChecksum);
	}

}
