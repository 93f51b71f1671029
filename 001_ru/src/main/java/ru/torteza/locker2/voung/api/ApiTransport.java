/*
 * Sends one request to a board and reads back its answer, over a serial port or a TCP socket.
 * execute encodes the request into a frame and writes it. readLength checks the start byte and
 * reads the length, execute reads that many bytes plus the checksum, and decode checks that the
 * answer belongs to the request. One instance holds one connection, and the synchronized execute
 * lets only one exchange run on it at a time.
 */
package ru.torteza.locker2.voung.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io2.Connection;
import ru.torteza.io2.SerialConnection;
import ru.torteza.io2.TcpConnection;

/**
 * Frames of the board link, the same over serial and TCP: STX, LEN, ADDR, CMD, DATA, XOR of LEN to
 * the last data byte. LEN counts ADDR, CMD and DATA. The board answers with a frame of the same
 * form that echoes ADDR and CMD; execute returns its body (ADDR, CMD, DATA).
 */
class ApiTransport {
    static final int STX = 0x02;
    private static final int TIMEOUT_MS = 1000;

    private final Connection connection;

    ApiTransport(Connection connection) {
        if (connection == null) throw new IllegalArgumentException("Connection is null");
        this.connection = connection;
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * Throws IOException when the connection is closed, is neither serial nor TCP, a read fails or
     * times out, or the answer fails decode's checks.
     */
    synchronized byte[] execute(Request request) throws IOException {
        if (!connection.isOpen()) throw new IOException("Connection is not open: " + connection);
        byte[] frame = encode(request);
        if (connection instanceof SerialConnection) {
            SerialPort port = ((SerialConnection) connection).getPort();
            // Both buffers are flushed before writing, so bytes from an earlier exchange are not
            // read as this answer.
            port.flush(Flush.RxTx);
            port.setTimeout(TIMEOUT_MS);
            port.write(frame);
            int len = readLength(port.readByte());
            // len counts ADDR, CMD and DATA; one more byte is read for the checksum.
            return decode(request, len, port.read(len + 1));
        } else if (connection instanceof TcpConnection) {
            Socket socket = ((TcpConnection) connection).getSocket();
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write(frame);
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            int len = readLength(read(in));
            byte[] rest = new byte[len + 1];
            // Each byte goes through read, so a stream that ends early throws instead of leaving
            // zeros in rest.
            for (int i = 0; i < rest.length; i++) rest[i] = (byte) read(in);
            return decode(request, len, rest);
        }
        throw new IOException("Unsupported connection: " + connection);
    }

    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("Connection closed by the board");
        return b;
    }

    /**
     * Reads on from the byte given up to the frame start and returns the length that follows it.
     */
    private int readLength(int first) throws IOException {
        // A first byte other than STX fails the exchange at once; no search for a later STX is
        // made.
        if (first != STX) throw new IOException("Frame start expected: " + ByteUtil.toHexByte(first));
        if (connection instanceof SerialConnection) {
            return ((SerialConnection) connection).getPort().readByte();
        }
        // Only TCP gets here, because execute has already rejected every other connection type.
        return read(((TcpConnection) connection).getSocket().getInputStream());
    }

    static byte[] encode(Request request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        // LEN is 2 plus the data length, written as one byte; a request with no data gives 2.
        out.write(2 + request.getData().length);
        out.write(request.getAddress());
        out.write(request.getCommand());
        out.write(request.getData(), 0, request.getData().length);
        byte[] frame = out.toByteArray();
        byte[] result = new byte[frame.length + 1];
        System.arraycopy(frame, 0, result, 0, frame.length);
        // The checksum covers LEN to the last data byte and skips STX. Address 1, command 0x10 and
        // no data give 02 02 01 10, with checksum 02^01^10 = 0x13.
        result[frame.length] = checksum(frame, 1, frame.length);
        return result;
    }

    /**
     * body holds LEN bytes of the answer and its checksum.
     */
    static byte[] decode(Request request, int len, byte[] body) throws IOException {
        byte[] answer = new byte[len];
        System.arraycopy(body, 0, answer, 0, len);
        // answer does not hold LEN, so len is XORed in to match the sum encode makes from LEN
        // onwards.
        byte expected = (byte) (checksum(answer, 0, len) ^ len);
        if (body[len] != expected) {
            throw new IOException("Wrong checksum: " + ByteUtil.toHexString(body));
        }
        // This runs after the checksum test, so a damaged frame reports a wrong checksum. A len
        // under 2 has no ADDR and CMD to compare.
        if (len < 2 || (answer[0] & 0xFF) != request.getAddress() || (answer[1] & 0xFF) != request.getCommand()) {
            throw new IOException("Answer to another request: " + ByteUtil.toHexString(answer));
        }
        // An expected length of 0 or less accepts an answer of any length.
        if (request.getAnswerLength() > 0 && len != request.getAnswerLength()) {
            throw new IOException("Wrong answer length " + len + ", expected " + request.getAnswerLength());
        }
        return answer;
    }

    private static byte checksum(byte[] data, int from, int to) {
        byte res = 0;
        for (int i = from; i < to; i++) res ^= data[i];
        return res;
    }
}
