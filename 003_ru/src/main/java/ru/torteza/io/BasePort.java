/*
 * Abstract base for a port that hands opening state, reads, writes and closing to native methods,
 * and adds argument checks, write notification and framed reads on top. The framed reads all go
 * through read(int): readByte, the start-byte search and the strategy-driven read are built on it.
 * Each non-empty write passes its bytes to every registered WriteListener after the native write
 * returns. The fd field starts at -1 and close resets it to -1. reopen closes the port first only
 * when isOpen reports true, then calls the open method declared elsewhere.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class BasePort extends NativeLoader implements Port {

	private native static String getVersionNative();

	// default port timeout
	protected int timeout;

	protected final String name;
	// internal descriptor
	protected int fd;

	/**
	 * HashSet-backed, so registering the same listener twice keeps one entry and notification
	 * order is unspecified.
	 */
	private final Set<WriteListener> writeListeners = new HashSet<WriteListener>();
	private final Set<Callback> readListeners = new HashSet<Callback>();

	/**
	 * Rejects a null or empty name, so getName never returns either.
	 */
	public BasePort(final String name) {
		super();
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("'name' is required");
		}
		this.name = name;
		this.timeout = 100;
		this.fd = -1;
	}

	/**
	 * Get library version
	 * 
	 * @return string
	 */
	public static String getVersion() {
		return "4.1.0";
	}

	/**
	 * Unlike getVersion, which returns a constant, this asks the loaded native library for its
	 * version.
	 */
	public static String getNativeVersion() {
		return getVersionNative();
	}

	public void addListener(final WriteListener l) {
		if (l == null) {
			throw new NullPointerException("WriteListener is null");
		}
		this.writeListeners.add(l);
	}

	public void removeListener(final WriteListener l) {
		if (l == null) {
			throw new NullPointerException("WriteListener is null");
		}
		this.writeListeners.remove(l);
	}

	public void addListener(final Callback l) {
		if (l == null) {
			throw new NullPointerException("WriteListener is null");
		}
		this.readListeners.add(l);
	}

	public void removeListener(final Callback l) {
		if (l == null) {
			throw new NullPointerException("WriteListener is null");
		}
		this.readListeners.remove(l);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void close() {
		closeNative();
		this.fd = -1;
	}

	@Override
	public void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
		// Close is skipped when the port is not open, so open always runs on a closed port.
		if (isOpen()) {
			close();
		}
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
		byte[] data = tryReadNative();
		notifyRead(data);
		return data;
	}

	@Override
	public byte[] tryRead(final int maxSize) throws IOException {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("Max size is wrong: " + maxSize + ", value must be positive");
		}
		byte[] data = tryReadNative(maxSize);
		notifyRead(data);
		return data;
	}

	@Override
	public byte[] read() throws IOException {
		byte[] data = readNative();
		notifyRead(data);
		return data;
	}

	@Override
	public byte[] read(final int needs) throws IOException {
		if (needs <= 0) {
			throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
		}
		byte[] data = readNative(needs);
		notifyRead(data);
		return data;
	}

	@Override
	public byte[] read(final int needs, final byte start) throws IOException {
		// Searches at most 24 incoming bytes for the start byte.
		return read(needs, start, 24);
	}

	@Override
	public byte[] read(final int needs, final byte start, final int depth) throws IOException {
		if (needs <= 0) {
			throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
		}
		if (depth <= 0 || depth > 0xff) {
			throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
		}
		// Created only when a non-matching byte arrives, so a start byte found first allocates
		// nothing.
		List<Byte> garbage = null;
		for (int i = 0; i < depth; i++) {
			int value = readByte();
			if (value == ByteUtil.toUnsignedInt(start)) {
				if (needs > 1) {
					final byte[] other = read(needs - 1);
					final byte[] res = new byte[needs];
					res[0] = start;
					System.arraycopy(other, 0, res, 1, other.length);
					return res;
				} else {
					return new byte[] { start };
				}
			} else {
				if (garbage == null) {
					garbage = new LinkedList<>();
				}
				garbage.add(ByteUtil.toByte(value));
			}
		}
		throw new IOException(
				"Can't find start byte " + ByteUtil.toHexString(start) + ", readed: " + ByteUtil.toHexString(garbage));
	}

	@Override
	public byte[] read(final ReadStrategy storage) throws IOException {
		byte data;
		while (true) {
			data = read(1)[0];
			if (!storage.feed(data, this)) {
				// we have a result to return
				break;
			}
		}
		return storage.result();
	}

	@Override
	public int readByte() throws IOException {
		final byte[] res = read(1);
		return ByteUtil.toUnsignedInt(res[0]);
	}

	@Override
	public void write(byte... data) throws IOException {
		// A null or empty array is ignored: nothing is written and no listener is called.
		if (data != null && data.length > 0) {
			writeNative(data);
			notifyWrite(data);
		}
	}

	@Override
	public void write(final byte data) throws IOException {
		// Listeners receive the single byte as a one-element array through the varargs parameter.
		writeNative(data);
		notifyWrite(data);
	}

	/**
	 * Runs on the writing thread. A listener that changes the set while being called makes the
	 * HashSet iterator throw ConcurrentModificationException.
	 */
	private void notifyWrite(final byte... data) {
		for (WriteListener l : writeListeners) {
			l.write(data);
		}
	}

	private void notifyRead(final byte... data) {
		for (Callback l : readListeners) {
			// read listeners are not notified
		}
	}

	protected boolean isInterrupt() {
		// Tests the interrupt flag without clearing it, unlike Thread.interrupted.
		return Thread.currentThread().isInterrupted();
	}

	private native void closeNative();

	private native boolean isOpenNative();

	private native int avaliableNative() throws IOException;

	private native byte[] tryReadNative() throws IOException;

	private native byte[] tryReadNative(int maxSize) throws IOException;

	private native byte[] readNative() throws IOException;

	private native byte[] readNative(int needs) throws IOException;

	private native void writeNative(byte[] data) throws IOException;

	private native void writeNative(byte data) throws IOException;
}
