package ru.torteza.io;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Базовые операции в области обработки байтов
 *
 */
public final class ByteUtil
{
	/**
	 * Стандартная длина строк в Dump-представлении массивов
	 */
	public static final int DEFAULT_LINESIZE = 32;

	/**
	 * Порядок байт
	 */
	public enum ByteOrder {
		BigEndian, LittleEndian
	};

	/**
	 * Кастомный Tokenizer для реализации
	 * различного разделения байтов в дампе.
	 * <br><br>
	 * По умолчанию применяется простейший вариант
	 * - пробелы.
	 */
	private static final Tokenizer SIMPLE = new SimpleTokenizer();

	/**
	 * Работа с ASCII-массивами.
	 */
	public static final class Ascii {
		//Допустимые печатные символы помимо латинских букв и цифр
		private static final String PRINTABLE = "/-:.,_$%\\()[]<> ";

		/**
		 * Проверка соответствия n-ного количества
		 * байт ASCII-НАБОРУ ЦИФР (0-9)
		 * 
		 * @param data набор байтов для проверки
		 * @param offset смещение с начала
		 * @param length количество проверяемых байт
		 * @return boolean
		 */
		public static boolean isDigitString(byte[] data, int offset, int length) {
			// There is no bounds check: a range past the end of data throws
			// ArrayIndexOutOfBoundsException. A length of 0 returns true.
			for(int i=0; i<length; i++) {
				byte b = data[offset + i];
				if (b < '0' || b > '9')
					return false;
			}
			return true;
		}

		/**
		 * Проверка соответствия массива байтов ASCII-НАБОРУ ЦИФР (0-9)
		 * 
		 * @param data набор байтов для проверки
		 * @return boolean
		 */
		public static boolean isDigitString(byte[] data) {
			return isDigitString(data, 0, data.length);
		}

		/**
		 * Проверка на возможные символы ASCII-СТРОКИ.
		 * 
		 * @param ch байт-символ
		 * @return
		 */
		public static boolean isStringChar(char ch) {
			// Only ASCII letters, digits and the PRINTABLE characters count. toString shows every
			// other character as '?'.
			if (ch >= 'a' && ch <= 'z' ||
				ch >= 'A' && ch <= 'Z' ||
				ch >= '0' && ch <= '9' )
				return true;

			return PRINTABLE.indexOf(ch) >= 0;
		}

		/**
		 * Преобразование ASCII-массива в строчное представление с фильтрацией
		 * их {@link isStringChar}
		 * 
		 * @param data
		 * @return
		 */
		public static String toString(byte[] data) {
			return toString(data, 0);
		}

		/**
		 * Побайтовый разбор n-ного количества байтов. По умолчанию используется
		 * фильтрация символов в Ascii-строке
		 * 
		 * @param data массив байтов
		 * @param start старт с какого индекса
		 * @return Строка
		 */
		public static String toString(byte[] data, int start) {
			return toString(data, start, data.length - start);
		}

		/**
		 * Преобразует массив в строковое представление, используя по умолчанию
		 * {@link isStringChar}}
		 * 
		 * @param data массив байтов
		 * @param start смещение с начала
		 * @param len длина
		 * @return Строка
		 */
		public static String toString(byte[] data, int start, int len) {
			// start must lie inside data, so an empty array always throws here, even with len 0.
			if (start >= data.length)
				throw new IllegalArgumentException("The array length is smaller than the start index");
			if (start + len > data.length)
				throw new IllegalArgumentException("The array length is smaller than the start index and len");

			StringBuilder sb = new StringBuilder();
	
			//отрезаем нули в конце
			int j = start + len;
			// Trailing zero bytes are dropped before printing. For example, 41 42 00 00 gives
			// "AB", and a range of only zeros gives an empty string.
			loop:
			while (j > start) {
				if (data[j - 1] == 0) {
					j--;
					continue loop;
				}
	
				//печатаем
				for(int i = start; i < j; i++) {
					// The cast sign-extends, so bytes 0x80..0xFF become chars from 0xFF80 up and
					// print as '?'.
					char symbol = (char)data[i];
					sb.append(Ascii.isStringChar(symbol) ? symbol : '?');
				}
				break loop;
			}
	
			return sb.toString();
		}
	}

