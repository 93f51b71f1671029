/*
 * Builds request frames, sends them and checks each answer before returning its data; Aa24Protocol
 * calls exchange for every board command.
 */
package ru.torteza.locker2.aaa.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io2.Connection;
import ru.torteza.io2.SerialConnection;

/**
 * Frames of the AA24 boards' serial bus: start byte 0xAA, address, command, data length, data and
 * the XOR of address to the last data byte. The board answers with the same form, echoing address
 * and command; exchange returns the answer's data.
 */
public class Aa24Transport {
    static final int START = 0xAA;

    private final Connection connection;

    public Aa24Transport(Connection connection) {
        if (connection == null) throw new IllegalArgumentException("Connection is null");
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Synchronized so requests through this transport never interleave and each answer is read by
     * the request that caused it.
     */
    public synchronized byte[] exchange(int address, int command, byte[] data) throws IOException {
        if (!(connection instanceof SerialConnection)) throw new IOException("Unsupported connection: " + connection);
        if (!connection.isOpen()) throw new IOException("Connection is not open: " + connection);
        SerialPort port = ((SerialConnection) connection).getPort();
        // Flushing both directions first drops stale bytes, so a late answer to an earlier request
        // is not taken for this one.
        port.flush(Flush.RxTx);
        port.setTimeout(500);
        port.write(frame(address, command, data));
        int skipped = 0;
        // Up to 32 bytes before the start byte are skipped; the 33rd such byte aborts the
        // exchange.
        while (port.readByte() != START) {
            if (++skipped > 32) throw new IOException("No frame start");
        }
        byte[] head = port.read(3);
        // The head holds address, command and data length; the rest is that many data bytes plus
        // the checksum.
        byte[] rest = port.read((head[2] & 0xFF) + 1);
        return payload(address, command, ByteUtil.concat(new byte[]{(byte) START}, head, rest));
    }

    /**
     * Example: address 2, command 0x20, data {5} gives AA 02 20 01 05 26, since 02^20^01^05 is
     * 0x26.
     */
    static byte[] frame(int address, int command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START);
        out.write(address);
        out.write(command);
        out.write(data.length);
        out.write(data, 0, data.length);
        byte[] frame = out.toByteArray();
        return ByteUtil.concat(frame, new byte[]{xor(frame, 1, frame.length)});
    }

    static byte[] payload(int address, int command, byte[] frame) throws IOException {
        // The checksum covers the bytes after the start byte up to the last data byte, as in
        // frame.
        if (xor(frame, 1, frame.length - 1) != frame[frame.length - 1]) {
            throw new IOException("Wrong checksum: " + ByteUtil.toHexString(frame));
        }
        if ((frame[1] & 0xFF) != address || (frame[2] & 0xFF) != command) {
            throw new IOException("Answer to another request: " + ByteUtil.toHexString(frame));
        }
        byte[] data = new byte[frame[3] & 0xFF];
        System.arraycopy(frame, 4, data, 0, data.length);
        return data;
    }

    private static byte xor(byte[] data, int from, int to) {
        byte res = 0;
        for (int i = from; i < to; i++) res ^= data[i];
        return res;
    }
}
