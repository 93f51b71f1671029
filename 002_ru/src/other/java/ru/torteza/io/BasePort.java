/*
 * Port base whose I/O is done by native methods, while the Java side checks arguments and keeps
 * the name, timeout and descriptor fields. Framed reads are built on top of single-byte reads:
 * read(needs, start, depth) skips junk before a start byte, and read(Storage) hands bytes to a
 * Storage until it stops accepting them. Each successful write is then passed to every registered
 * WriteListener.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Базовая реализация {@link Port} на нативных методах,
 * с поддержкой Write-Листенеров.
 * 
 * @see Port
 * @see BidirectionPort
 *
 */
public abstract class BasePort extends Loader implements Port {

    private static native String getVersionNative();

    //Версия библиотеки
    public static String getVersion() {
    	// A fixed string that does not depend on the native library, unlike getNativeVersion().
    	return "4.1.0";
    }
    //Нативная версия
    public static String getNativeVersion() { return getVersionNative(); }

	/**
	 * A HashSet, so a listener added twice is notified once, and listeners are called in no set
	 * order.
	 */
	private final Set<WriteListener> listeners = new HashSet<WriteListener>();

    // инициализация порта
    protected final String name;
    /**
     * The constructor and close() reset this to -1.
     */
    protected int fd;
    protected int timeout;

    public BasePort(String name) {
        if (name == null || name.isEmpty())
            throw new IllegalArgumentException("'name' is required");

		this.name = name;
		this.timeout = 100;
		this.fd = -1;
	}

	/**
	 * Добавление слушателя
	 * @param listener экземпляр {@link WriteListener}
	 */
	public void addListener(WriteListener listener) {
		if (listener == null)
			throw new NullPointerException("WriteListener is null");
		listeners.add(listener);
	}

	/**
	 * Удаление слушателя
	 * @param listener экземпляр {@link WriteListener}
	 */
	public void removeListener(WriteListener listener) {
		if (listener == null)
			throw new NullPointerException("WriteListener is null");
		listeners.remove(listener);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void close() {
		closeNative();
		fd = -1;
	}

	@Override
	public void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
		// A closed port is not closed again, so reopen() on it only calls open().
		if (isOpen())
			close();
		open();
	}

	@Override
	public boolean isOpen() {
		return isOpenNative();
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public int avaliable() throws IOException {
		return avaliableNative();
	}

	@Override
	public byte[] tryRead() throws IOException {
		return tryReadNative();
	}

	@Override
	public byte[] tryRead(int maxSize) throws IOException {
		if (maxSize <= 0)
			throw new IllegalArgumentException("Max size is wrong: "+maxSize+", value must be positive");

		return tryReadNative(maxSize);
	}

	@Override
	public byte[] read() throws IOException {
		return readNative();
	}

	@Override
	public byte[] read(int needs) throws IOException {
		if (needs <= 0)
			throw new IllegalArgumentException("Count is wrong: "+needs+", value must be positive");

		return readNative(needs);
	}

	@Override
	public byte[] read(int needs, byte start) throws IOException {
		// Searches at most 24 bytes for the start byte.
		return read(needs, start, 24);
	}

	@Override
	public byte[] read(int needs, byte start, int depth) throws IOException {
		if (needs <= 0)
			throw new IllegalArgumentException("Count is wrong: "+needs+", value must be positive");

		// depth must be 1..255 and caps how many bytes are used up while looking for the start
		// byte.
		if (depth <= 0 || depth > 255)
			throw new IllegalArgumentException("Depth is wrong: "+depth+", value must be in range [0..255]");

		List<Byte> garbage = null;

		// Example: needs=3 and start=0x02 with input 00 02 AA BB; 00 goes to garbage, 02 matches,
		// read(2) returns AA BB, and the result is 02 AA BB.
		for (int i=0; i<depth; i++) {
			int b = readByte();
			// Masking widens the signed start byte to 0..255 so it can match readByte's unsigned
			// value; for example 0xF0 would otherwise compare as -16.
			if (b == (start & 0xFF)) {
				if (needs > 1) {
					byte[] oth = read(needs - 1);
					byte[] res = new byte[needs];
					res[0] = start;
					System.arraycopy(oth, 0, res, 1, oth.length);
					return res;
				} else
					return new byte[] {start};
			} else {
				// Created only when a non-matching byte arrives, and used only for the error
				// message.
				if (garbage == null)
					garbage = new LinkedList<Byte>();
				garbage.add(ByteUtil.toByte(b));
			}
		}

		// Reached after depth non-matching bytes, all of which have already been taken from the
		// port.
		throw new IOException("Can't find start byte "+ByteUtil.toString(start)+", readed: "+ByteUtil.toString(garbage));
	}

	/**
	 * Reads one byte at a time into storage until add returns false. The storage may read more
	 * from this port itself, and its exceptions pass through to the caller.
	 */
	@Override
	public byte[] read(Storage storage) throws IOException {
		while(storage.add((byte)read(1)[0], this));

		return storage.getResult();
	}

	@Override
	public int readByte() throws IOException {
		byte[] res = read(1);

		return ByteUtil.toInt(res[0]);
	}

	@Override
	public void write(byte... data) throws IOException {
		// A null or empty array writes nothing and notifies no listener.
		if (data == null || data.length <= 0)
			return;

		writeNative(data);
		// Listeners are called only after writeNative returns without throwing.
		notifyWrite(data);
	}

	@Override
	public void write(byte data) throws IOException {
		writeNative(data);
		notifyWrite(data);
	}

	/**
	 * For write(byte), the vararg wraps the byte in a new one-element array.
	 */
	private void notifyWrite(byte... data) {
		for(WriteListener wl: listeners)
			wl.onWrite(data);
	}

    //Проверяет открыт порт или нет
    private native boolean isOpenNative();
    //Закрывает интерфейс
	private native void closeNative();
	//возвращает размер в буфере
	private native int avaliableNative() throws IOException;
    //пытается прочитать все байты из буфера
    private native byte[] tryReadNative() throws IOException;
    //пытается прочитать из буфера данные, но не более чем maxSize байт размером
    private native byte[] tryReadNative(int maxSize) throws IOException;
    //ждёт пока не прочитаются все байты
    private native byte[] readNative() throws IOException;
    //ждёт пока не прочитается n байт
    private native byte[] readNative(int needs) throws IOException;
    //Пишет в поток data (все данные)
    private native void writeNative(byte[] data) throws IOException;
    //Пишет в поток один байт
    private native void writeNative(byte data) throws IOException;

    /**
     * Reads the current thread's interrupt flag without clearing it, unlike Thread.interrupted().
     */
    protected boolean isInterrupt() {
        return Thread.currentThread().isInterrupted();
    }
}