	/**
	 * Операции с порядком байт Big-Endian.
	 */
	public static final class BigEndian {
		public static int getInt(byte[] data, int start, int length) {
			return ByteUtil.getInt(data, start, length, ByteOrder.BigEndian);
		}
		public static long getLong(byte[] data, int start, int length) {
			return ByteUtil.getLong(data, start, length, ByteOrder.BigEndian);
		}
		public static void store(long data, int len, byte[] dest, int offset) {
			ByteUtil.store(data, len, dest, offset, ByteOrder.LittleEndian);
		}
		public static byte[] store(long data, int len) {
			if (len < 1 || len > 8)
				throw new IllegalArgumentException("Length must be in range 1..8");

			byte[] res = new byte[len];
			store(data, len, res, 0);
			return res;
		}
	}

	/**
	 * Операции с порядком байт Little-Endian.
	 */
	public static final class LittleEndian {
		public static int getInt(byte[] data, int start, int length) {
			return ByteUtil.getInt(data, start, length, ByteOrder.LittleEndian);
		}
		public static long getLong(byte[] data, int start, int length) {
			return ByteUtil.getLong(data, start, length, ByteOrder.LittleEndian);
		}
		public static void store(long data, int len, byte[] dest, int offset) {
			ByteUtil.store(data, len, dest, offset, ByteOrder.BigEndian);
		}
		public static byte[] store(long data, int len) {
			if (len < 1 || len > 8)
				throw new IllegalArgumentException("Length must be in range 1..8");

			byte[] res = new byte[len];
			store(data, len, res, 0);
			return res;
		}
	}

	//========================================

	public static String toString(int... data) {
		if (data == null || data.length == 0)
			return "null";
		if (data.length == 1)
			return String.format("%02x", data[0]);
		else
			return "<not ready>";
	}

	/**
	 * Метод преобразования числа в строковое представление 
	 * ввиде HEX-представления.
	 * Префикс 0x
	 * 
	 * @param data
	 * @return строка вида 0x0a
	 */
	public static String to0xString(int data) {
		// %02x sets only a minimum width: 10 gives 0x0a, and 300 gives 0x12c.
		return String.format("0x%02x", data);
	}

	//========================================

	/**
	 * Преобразование набора HEX-данных в строку байтов.
	 * По умолчанию используется фильтрация, в которой 
	 * разделение байтов осуществляется пробелом
	 * 
	 * @param data
	 * @return 
	 */
	public static String toString(byte... data) {
		if (data == null)
			return "";

        return toString(data, 0, data.length, DEFAULT_LINESIZE);
    }

	/**
	 * Преобразование набора HEX-данных в строку-представление
	 * по кастомизированному правилу разделения.
	 * 
	 * @param data набор байтов
	 * @param tokenizer
	 * @return
	 */
	public static String toString(Tokenizer tokenizer, byte... data)
	{
		if (data == null)
			return "";

		return toString(data, 0, data.length, DEFAULT_LINESIZE, tokenizer);
	}
	/**
	 * Пытаемся распарсить наборы данных
	 * из коллекции в массив для последующей
	 * распечатки.
	 * 
	 * В связи с этим обхода коллекции, в массив,
	 * а позже этот массив отправляется на отработку
	 * в строчную функцию {@link ByteUtil.toString} данная
	 * функция может оказаться достаточно медленной!
	 * 
	 * @param data
	 * @return
	 */
	public static String toString(Collection<Byte> data) {
		if (data == null || data.isEmpty())
			return "";

		// The collection is first copied into an array, which adds one extra pass over the data.
		return toString(convert(data), 0, data.size(), DEFAULT_LINESIZE);
	}

	public static String toString(byte[] data, int lineSize) {
		if (data == null)
			return "";

		return toString(data, 0, data.length, lineSize);
	}

	public static List<Byte> add(byte[] src, List<Byte> dst) {
		for (byte b: src)
			dst.add(b);

		return dst;
	}

    public static String toString(byte[] data, int offset, int len) {
        return toString(data, offset, len, DEFAULT_LINESIZE);
    }

    public static String toString(byte[] data, int offset, int len, int lineSize) {
        return toString(data, offset, len, lineSize, SIMPLE);
    }

