/*
 * Exchanges ID003 frames with the device over a serial port. transact builds a request with
 * buildFrame: sync byte 0xFC, a length byte for the whole frame, the command, the data, and a
 * two-byte CRC from crc16. It writes the request, skips input bytes up to the sync byte, reads the
 * rest of the reply by its length byte, checks the CRC, acknowledges, and returns only the
 * payload. openPort must be called before transact. The timeout and retry count are shared state
 * that setTimeout and setRetryCount change for all later calls.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Обмен пакетами с купюроприемником по протоколу ID003.
 */
public final class Id003Protocol {

    private SerialPort serialPort;
    private final Logger logger= Logger.getLogger("cashin");

    public Id003Protocol(SerialPort serialPort) {
        logger.setAdditivity(false);

        if (serialPort == null) {
            throw new IllegalArgumentException("Порт нужен");
        }

        // The given port is closed here, so nothing can be exchanged until openPort opens it again
        // and switches flow control off.
        serialPort.close();
        this.serialPort = serialPort;

    }

    /**
     * Pause after a failed attempt, before the port is closed and reopened for the next attempt.
     */
    private static final int retryDelayMillis = 300;

    /**
     * Applied to the port before every write. Id003Validator.detectType lowers it to 750 ms.
     */
    private int timeoutMillis = 4000;

    private int getTimeout() {
        return timeoutMillis;
    }
    public void setTimeout(int ioTimeout) {
        timeoutMillis = ioTimeout;
    }

