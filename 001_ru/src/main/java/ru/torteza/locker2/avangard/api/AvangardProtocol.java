package ru.torteza.locker2.avangard.api;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

import ru.torteza.hardware.device.watchdog.avangard.Avangard2Transport;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * The Avangard boards' frame (as the Avangard watchdog's): start byte 0xDA, the length of the whole
 * frame, the command, the data and the byte sum of everything before it (Avangard2Transport). The board's address is the
 * first data byte; the reply carries the command and the address back. Commands: 0x01 ping,
 * 0x40 open a line (data: the line; reply: 0 when opened), 0x41 read the lines (reply: a bit per
 * line, low bit first, set for an open line).
 */
public class AvangardProtocol {
    static final int PING = 0x01;
    static final int OPEN_LINE = 0x40;
    static final int READ_LINES = 0x41;

    private final SerialPort port;
    private final Avangard2Transport transport;

    public AvangardProtocol(SerialPort port, Logger log) {
        if (port == null) throw new IllegalArgumentException("Port is null");
        this.port = port;
        this.transport = new Avangard2Transport(port, org.apache.log4j.Logger.getLogger(log.getName()));
    }

    public synchronized void open() throws IOException {
        if (!port.isOpen()) port.open();
    }

    public synchronized boolean isOpen() {
        return port.isOpen();
    }

    public synchronized void close() {
        if (port.isOpen()) port.close();
    }

    public void ping(int board) throws IOException {
        exchange(board, PING, new byte[0]);
    }

    public boolean openLine(int board, int line) throws IOException {
        byte[] res = exchange(board, OPEN_LINE, new byte[]{(byte) line});
        return res.length > 0 && res[0] == 0;
    }

    public Set<Integer> readOpenLines(int board, int lineCount) throws IOException {
        return parseLines(exchange(board, READ_LINES, new byte[0]), lineCount);
    }

    static Set<Integer> parseLines(byte[] bits, int lineCount) {
        Set<Integer> open = new TreeSet<>();
        for (int line = 0; line < lineCount && line / 8 < bits.length; line++) {
            if ((bits[line / 8] & (1 << (line % 8))) != 0) open.add(line);
        }
        return open;
    }

    /**
     * @return the reply's data after the address
     */
    private synchronized byte[] exchange(int board, int cmd, byte[] data) throws IOException {
        port.flush(Flush.RxTx);
        return address(board, transport.exchange(cmd, ByteUtil.concat(new byte[]{(byte) board}, data)));
    }

    static byte[] payload(int board, int cmd, byte[] reply) throws IOException {
        return address(board, Avangard2Transport.payload(cmd, reply));
    }

    /**
     * The reply's data starts with the board's address.
     */
    private static byte[] address(int board, byte[] data) throws IOException {
        if (data.length < 1) throw new IOException("Reply is too short: " + ByteUtil.toHexString(data));
        if ((data[0] & 0xFF) != board) {
            throw new IOException("Answer to another board: " + ByteUtil.toHexString(data));
        }
        byte[] res = new byte[data.length - 1];
        System.arraycopy(data, 1, res, 0, res.length);
        return res;
    }
}