    /**
     * Основная функция, преобразующая байты в строку.
     * Байты разделяются токенами tokenizer, через каждые lineSize
     * байт вставляется перенос строки.
     * 
     * @param data
     * @param offset
     * @param len
     * @param lineSize
     * @param tokenizer
     * @return
     */
    public static String toString(byte[] data, int offset, int len, int lineSize, Tokenizer tokenizer) {
		if (data == null)
			return "";

		final StringBuilder sb = new StringBuilder();

        // A token goes before every byte except the first. After every lineSize bytes a newline
        // follows that token. For example, 33 bytes with lineSize 32 give 32 bytes, a space, a
        // newline, then the last byte. When len > 1, lineSize must not be 0, or the modulo throws
        // ArithmeticException.
        for(int i=0; i < len; i++) {
            if (sb.length() > 0)
                sb.append(tokenizer.getToken(i, len));

            if (i > 0 && i % lineSize == 0)
                sb.append('\n');

            // A Byte argument is formatted unsigned, so -1 prints as ff.
            sb.append(String.format("%02x", data[offset + i]));
        }

        return sb.toString();
    }

	public static String toString(byte[]... data) {

		if (data == null)
			return "";

		final StringBuilder sb = new StringBuilder();

		int total = 0;
		for(byte[] arr: data) {
			for(int i=0; i<arr.length; i++) {
				// Here the newline replaces the space instead of following it. A null inner array
				// throws NullPointerException.
				if (total > 0 && total % DEFAULT_LINESIZE == 0)
					sb.append('\n');
				else if (sb.length() > 0)
					sb.append(' ');
				
				sb.append(String.format("%02x", arr[i]));
				total++;
			}
		}

		return sb.toString();
	}

	/**
	 * Проверить на присутствие байта в массиве данных.
	 * 
	 * @see exist()
	 * @param data массив
	 * @param bt байт
	 * @return Boolean Если совпадение, иначе - нет.
	 */
	public static boolean exist(byte[] data, byte bt) {
		return exist(data, 0, bt);
	}

	public static boolean exist(byte[] data, int start, byte bt) {
		for(int i=start; i<data.length; i++)
			if (data[i] == bt)
				return true;

		return false;
	}

	/**
	 * Проверка массива байтов на старт с префикса.
	 * 
	 * @param data
	 * @param prefix
	 * @return
	 */
	public static boolean startWith(byte[] data, byte... prefix) {
		// prefix must not be null. An empty prefix matches any non-null data.
		if (data == null || data.length < prefix.length)
			return false;

		for(int i=0; i<prefix.length; i++)
			if (data[i] != prefix[i])
				return false;

		return true;
	}

	//========================================
	// ПРЕОБРАЗОВАНИЕ МАССИВОВ
	//========================================

	public static byte[] union(byte[]... data)
	{
		// The first pass adds up the lengths so the result is allocated only once.
		int len = 0;
		for (byte[] d : data)
			len += d.length;

		byte[] res = new byte[len];

		int start = 0;
		for (byte[] d : data) {
			System.arraycopy(d, 0, res, start, d.length);
			start += d.length;
		}

		return res;
	}

	public static ByteHolder getByteHolder(byte[] req, int offset, int length) {
		return new ByteHolder(getPiece(req, offset, length));
	}

	public static byte[] getPiece(byte[] req, int offset) {
		return getPiece(req, offset, req.length - offset);
	}

	public static byte[] getPiece(byte[] req, int offset, int length) {
		// The result is a copy, so later changes to req do not reach it.
		final byte[] res = new byte[length];
		System.arraycopy(req, offset, res, 0, length);

		return res;
	}

	/**
	 * Беззнаковое значение байта.
	 * Устаревший вариант {@link #toInt(byte)}.
	 * 
	 * @param data байт
	 * @return значение 0..255
	 */
	@Deprecated
	public static int convert(byte data) {
		// Masking gives the unsigned value: (byte)0xF0 becomes 240, not -16.
		return ((0xFF) & data);
	}

	public static int toInt(byte data) {
		 return ((0xFF) & data);
	}

	public static int toInt(byte[] data, int index) {
		return toInt(data[index]);
	}

