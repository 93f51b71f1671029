package ru.torteza.io;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/** Keeps the first frame written, then stops the exchange before any answer is read. */
public final class CapturingPort extends SerialPort {
    public byte[] written;

    public CapturingPort() {
        super("capture");
    }

    @Override
    public void flush(Flush flush) {
    }

    @Override
    public void write(byte... data) {
        if (written == null) {
            written = data.clone();
        }
    }

    @Override
    public int readByte() {
        throw new IllegalStateException("no device");
    }
}
