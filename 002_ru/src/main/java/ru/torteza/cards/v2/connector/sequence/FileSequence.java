/*
 * Keeps a counter as a single Long object in a file, read and written through
 * ObjectReadWriteStream on every call. The constructor seeds a missing or empty file with 0. Each
 * increment reads the stored value, adds one and writes it back while holding the monitor of the
 * given File object, so calls that lock the same File instance run one at a time. next() also
 * turns the new value into text, optionally zero-padded to a fixed width.
 */
package ru.torteza.cards.v2.connector.sequence;

import java.io.File;
import java.io.IOException;

import ru.torteza.utils.ObjectReadWriteStream;

public class FileSequence implements SequenceProvider {
	private final File file;
	private Integer width;

	public FileSequence(File file, Integer width) throws IOException {
		if (file == null) {
			throw new NullPointerException("File is not set");
		}
		// A missing or zero-length file is seeded with 0, so the first next() returns 1; an
		// existing file is only checked for read and write access.
		if (!file.exists() || file.length() == 0) {
			ObjectReadWriteStream stream = new ObjectReadWriteStream(file);
			stream.writeObject(new Long(0));
			stream.close();
		} else {
			if (!file.canRead()) {
				throw new IOException("File can't be read");
			}
			if (!file.canWrite()) {
				throw new IOException("File can't be write");
			}
		}
		this.file = file;
		this.width = width;
	}

	/**
	 * Overwrites the counter, so the next call to next() or nextLong() returns value + 1.
	 */
	public void set(long value) throws IOException {
		synchronized (file) {
			ObjectReadWriteStream stream = new ObjectReadWriteStream(file);
			stream.writeObject(value);
			stream.close();
		}
	}

	@Override
	public String next() throws IOException {
		long res;
		synchronized (file) {
			ObjectReadWriteStream stream = new ObjectReadWriteStream(file);
			res = (Long) stream.readObject() + 1;
			stream.writeObject(res);
			stream.close();
		}
		String ret;
		if (width != null) {
			// The doubled percent becomes a literal '%', so width 6 builds the pattern %06d.
			String fmt = String.format("%%0%dd", width);
			ret = String.format(fmt, res);

			// With width 4, 7 formats to "0007", while 123456 formats to "123456", which is longer
			// than 4 and is cut to its last four digits, "3456".
			if (ret.length() > width) {
				ret = ret.substring(ret.length() - width);
			}
		} else {
			ret = String.valueOf(res);
		}
		return ret;
	}

	/**
	 * Увеличивает значение счетчика на 1 и возвращает его
	 * @return следующее число
	 * @throws IOException
	 */
	@Override
	public long nextLong() throws IOException {
		synchronized (file) {
			ObjectReadWriteStream stream = new ObjectReadWriteStream(file);
			Long res = (Long) stream.readObject() + 1;
			stream.writeObject(res);
			stream.close();
			return res;
		}
	}

	@Override
	public long value() throws IOException {
		synchronized (file) {
			ObjectReadWriteStream stream = new ObjectReadWriteStream(file);
			Long res = (Long) stream.readObject();
			stream.close();
			return res;
		}
	}

}