	/**
	 * Преобразование младших 8 бит числа в байт
	 * 
	 * @param data
	 * @return
	 */
	public static byte toByte(int data) {
		// Only the low 8 bits are kept: 0x1FF becomes (byte)0xFF, which is -1.
		return (byte)(0xFF & data);
	}

	/**
	 * То же, что {@link #toByte(int)}
	 */
	public static byte convert(int data) {
		return (byte)(0xFF & data);
	}

	public static List<Byte> convert(byte[] data) {
		final List<Byte> res = new LinkedList<Byte>();
		for(byte b: data)
			res.add(b);
		
		return res;
	}

	public static byte[] convert(Collection<Byte> data) {
		final byte[] res = new byte[data.size()];
		
		int i=0;
		// A null element throws NullPointerException when it is unboxed.
		for(Byte b: data)
			res[i++] = b;

		return res;
	}

	public static int getInt(byte[] data, int start, int length, ByteOrder byteOrder) {
		// At most 4 bytes fit in an int. Four bytes with the top bit set give a negative result.
		checkLen(length, 1, 4);

		int res = 0;
		for(int i=0; i<length; i++)
			res = (res << 8) + (ByteUtil.convert(data[getIndex(start, length, i, byteOrder)]));

		return res;
	}

	public static long getLong(byte[] data, int start, int length, ByteOrder byteOrder) {
		checkLen(length, 1, 8);

		// Up to 8 bytes fit. Eight bytes with the top bit set give a negative long.
		long res = 0;
		for(int i=0; i<length; i++)
			res = (res << 8) + (ByteUtil.convert(data[getIndex(start, length, i, byteOrder)]));

		return res;
	}

	public static void store(byte[] src, byte[] dst, int offset) {
		System.arraycopy(src, 0, dst, offset, src.length);
	}

	private static void store(long data, int len, byte[] dest, int offset, ByteOrder byteOrder) {
		// The lowest byte is written first, at the position getIndex returns for i. Bits beyond
		// len bytes are dropped. For example, 0x0102 with len 2 and ByteOrder.BigEndian is stored
		// as 02 01.
		for(int i=0; i<len; i++) {
			dest[getIndex(offset, len, i, byteOrder)] = (byte)(0xFFL & data);
			data >>= 8;
		}
	}

	private static void checkLen(int length, int min, int max) {
		if (length < min || length > max)
			throw new IllegalArgumentException("Length must be in range "+min+".."+max);
	}

	private static int getIndex(int start, int length, int i, ByteOrder byteOrder) {
		// For LittleEndian, i counts back from the last byte of the range: start 0, length 4 and i
		// 0 give index 3.
		if (byteOrder == ByteOrder.BigEndian)
			return start + i;
		else
			return start + length - i - 1;
	}
	//========================================
	//ПРЕОБРАЗОВАНИЕ КОНТЕИНЕРОВ
	//========================================
	/**
	 * Преобразование строки с группировкой символов (резделенных пробелами или
	 * переносом строки) в массив из hex - значений
	 * 
	 * @return hex-код
	 */
	public static byte[] convert(String data) {
		// Only spaces and '\n' are removed. A trailing odd digit is ignored, and a pair that is
		// not hex throws NumberFormatException.
		String pData=data.replaceAll(" |\n", "");
		byte[] res=new byte[pData.length()/2];
		for(int i=0;i<(pData.length()/2);i++) {
			res[i]=(byte)Integer.parseInt(pData.substring(i*2, i*2+2),16);
		}
		return res;
	}

	public static byte[] toByteArray (int... values) {
		if (values.length == 0)
			return new byte[0];
		if (values.length == 1)
			return new byte[] {ByteUtil.convert(values[0])};

		byte[] res = new byte[values.length];
		// Each value keeps only its low 8 bits, so 256 is stored as 0.
		for(int i=0; i<values.length; i++)
			res[i] = ByteUtil.convert(values[i]);

		return res;
	}

	public static byte[] toByteArray (Collection<Byte> collection) {
		return convert(collection);
	}
	//----------------------------------------

    private static class SimpleTokenizer implements Tokenizer {

        @Override
        public char getToken(int pos, int totalLen) {
            return ' ';
        }

    }
}
