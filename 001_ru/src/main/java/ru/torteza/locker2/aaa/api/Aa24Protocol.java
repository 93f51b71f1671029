package ru.torteza.locker2.aaa.api;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import ru.torteza.io2.NotOpenException;

/**
 * Commands of the 24-line AA24 boards: 0x01 ping, 0x10 read the lines (three bytes, a bit per line,
 * low bit first, set for an open line), 0x20 open a line (data: the line; answer: 0 when opened).
 */
public class Aa24Protocol {
    static final int LINES = 24;
    private static final int PING = 0x01;
    private static final int READ_LINES = 0x10;
    private static final int OPEN_LINE = 0x20;

    private final Aa24Transport transport;

    public Aa24Protocol(Aa24Transport transport) {
        this.transport = transport;
    }

    public void open() throws NotOpenException {
        transport.getConnection().open();
    }

    public boolean isOpen() {
        return transport.getConnection().isOpen();
    }

    public void close() {
        transport.getConnection().close();
    }

    public void ping(int board) throws IOException {
        transport.exchange(board, PING, new byte[0]);
    }

    public boolean openLine(int board, int line) throws IOException {
        byte[] res = transport.exchange(board, OPEN_LINE, new byte[]{(byte) line});
        return res.length > 0 && res[0] == 0;
    }

    public Set<Integer> readOpenLines(int board) throws IOException {
        byte[] bits = transport.exchange(board, READ_LINES, new byte[0]);
        Set<Integer> open = new TreeSet<>();
        for (int line = 0; line < LINES && line / 8 < bits.length; line++) {
            if ((bits[line / 8] & (1 << (line % 8))) != 0) open.add(line);
        }
        return open;
    }
}
