/*
 * Static helpers that decode device byte buffers into unsigned integers and dates, and that look
 * up error texts in a resource bundle.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import ru.torteza.hardware.utils.ByteUtils;

public final class ComepayUtils {
	private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("ddMMyy");
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("ssmmHHddMMyy");

	public final static String errorMessage(int error) {
		final ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.comepay.messages");
		try {
			// The key is the decimal code, so error 5 looks up "5"; a missing key or any other
			// failure falls back to the "undefined" entry.
			return bundle.getString(String.format("%d", error));
		} catch (Throwable e) {
			return bundle.getString("undefined");
		}
	}

	public final static int readUInt16LE(byte[] src, int pos) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234, while readUInt16BE on the same bytes gives
		// 0x3412.
		return (src[pos + 1] & 0xff) << 8 | (src[pos] & 0xff);
	}

	public final static int readUInt16BE(byte[] src, int pos) {
		return (src[pos] & 0xff) << 8 | (src[pos + 1] & 0xff);
	}

	public final static long readUInt(byte[] src, int sidx, int len) {
		long l = 0;
		for (int i = 0; i < len; i++)
			l = l << 8 | (src[sidx + len - i - 1] & 0xff);
		return l;
	}

	// смещение фиксировано (424), sidx не используется
	public final static long readBillSumm(byte[] src, int sidx) {
		return readUInt(src, 424, 4);
	}

	public final static Date readDate(byte[] src, int sidx) throws ParseException {
		final byte[] data = new byte[3];
		System.arraycopy(src, 18, data, 0, data.length);
		return shortDateFormat.parse(ByteUtils.toHexString(data));
	}

	public final static Date readDateTime(byte[] src, int sidx) throws ParseException {
		final byte[] time = new byte[3];
		final byte[] date = new byte[3];
		System.arraycopy(src, sidx, time, 0, time.length);
		System.arraycopy(src, sidx + 4, date, 0, date.length);

		// Three time bytes and, after one skipped byte, three date bytes become hex text that must
		// read as seconds, minutes, hours, day, month and year digits.
		return dateTimeFormat.parse(ByteUtils.toHexString(time) + ByteUtils.toHexString(date));
	}
}
