package ru.torteza.hardware.device.watchdog.avangard;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Обмен с аппаратным таймером "АВАНГАРД 2". Both directions use the frame of the Avangard boards
 * (see vending.Device): start byte 0xDA, length of the whole frame, command, data, and a checksum
 * that is the byte sum of everything before it. The reply carries the command back; exchange
 * returns the bytes between the command and the checksum. The port must already be open.
 */
public final class Avangard2Transport {

    private static final byte START = (byte) 0xda;

    private final SerialPort port;
    private final Logger log;

    public Avangard2Transport(SerialPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
        this.port = port;
        this.log = log != null ? log : Logger.getLogger("watchdog");
    }

    public byte[] exchange(int cmd, byte[] data) throws IOException {
        byte[] request = frame(cmd, data);
        log.debug(">> " + ByteUtils.bytesToHexSpaced(request));
        port.setTimeout(2000);
        port.write(request);

        // Up to 20 bytes before the start byte are skipped
        byte[] head = port.read(2, START, 20);
        int len = head[1] & 0xff;
        if (len < 4) {
            throw new IOException("Ответ слишком короткий: " + len);
        }
        byte[] reply = new byte[len];
        System.arraycopy(head, 0, reply, 0, 2);
        System.arraycopy(port.read(len - 2), 0, reply, 2, len - 2);
        log.debug("<< " + ByteUtils.bytesToHexSpaced(reply));
        return payload(cmd, reply);
    }

    /**
     * Request frame; a command with no data is 4 bytes, e.g. 0x01 gives DA 04 01 DF.
     */
    public static byte[] frame(int cmd, byte[] data) {
        byte[] request = new byte[4 + (data == null ? 0 : data.length)];
        request[0] = START;
        request[1] = (byte) request.length;
        request[2] = (byte) cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 3, data.length);
        }
        request[request.length - 1] = checksum(request);
        return request;
    }

    /**
     * Checks a whole reply frame and returns its data.
     */
    public static byte[] payload(int cmd, byte[] reply) throws IOException {
        if (reply.length < 4 || reply[0] != START || (reply[1] & 0xff) != reply.length) {
            throw new IOException("Неверный формат ответа");
        }
        if (checksum(reply) != reply[reply.length - 1]) {
            throw new IOException("Контрольная сумма не сходится");
        }
        if ((reply[2] & 0xff) != (cmd & 0xff)) {
            throw new IOException("Получен ответ от другой команды");
        }
        return Arrays.copyOfRange(reply, 3, reply.length - 1);
    }

    /**
     * Byte sum of all bytes but the last, wrapping at 256.
     */
    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) sum;
    }
}