    public void openPort() throws IOException {
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    public void closePort() {
        serialPort.close();
    }

    /**
     * Number of attempts transmit makes. At 0 or below the loop never runs and transmit throws at
     * once with a null cause.
     */
    private int retryCount = 5;
    public void setRetryCount(int attempts) {
        retryCount = attempts;
    }

    public byte[] transact(byte cmd) throws IOException {
        return transact(cmd, null);
    }

    /**
     * Turns WrongCommandException into an IOException, so callers of transact only have to handle
     * IOException.
     */
    public byte[] transact(byte cmd, byte[] params) throws IOException {
        try {
            return transmit(cmd, params);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }

    private byte[] transmit(byte cmd, byte[] params) throws IOException, WrongCommandException {
        byte[] response = null;
        Exception lastErr = null;

        // Built once and resent byte for byte on every retry.
        final byte[] request = buildFrame(cmd, params);

        for (int i = 0; i < retryCount; ++i) {
            try {
                logger.debug(new StringBuilder().append(">> ").append(ByteUtils.bytesToHexSpaced(request)).toString());

                // Both buffers are emptied so that bytes left over from an earlier attempt are not
                // read as this reply.
                serialPort.flush(Flush.RxTx);
                serialPort.setTimeout(this.getTimeout());
                serialPort.write(request);

                /* Эта херня отбрасывает байты из входного потока до тех пор, пока не найдет код SYNC
                 * или пока их не станет больше 20.
                 */
                logger.debug(new StringBuilder().append("<< ").append("ищем байт синхронизации").toString());
                // The counter is raised and checked before the byte is compared. A sync byte that
                // arrives as the 21st byte therefore still fails the attempt.
                int i2 = 0;
                byte[] chunk;
                do {
                    chunk = serialPort.read(1);
                    logger.debug(new StringBuilder().append("<< ").append(ByteUtils.bytesToHexSpaced(chunk)).toString());

                    if (++i2 > 20) {
                        throw new IOException("Стартовый байт не найден");
                    }

                } while ((chunk[0] & 0xFF) != 0xFC);
                byte sync = chunk[0];
                // The length byte counts the whole frame: sync, length, payload and two CRC bytes,
                // the same way buildFrame fills it.
                chunk = serialPort.read(1);
                byte len = chunk[0];
                logger.debug(new StringBuilder().append("<< длина ответа: ").append(ByteUtils.bytesToHexSpaced(chunk)).toString());
                // A value below 2 would make the tail read negative. Values 2 to 4 pass this
                // check, but checkCrc rejects any frame shorter than 5 bytes, and that keeps
                // response[2] and the payload copy in range.
                if ((len&0xFF) < 2) {
                    throw new IOException("Неверная длина ответа: " + (len&0xFF));
                }
                byte[] tail = serialPort.read((len&0xFF)-2);

                // The full frame is rebuilt because the CRC covers the sync and length bytes too.
                // Example: a length of 6 reads a 4-byte tail and gives a 6-byte frame.
                response = new byte[len&0xFF];
                response[0] = sync;
                response[1] = len;
                System.arraycopy(tail, 0, response, 2, (len&0xFF)-2);

                logger.debug(new StringBuilder().append("<<: ").append(ByteUtils.bytesToHexSpaced(response)).toString());

                // Проверка CRC ответа
                if (!checkCrc(response)) {
                    Thread.sleep(20);
                    throw new IOException(new StringBuilder().append("Wrong responce CRC: ").append(ByteUtils.bytesToHexSpaced(response)).toString());
                }
                // Once the CRC is good, the first payload byte is checked for the two codes that
                // reject the request. 0x4a is treated as a transport error and retried like any
                // IOException.
                if (response[2] == 0x4a) {
                    throw new IOException(new StringBuilder().append("Wrong request CRC: ").append(ByteUtils.bytesToHexSpaced(request)).toString());
                }
                if (response[2] == 0x4b) {
                    throw new WrongCommandException(new StringBuilder().append("Wrong cmd, request: ").append(ByteUtils.bytesToHexSpaced(request)).toString());
                }

                // Отправляем сообщение о том, что получили пакет
                serialPort.write(buildFrame((byte) 0x50, null));

                // Убираем заголовок и CRC из сообщения
                final byte[] responseData = new byte[response.length - 4];
                // The payload drops two bytes at each end. Example: a 6-byte frame gives a 2-byte
                // payload, taken from the bytes at indexes 2 and 3.
                System.arraycopy(response, 2, responseData, 0, response.length - 4);

                logger.debug(new StringBuilder().append("<|: ").append(ByteUtils.bytesToHexSpaced(responseData)).toString());
                return responseData;
            } catch (InterruptedException ex) {
                // Puts the interrupt flag back and closes the port.
                Thread.currentThread().interrupt();
                serialPort.close();

            } catch (IOException ex) {
                // Kept so that the final "cannot send" exception carries the latest failure as its
                // cause.
                lastErr = ex;
                logger.error(new StringBuilder().append("Attemp ").append(i).append(" error ").append(ex.getMessage()).toString());
                // After the last attempt there is no delay and no reopen. An IOException thrown
                // while reopening is ignored, and the next attempt goes ahead anyway.
                if ((i + 1) < retryCount) {
                    // Задержка между повторами
                    try {
                        Thread.sleep(retryDelayMillis);
                        serialPort.close();
                        openPort();
                    } catch (InterruptedException ex2) {
                        // An interrupt during the delay stops retrying and falls through to the
                        // final IOException.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (IOException ignored) { }
                }
            }
        }

        throw new IOException("Невозможно послать пакет!", lastErr);
    }

    static private byte cmdReadStatus = (byte) 0x11;
    static private byte cmdPing = (byte) 0x40;
    static private byte cmdEnable = (byte) 0xc3;
    static private byte cmdDisable = (byte) 0xc3;
    static private byte cmdQuery = (byte) 0x41;
    static private byte cmdReset = (byte) 0x43;
    static private byte cmdReadInfo = (byte) 0x88;
    static private byte cmdReadText = (byte) 0x89;

    static private byte cmdZeroConfig = (byte) 0xc0;
    static private byte cmdAltZeroConfig = (byte) 0xc1;

    /**
     * The length byte is 5 plus the data length. A ping with no data gives FC 05 40 plus the CRC,
     * and enable with one data byte gives FC 06 C3 01 plus the CRC. The length is kept in one
     * byte, so data longer than 250 bytes does not fit.
     */
    private byte[] buildFrame(byte cmd, byte[] data) {

        final byte len = (byte)(5+(data == null?0:data.length));
        final byte[] frame = new byte[len];

        frame[0] = (byte) 0xfc;
        frame[1] = len;
        frame[2] = cmd;

        if (data != null) {
            System.arraycopy(data, 0, frame, 3, data.length);
        }
        // The last two bytes are still zero at this point, and appendCrc overwrites them. crc16
        // ignores those two bytes, so the placeholders do not change the result.
        appendCrc(frame);

        return frame;
    }

    private void appendCrc(byte[] data) {
        if (data.length < 2) {
            return;
        }

        final int crc = crc16(data);

        // The CRC is stored low byte first, and checkCrc compares the bytes in that same order.
        data[data.length - 2] = (byte) (crc	     		);
        data[data.length - 1] = (byte) (crc >> 8);
    }

    private boolean checkCrc(byte[] data) {
        if (data.length < 5) {	// tag+len+cmd_code+crc(2b)
            return false;
        }

        // The CRC is computed over every byte except the two it is compared against.
        final byte crcA = (byte) crc16(data);
        final byte crcB = (byte) (crc16(data)>>8);

        return crcA == data[data.length - 2] && crcB == data[data.length - 1];
    }

    /**
     * Runs a bitwise, right-shifting CRC-16 with polynomial 0x8408, a start value of 0 and no
     * final XOR. It covers every byte except the last two, so both appendCrc and checkCrc can pass
     * it a whole frame. Arrays shorter than 2 bytes give 0.
     */
    private static int crc16(byte[] data) {
        if (data.length < 2) {
            return 0;
        }

        final int poly = 0x8408;

        int crc = 0x0000;
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= (0xFF & data[i]);                // XOR byte into least sig. byte of crc

            for (int j = 0; j < 8; j++) {            // Loop over each bit
                if ((crc & 0x0001) > 0) {            // If the LSB is set
                    crc >>= 1;                        // Shift right and XOR poly
                    crc ^= poly;
                } else {                            // Else LSB is not set
                    crc >>= 1;                        // Just shift right
                }
            }
        }
        return crc;
    }
}
