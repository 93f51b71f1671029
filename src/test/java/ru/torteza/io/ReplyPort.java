package ru.torteza.io;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/** A line that answers every write with the same reply bytes; a read past them times out. */
public final class ReplyPort extends SerialPort {
    private final byte[] reply;
    private final Queue<Byte> line = new ArrayDeque<>();

    public ReplyPort(byte... reply) {
        super("reply");
        this.reply = reply;
    }

    @Override
    public void flush(Flush flush) {
    }

    @Override
    public void write(byte... data) {
        for (byte b : reply) {
            line.add(b);
        }
    }

    @Override
    public byte[] read(int needs) throws IOException {
        byte[] res = new byte[needs];
        for (int i = 0; i < needs; i++) {
            if (line.isEmpty()) {
                throw new IOException("timeout");
            }
            res[i] = line.poll();
        }
        return res;
    }
}
