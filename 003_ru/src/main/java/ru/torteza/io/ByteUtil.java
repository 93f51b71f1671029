/*
 * Static helpers that turn bytes into hex or printable text, build byte arrays from ints, hex text
 * or boxed collections, and read or write unsigned multi-byte values in either byte order. Hex
 * output goes through formatHex: two lowercase digits per byte, separated by spaces, with a line
 * break every defaultLineSize bytes. Numeric reads and writes share byteIndex, which maps a
 * position counted from the most significant byte to an array index for the chosen ByteOrder. The
 * nested EndianCodec and FixedWidthCodec wrap those routines with fixed widths and orders.
 * PrintableBytes maps bytes to characters and puts '?' in place of anything outside letters,
 * digits and a short symbol list.
 */
package ru.torteza.io;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class ByteUtil {

	public static enum ByteOrder {
		BigEndian,
		LittleEndian
	}

	/**
	 * Bytes per line in hex dumps; it is not final, but nothing here changes it.
	 */
	private static int defaultLineSize = 32;

	static final class SpaceDelimiter implements CharSource {
		private SpaceDelimiter() {
		}

		@Override
		public final char next() {
			return ' ';
		}
	};

	private static final CharSource separator = new SpaceDelimiter();

	/**
	 * Prohibited for instantiation
	 */
	private ByteUtil() {
	}

	/**
	 * Convert integer to 16-decimal byte
	 */
	public static String toHexByte(final int... data) {
		// Formats only the first argument and throws ArrayIndexOutOfBoundsException when given
		// none. A negative int prints all eight digits, e.g. -1 gives "ffffffff".
		return String.format("%02x", data[0]);
	}

	public static String toHexLiteral(final int data) {
		// Example: 10 gives "0x0a".
		return String.format("0x%02x", data);
	}

	/**
	 * Convert byte array to string representation in 16-decimal view
	 */
	public static String toHexString(final byte... data) {
		// Null and empty arrays both yield "": the first by the check, the second because the loop
		// never runs.
		if (data == null) {
			return "";
		}
		return toHexString(data, 0, data.length, defaultLineSize);
	}

	/**
	 * Convert byte array to string representation in 16-decimal view
	 * 
	 * @param tokenizer
	 *            delimiter source
	 * @param data
	 *            data to represent
	 */
	private static String toHexStringWithDelimiter(final CharSource tokenizer, final byte... data) {
		if (data == null) {
			return "";
		}
		return formatHex(data, 0, data.length, defaultLineSize, tokenizer);
	}

	/**
	 * Convert collection of bytes to string representation
	 */
	public static String toHexString(final Collection<Byte> data) {
		// Unboxes into an array first, so a null element throws NullPointerException.
		if (data == null || data.isEmpty()) {
			return "";
		}
		return toHexString(toByteArray(data), 0, data.size(), defaultLineSize);
	}

	private static String toHexString(final byte[] data, final int lineSize) {
		if (data == null) {
			return "";
		}
		return toHexString(data, 0, data.length, lineSize);
	}

	private static List<Byte> appendBytes(final byte[] src, final List<Byte> dst) {
		for (byte b : src) {
			dst.add(b);
		}
		return dst;
	}

	private static String toHexString(final byte[] data, final int offset, final int len) {
		return toHexString(data, offset, len, defaultLineSize);
	}

	private static String toHexString(final byte[] data, final int offset, final int len, final int lineSize) {
		return formatHex(data, offset, len, lineSize, separator);
	}

	private static String formatHex(final byte[] data, final int offset, final int len, final int lineSize,
			final CharSource tokenizer) {
		if (data == null) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			if (i > 0 && i % lineSize == 0) {
				sb.append('\n');
			}
			sb.append(String.format("%02x", data[offset + i]));
		}
		return sb.toString();
	}

	/**
	 * Pack all given arrays and convert to string representation
	 */
	public static String toHexStringJoined(final byte[]... data) {
		// Counts bytes across all arrays, so line breaks fall every 32 bytes of the joined data.
		// Example: two 20-byte arrays break before the 13th byte of the second. At a break the
		// newline replaces the space instead of following it. A null element array throws
		// NullPointerException.
		if (data == null) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		int total = 0;
		for (byte[] arr : data) {
			for (int i = 0; i < arr.length; i++) {
				if (total > 0 && total % defaultLineSize == 0) {
					sb.append('\n');
				} else if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(String.format("%02x", arr[i]));
				total++;
			}
		}
		return sb.toString();
	}

	private static boolean containsByte(final byte[] data, final byte value) {
		for (byte b : data) {
			if (b == value) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsByte(final byte[] data, int offset, final byte value) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] == value) {
				return true;
			}
		}
		return false;
	}

	private static boolean startsWith(final byte[] data, final byte... prefix) {
		// An empty prefix matches any non-null array; data shorter than the prefix never matches.
		if (data == null || data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two passes: sum the lengths, then copy each part at a running offset. Example: [1,2] and [3]
	 * give [1,2,3]. A null part throws NullPointerException.
	 */
	public static byte[] concat(final byte[]... data) {
		int total = 0;
		for (byte[] part : data) {
			total += part.length;
		}
		final byte[] res = new byte[total];
		int offset = 0;
		for (byte[] part : data) {
			System.arraycopy(part, 0, res, offset, part.length);
			offset += part.length;
		}
		return res;
	}

	private static HexBytes wrapRange(final byte[] req, final int offset, final int length) {
		return new HexBytes(copyRange(req, offset, length));
	}

	private static byte[] copyFrom(final byte[] data, final int offset) {
		// An offset equal to data.length yields an empty array.
		return copyRange(data, offset, data.length - offset);
	}

	/**
	 * Copy a range of bytes into a new array
	 */
	private static byte[] copyRange(final byte[] req, final int offset, final int length) {
		// System.arraycopy throws IndexOutOfBoundsException if the range runs past the source.
		final byte[] res = new byte[length];
		System.arraycopy(req, offset, res, 0, length);
		return res;
	}

	@Deprecated
	public static int toUnsigned(final byte data) {
		return ((int) data) & 0xff;
	}

	public static int toUnsignedInt(final byte data) {
		// Masking undoes sign extension: (byte) 0x80 becomes 128, not -128.
		return (data) & 0xff;
	}

	private static int unsignedAt(final byte[] data, final int index) {
		return ((int) data[index]) & 0xff;
	}

	public static byte toByte(final int data) {
		// Keeps only the low 8 bits: 0x1ff becomes (byte) 0xff, which is -1.
		return (byte) data;
	}

	public static byte lowByte(final int data) {
		return (byte) data;
	}

	private static List<Byte> toByteList(final byte[] data) {
		final List<Byte> res = new LinkedList<>();
		for (byte b : data) {
			res.add(b);
		}
		return res;
	}

	/**
	 * Convert collection of bytes to array of bytes
	 */
	public static byte[] toByteArray(final Collection<Byte> data) {
		// A null element throws NullPointerException when it is unboxed.
		final byte[] res = new byte[data.size()];
		int i = 0;
		for (Byte b : data) {
			res[i++] = b.byteValue();
		}
		return res;
	}

	/**
	 * Accumulates from the most significant byte, shifting 8 bits per step. Example: bytes 12 34
	 * give 0x1234 big-endian and 0x3412 little-endian. With length 4 a top byte of 0x80 or more
	 * gives a negative int.
	 */
	public static int readUnsigned(final byte[] data, int start, final int length, final ByteOrder byteOrder) {
		checkLength(length, 1, 4);
		int res = 0;
		for (int i = 0; i < length; i++) {
			res = (res << 8) + (data[byteIndex(start, length, i, byteOrder)] & 0xff);
		}
		return res;
	}

	/**
	 * Same as readUnsigned but in a long; with length 8 a top byte of 0x80 or more gives a
	 * negative long.
	 */
	public static long readUnsignedLong(final byte[] data, int start, final int length, final ByteOrder byteOrder) {
		checkLength(length, 1, 8);
		long res = 0;
		for (int i = 0; i < length; i++) {
			res = (res << 8) + ((long) (data[byteIndex(start, length, i, byteOrder)] & 0xff));
		}
		return res;
	}

	public static final class EndianCodec {

		private EndianCodec() {
		}

		public static int readUInt16LE(final byte[] data, final int start, final int length) {
			return ByteUtil.readUnsigned(data, start, 2, ByteOrder.LittleEndian);
		}

		public static void writeBigEndian(long data, final int len, final byte[] dest, final int offset) {
			ByteUtil.writeLong(data, len, dest, offset, ByteOrder.BigEndian);
		}

		private static long readLongLE(final byte[] data, int start, final int length) {
			return readUnsignedLong(data, start, length, ByteOrder.LittleEndian);
		}

		/**
		 * Keeps the low len bytes, most significant first: 0x1234 with len 2 gives [12 34], with
		 * len 1 gives [34].
		 */
		private static byte[] toBytes(long data, final int len) {
			if (len <= 0 || len > 8) {
				throw new IllegalArgumentException("Length must be in range 1..8");
			}
			final byte[] res = new byte[len];
			writeBigEndian(data, len, res, 0);
			return res;
		}
	}

	public static final class FixedWidthCodec {

		private FixedWidthCodec() {
		}

		public static int readUInt24BE(final byte[] data, final int start, final int length) {
			return ByteUtil.readUnsigned(data, start, 3, ByteOrder.BigEndian);
		}

		public static long readUInt48BE(final byte[] data, final int start, final int length) {
			return ByteUtil.readUnsignedLong(data, start, 6, ByteOrder.BigEndian);
		}

		private static void writeLittleEndian(final long data, final int len, final byte[] dest, final int offset) {
			ByteUtil.writeLong(data, len, dest, 0, ByteOrder.LittleEndian);
		}

		private static byte[] toBytesLittleEndian(long data, final int len) {
			if (len <= 0 || len > 8) {
				throw new IllegalArgumentException("Length must be in range 1..8");
			}
			final byte[] res = new byte[len];
			writeLittleEndian(data, len, res, 0);
			return res;
		}
	}

	private static void copyInto(final byte[] src, final byte[] dst, final int offset) {
		System.arraycopy(src, 0, dst, offset, src.length);
	}

	/**
	 * Writes from the least significant byte upward; byteIndex places it. Example: 0x010203, len
	 * 3, offset 0 gives [01 02 03] big-endian and [03 02 01] little-endian. Bits above len*8 are
	 * dropped.
	 */
	private static void writeLong(long data, final int len, final byte[] dest, final int offset, final ByteOrder byteOrder) {
		for (int i = 0; i < len; i++) {
			long offs = 0xffL;
			dest[byteIndex(offset, len, len - i - 1, byteOrder)] = (byte) (data & offs);
			data = data >> 8;
		}
	}

	private static void checkLength(int length, int min, int max) {
		// Rejects lengths below 1 or above max, so the int and long readers never shift a value
		// past their width.
		if (length <= 0 || length > max) {
			throw new IllegalArgumentException("Length must be in range " + Integer.valueOf(1) + ".."
					+ Integer.valueOf(max));
		}
	}

	private static int byteIndex(int start, int length, int i, ByteOrder byteOrder) {
		// i counts from the most significant byte. Example: start 4, length 2, i 0 maps to index 4
		// big-endian and 5 little-endian.
		return byteOrder == ByteOrder.BigEndian ? start + i : start + length - i - 1;
	}

	public static final class PrintableBytes {
		/**
		 * Punctuation and the space character accepted by isPrintable besides ASCII letters and
		 * digits.
		 */
		private static final String ALLOWED_SYMBOLS = "/-:.,_$%\\()[]<> ";

		private PrintableBytes() {
		}

		private static boolean isDigitRange(final byte[] data, final int offset, final int length) {
			byte b;
			for (int i = 0; i < length; i++) {
				b = data[i + 0];
				if (b < 0x30 || b > 0x39) {
					return false;
				}
			}
			return true;
		}

		private static boolean isDigits(final byte[] data) {
			byte b;
			for (int i = 0; i < data.length; i++) {
				b = data[i + 0];
				if (b < 0x30 || b > 0x39) {
					return false;
				}
			}
			return true;
		}

		public static boolean isPrintable(final char ch) {
			// Only ASCII letters, digits and ALLOWED_SYMBOLS pass; tab, '@' and non-ASCII
			// characters do not.
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				return true;
			}
			if (ALLOWED_SYMBOLS.indexOf(ch) >= 0) {
				return true;
			}
			return false;
		}

		private static String toPrintableString(final byte[] data) {
			// Trailing zero bytes are dropped, then each remaining byte is cast to char. Negative
			// bytes sign-extend to chars above 0xff and become '?'. Example: 41 42 00 00 gives
			// "AB", 41 00 42 gives "A?B". An empty array throws IllegalArgumentException.
			final int start = 0;
			final int end = data.length;
			if (start >= data.length) {
				throw new IllegalArgumentException("The array length is smaller than the start index");
			}
			if (start + end > data.length) {
				throw new IllegalArgumentException("The array length is smaller than the start index and len");
			}
			final StringBuilder sb = new StringBuilder();
			int realLen = start + end;
			// trim trailing zero bytes
			while (realLen > start && data[realLen - 1] == 0) {
				realLen--;
			}
			char ch;
			for (int i = start; i < realLen; i++) {
				ch = (char) data[i];
				sb.append(isPrintable(ch) ? ch : '?');
			}
			return sb.toString();
		}

		private static String toPrintableString(byte[] data, int start) {
			return toPrintableString(data, 0, data.length);
		}

		private static String toPrintableString(byte[] data, int start, int len) {
			// Same mapping over data[start..start+len). Trimming stops at start, so an all-zero
			// range gives "".
			if (start >= data.length) {
				throw new IllegalArgumentException("The array length is smaller than the start index");
			}
			if (start + len > data.length) {
				throw new IllegalArgumentException("The array length is smaller than the start index and len");
			}
			StringBuilder sb = new StringBuilder();
			int realLen = start + len;
			// trim trailing zero bytes
			while (realLen > start && data[realLen - 1] == 0x0) {
				realLen--;
			}
			for (int i = start; i < realLen; i++) {
				char ch = (char) data[i];
				sb.append(isPrintable(ch) ? ch : '?');
			}
			return sb.toString();
		}
	}

	public static byte[] fromHex(final String data) {
		// Strips spaces and newlines, then parses digit pairs; this reverses toHexString output.
		// Example: "0a ff" gives [0x0a, (byte) 0xff]. With an odd digit count the last digit is
		// ignored, and a non-hex pair throws NumberFormatException.
		final String str = data.replaceAll(" |\n", "");
		final byte[] res = new byte[str.length() / 2];
		for (int i = 0; i < str.length() / 2; i++) {
			res[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
		}
		return res;
	}

	public static byte[] fromInts(final int... values) {
		// Each int keeps its low 8 bits, so 256 becomes 0 and 255 becomes (byte) -1.
		if (values.length == 0) {
			return new byte[0];
		}
		if (values.length == 1) {
			return new byte[] { (byte) values[0] };
		}
		final byte res[] = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			res[i] = (byte) values[i];
		}
		return res;
	}

	/**
	 * Convert collection of bytes to array of bytes
	 */
	public static byte[] unboxBytes(final Collection<Byte> data) {
		return toByteArray(data);
	}

}
