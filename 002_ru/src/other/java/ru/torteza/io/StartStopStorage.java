package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Storage, считывающий пакет от стартового байта до стопового,
 * с дочитыванием после стопового байта add байт хвоста.<br>
 * Байты перед стартовым пропускаются, но не более depth штук.
 * 
 */
public class StartStopStorage implements Storage 
{
	private final List<Byte> buf = new LinkedList<Byte>();

	// Настройки
	private final byte start;
	private final int depth;
	private final int maxLen;
	private final byte stop;
	private final int add;

	/**
	 * Байты, прочитанные до стартового
	 */
	private List<Byte> garbage = null;

	public StartStopStorage(byte start, byte stop, int add) {
		// The defaults allow up to 24 bytes to be skipped before the start byte and a packet of up
		// to 128 bytes.
		this(start, 24, 128, stop, add);
	}

	/**
	 * @param start стартовый байт запроса
	 * @param depth Глубина чтения начального байта
	 * @param max
	 * @param stop
	 * @param add
	 */
	public StartStopStorage(byte start, int depth, int max, byte stop, int add) {
		if (depth <= 0 || depth > 255)
			throw new IllegalArgumentException("Depth is wrong: "+depth+", value must be in range [0..255]");

		if (max <= 0)
			throw new IllegalArgumentException("MaxLen is wrong: "+max+", value must be positive");

		if (add < 0 || add > 16)
			throw new IllegalArgumentException("Add is wrong: "+add+", value must be in range [0..16]");

		this.start = start;
		this.depth = depth;
		this.maxLen = max;
		this.stop = stop;
		this.add = add;
	}
	
	@Override
	public boolean add(byte b, BasePort port) throws IOException {
		// An empty buffer means the start byte has not been seen yet.
		if (buf.isEmpty()) {  //ждем стартовый байт пакета
			if (b == start) {
				buf.add(b);
			} else {
				if (garbage == null)
					garbage = new LinkedList<Byte>();

				garbage.add(b);
				// The error comes on the (depth + 1)-th skipped byte, so up to depth bytes may
				// come before the start byte.
				if (garbage.size() > depth)
					throw new IOException("Can't find start byte "+ByteUtil.toString(start)+", readed: "+ByteUtil.toString(garbage));
			}
		} else {
			buf.add(b);
			if (b == stop) {
				// The tail is read straight from the port, not through add. It is not checked for
				// start, stop or length.
				if (add > 0) {
					final byte[] tail = port.read(add);
					for(byte tb: tail)
						buf.add(tb);
				}
				return false;
			}

			// стоповый байт не встретился в пределах maxLen
			if (buf.size() > maxLen)
				throw new IOException("Value is too long: "+ByteUtil.toString(buf));
		}

		return true;
	}
	@Override
	public byte[] getResult() {
		return ByteUtil.convert(buf);
	}

}
