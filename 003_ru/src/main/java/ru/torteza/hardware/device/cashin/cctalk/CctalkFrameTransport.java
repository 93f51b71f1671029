/*
 * Builds ccTalk request frames, writes them to a serial port, then reads and checks the reply,
 * retrying the whole exchange on any IOException. A frame is destination, data length, source,
 * header, data and a checksum byte that makes the byte sum zero modulo 256. exchange returns only
 * the reply's data bytes, and only after the echo is skipped, the reply header is found to be zero
 * and the checksum matches.
 */
package ru.torteza.hardware.device.cashin.cctalk;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.SerialPort;

public final class CctalkFrameTransport {
    private Logger logger;
    private int retryCount = 3;
    private SerialPort port;
    private int address;

    public CctalkFrameTransport(SerialPort port, int dest) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        this.address = 2;
        logger = Logger.getLogger("coin");
        logger.setAdditivity(false);
        // A one-second read timeout on the port bounds how long each readByte or read waits.
        port.setTimeout(1000);
    }

    private int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int attemptCount) {
        this.retryCount = 2;
    }

    public byte[] request(int header) throws IOException {
        return exchange(header, null);
    }

    public byte[] exchange(int header, byte[] data) throws IOException {
        IOException error = null;
        byte[] request = buildFrame(DEFAULT_MASTER_ID, address, header, data);
        // Each attempt resends the same frame, and the last failure becomes the cause of the final
        // exception.
        for (int i = 0; i < retryCount; i++) {
            try {
                logger.debug(">>" + ByteUtils2.toHex(request));
                port.write(request);
                int res = port.readByte();
                // A first byte equal to the device address is taken as the echo of our own frame;
                // its remaining bytes are dropped before the reply is read.
                if (res == 0x02) {
                    // пропускаем эхо собственного запроса
                    port.read(request.length - 1);
                    res = port.readByte();
                }
                if (res != 1)
                    throw new IOException("Ожидался байт '1'. Получен " + res);
                int packetSize = port.readByte();
                // After the length byte come source, header, packetSize data bytes and checksum,
                // hence packetSize + 3.
                byte[] rest = port.read(packetSize + 3);
                // Headers 5 and 6 are reported separately, and any other non-zero header also
                // fails the attempt.
                if (rest[1] == 5) throw new IOException("Получен NAK");
                if (rest[1] == 6) throw new IOException("Получен BUSY");
                if (rest[1] != 0)
                    throw new IOException("Header ответа отличен от нуля. Значение " + rest[1]);
                byte[] response = new byte[packetSize + 5];
                response[0] = (byte) res;
                response[1] = (byte) packetSize;
                System.arraycopy(rest, 0, response, 2, rest.length);
                logger.debug("<<" + ByteUtils2.toHex(response));
                // The checksum is computed over the rebuilt reply, using every byte except the
                // last.
                if (checksum(response) != response[response.length - 1])
                    throw new IOException("CRC is not valid");
                byte[] resp = new byte[packetSize];
                // Data starts after destination, length, source and header, at index 4.
                System.arraycopy(response, 4, resp, 0, packetSize);
                logger.debug("<< data=" + ByteUtils2.toHex(resp));
                return resp;
            } catch (IOException e) {
                logger.debug("Сбой при обмене", e);
                error = e;
            }
        }
        throw new IOException("Обмен не завершен за 3 попытки", error);
    }

    private byte[] buildFrame(int srcAddress, int destAddress, int header, byte[] data) {
        // Five fixed bytes plus the payload; a null payload is treated as empty.
        byte[] request = new byte[3 + 2 + (data == null ? 0 : data.length)];
        request[0] = (byte) destAddress;
        request[1] = (byte) (data == null ? 0 : data.length);
        request[2] = (byte) 1;
        request[3] = (byte) header;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, request, 4, data.length);
        }
        request[request.length - 1] = checksum(request);
        return request;
    }

    private static final int DEFAULT_MASTER_ID = 1;

    private static byte checksum(byte[] data) {
        byte crc = 0;
        for (int i = 0; i < data.length - 1; i++) {
            crc += data[i];
        }
        // Example: request 254 to address 2 sums 2+0+1+254 = 257, kept as 1 in a byte, so the
        // checksum is 256 - 1 = 255.
        return (byte) (256 - crc);
    }
}
