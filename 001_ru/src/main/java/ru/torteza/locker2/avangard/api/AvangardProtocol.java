package ru.torteza.locker2.avangard.api;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * The Avangard boards' frame (as the Avangard watchdog's): start byte 0xDA, the length of the whole
 * frame, the command, the data and the byte sum of everything before it. The board's address is the
 * first data byte; the reply carries the command and the address back. Commands: 0x01 ping,
 * 0x40 open a line (data: the line; reply: 0 when opened), 0x41 read the lines (reply: a bit per
 * line, low bit first, set for an open line).
 */
public class AvangardProtocol {
    static final int START = 0xDA;
    static final int PING = 0x01;
    static final int OPEN_LINE = 0x40;
    static final int READ_LINES = 0x41;

    private final SerialPort port;
    private final Logger log;

    public AvangardProtocol(SerialPort port, Logger log) {
        if (port == null) throw new IllegalArgumentException("Port is null");
        this.port = port;
        this.log = log;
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
        byte[] request = frame(cmd, ByteUtil.concat(new byte[]{(byte) board}, data));
        log.debug(">> {}", ByteUtil.toHexString(request));
        port.flush(Flush.RxTx);
        port.setTimeout(2000);
        port.write(request);
        int skipped = 0;
        while (port.readByte() != START) {
            if (++skipped > 20) throw new IOException("No frame start");
        }
        int len = port.readByte();
        if (len < 5) throw new IOException("Reply is too short: " + len);
        byte[] reply = new byte[len];
        reply[0] = (byte) START;
        reply[1] = (byte) len;
        System.arraycopy(port.read(len - 2), 0, reply, 2, len - 2);
        log.debug("<< {}", ByteUtil.toHexString(reply));
        return payload(board, cmd, reply);
    }

    static byte[] frame(int cmd, byte[] data) {
        byte[] request = new byte[4 + data.length];
        request[0] = (byte) START;
        request[1] = (byte) request.length;
        request[2] = (byte) cmd;
        System.arraycopy(data, 0, request, 3, data.length);
        request[request.length - 1] = sum(request);
        return request;
    }

    static byte[] payload(int board, int cmd, byte[] reply) throws IOException {
        if (sum(reply) != reply[reply.length - 1]) {
            throw new IOException("Wrong checksum: " + ByteUtil.toHexString(reply));
        }
        if ((reply[2] & 0xFF) != cmd || (reply[3] & 0xFF) != board) {
            throw new IOException("Answer to another request: " + ByteUtil.toHexString(reply));
        }
        byte[] res = new byte[reply.length - 5];
        System.arraycopy(reply, 4, res, 0, res.length);
        return res;
    }

    private static byte sum(byte[] frame) {
        byte res = 0;
        for (int i = 0; i < frame.length - 1; i++) res += frame[i];
        return res;
    }
}
