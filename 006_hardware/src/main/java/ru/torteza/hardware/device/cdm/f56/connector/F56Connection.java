/*
 * Runs one request/response exchange with the dispenser over a serial port using a DLE-prefixed
 * handshake: the host announces with DLE ENQ, sends the request framed by Sender, then reads the
 * device's ENQ-announced reply frame, checks its CRC and acknowledges it. sendCommand wraps the
 * exchange in retries, trySendCommand drives the three handshake steps, readMessage parses one
 * reply frame, and waitDLE resynchronises before each marker by discarding stray bytes. Both send
 * methods are synchronized on the connection, so concurrent callers cannot interleave bytes on the
 * shared port.
 */
package ru.torteza.hardware.device.cdm.f56.connector;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cdm.f56.request.Request;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

/**
 *
 * Соединение с диспенсером F56 через последовательный порт
 *
 */
public class F56Connection {

    private static final byte DLE = 0x10;
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    private final SerialPort port;

    /**
     * This is the number of full exchanges sendCommand tries, so a device that never answers costs
     * five exchanges and four one-second pauses.
     */
    private final int attempts = 5;

    private final Logger log;

    public F56Connection(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;
    }

    public synchronized byte[] sendCommand(Request request) throws IOException {
        for (int i = 0; i < attempts; i++) {
            try {
                return trySendCommand(request);
            } catch (IOException ex) {
                log.error("can't send command", ex);
                // There is no pause after the last failure, so the final IOException is thrown at
                // once.
                if (i != attempts - 1) {
                    ThreadUtil.sleep(1000);
                }
            }
        }
        throw new IOException("fail on sending command");
    }

    /**
     * Общение с сервиссом состоит из 3 шагов
     * 1. ENQ (HOST -> CDM) -> ACK (CDM -> HOST)
     * 2. Message (HOST -> CDM) -> ACK (CDM -> HOST)
     * 3. Answer (CDM -> HOST) -> ACK (HOST -> CDM)
     *
     * @param request  данные запроса
     * @return данные ответа
     * @throws IOException на проблемы с соединением
     */
    public synchronized byte[] trySendCommand(Request request) throws IOException {

        // Clearing both buffers first keeps bytes left over from an earlier failed exchange from
        // being read as this exchange's ACK.
        port.flush(Flush.RxTx);
        port.setTimeout(1500);

        // 1. ENQ -> ACK
        port.write(DLE);
        port.write(ENQ);
        log.debug(">> DLE ENQ");
        waitDLE();
        final int ans = port.readByte();
        if (ans != ACK) {
            throw new IOException("Recieved NAK or wrong message");
        }
        log.debug("<< ACK");

        // 2. PC -> FM message / ACK
        Sender sender = new Sender(port);
        // A request is resent only after five reply reads in a row fail, and each failed read is
        // answered with DLE NAK; a non-ACK to the request itself ends the whole attempt instead.
        for (int j = 0; j < 20; j++) {
            sender.send(request);
            log.debug(">> " + sender.getLastFrameLog());
            waitDLE();
            final int ack = port.readByte();
            if (ack != ACK) {
                throw new IOException("Recieved NAK or wrong message");
            }
            log.debug("<< ACK");

            // 3. FM -> PC / ACK
            for (int i = 0; i < 5; i++) {
                try {

                    // ждем ответа
                    port.setTimeout(20000);
                    final byte[] data = readMessage();
                    log.debug("<< " + ByteUtils.bytesToHexSpaced(data));

                    // отправляем ack
                    port.write(DLE);
                    port.write(ACK);
                    return data;

                } catch (IOException ex) {
                    log.error("Something wrong on reading anser", ex);
                    port.write(DLE);
                    port.write(NAK);
                }
            }
        }
        throw new IOException("Can't send command");
    }

    /**
     * Читает ответное сообщение: DLE ENQ, затем кадр
     * DLE STX [len] [data] DLE ETX [crc] с проверкой CRC
     *
     * @return message
     * @throws IOException в случае ошибки передачи сообщения
     */
    public byte[] readMessage() throws IOException {
        waitDLE();

        int ans;
        ans = port.readByte();

        if (ans != ENQ) {
            throw new IOException("Expected ENQ, found: "+Integer.toHexString(ans));
        }
        log.debug("<< DLE ENQ");
        // ответ - ACK
        port.write(DLE);
        port.write(ACK);
        log.debug(">> DLE ACK");

        CrcOperator crcOperator = new CrcOperator();

        // 2. Wait START
        waitDLE();
        ans = port.readByte();
        if (ans != STX) {
            throw new IOException("Expected STX, found: "+Integer.toHexString(ans));
        }
        log.debug("<< STX");

        // The length is two bytes, high byte first, so 00 05 means five data bytes follow; the CRC
        // covers these length bytes, the data and the closing DLE ETX, but not DLE STX.
        final byte[] len = port.read(2);
        crcOperator.operate(len[0]);
        crcOperator.operate(len[1]);

        final int expectedLength = ByteUtils.readUint16BE(len, 0);
        final byte[] data = port.read(expectedLength);
        log.debug("<< " + ByteUtils.bytesToHexSpaced(len) + " " + ByteUtils.bytesToHexSpaced(data));

        for (byte b : data) {
            crcOperator.operate(b);
        }

        // 3. Wait END
        waitDLE();
        ans = port.readByte();
        if (ans != ETX) {
            throw new IOException("Expected ETX, found: "+Integer.toHexString(ans));
        }
        log.debug("<< ETX");

        crcOperator.operate(DLE);
        crcOperator.operate(ETX);

        byte[] mess = new byte[expectedLength + 6];
        ByteUtils.writeUint16BE(mess, 0, expectedLength);
        System.arraycopy(data, 0, mess, 3, expectedLength);

        // The CRC arrives low byte first, so bytes 34 12 are compared as 0x1234 against the
        // computed value.
        final byte[] read = port.read(2);
        int crcexpected = ByteUtils.readUint16LE(read, 0);
        int factcrc = crcOperator.getCrc();
        if (crcexpected != factcrc) {
            throw new IOException("Wrong CRC");
        }
        return data;
    }

    /**
     * Reads and logs bytes until a DLE arrives; the loop ends only on a DLE or when readByte
     * throws, so the port timeout is what bounds it.
     */
    private void waitDLE() throws IOException {
        int ans;
        do {
            ans = port.readByte();
            if (ans == DLE) {
                log.debug("<< DLE");
            } else {
                log.debug("<< garbage: " + String.format("%02x", ans));
            }
        } while (ans != DLE);
    }

}
