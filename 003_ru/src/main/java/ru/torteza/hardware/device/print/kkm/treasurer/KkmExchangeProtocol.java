/*
 * Runs one command-and-reply exchange with the device on a serial port, using single control bytes
 * for the handshake and STX…ETX frames whose data bytes are DLE-escaped and followed by an XOR
 * checksum. sendCommand hands off to exchangeCommand, which builds the frame once and then, for
 * each attempt, calls sendFrame and then readAnswer. sendFrame asks the device for permission with
 * ENQ, writes the frame and ends its turn with EOT. readAnswer waits for the device's own ENQ,
 * receives and checks the reply frame, and exchangeCommand then strips the framing and undoes the
 * escaping. Retries are nested: sendAttempts repeats whole exchanges, and readAttempts repeats
 * frame writes and reply reads inside each one.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public final class KkmExchangeProtocol {

    /**
     * Link control bytes: ENQ requests a turn, ACK and NAK accept or reject, STX and ETX bound a
     * frame, EOT closes a turn, and DLE is placed before any DLE or ETX inside frame data.
     */
    private static final byte ENQ = 0x5;
    private static final byte ACK = 0x6;
    private static final byte STX = 0x2;
    private static final byte ETX = 0x3;
    private static final byte EOT = 0x4;
    private static final byte NAK = 0x15;
    private static final byte DLE = 0x10;
    /**
     * Millisecond timeouts given to the port; DEFAULT_TIMEOUT also serves as the overall reply
     * deadline, which is checked against elapsed System.currentTimeMillis.
     */
    private static final int SEND_TIMEOUT = 1500;
    private static final int STX_TIMEOUT = 2000;
    private static final int ACK_TIMEOUT = 500;
    private static final int SHORT_TIMEOUT = 500;
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int POLL_TIMEOUT = 500;
    private static final int BYTE_TIMEOUT = 500;
    private static final int RETRY_DELAY = 1000;
    private SerialPort port;
    private Logger logger;
    /**
     * Retry counts, 5 and 3 by default. readAttempts limits both frame writes in sendFrame and
     * reply reads in readAnswer, and sendAttempts limits whole exchanges. A value of zero or less
     * means the loop never runs, so the call fails with IOException.
     */
    private int readAttempts;
    private int sendAttempts;

    public KkmExchangeProtocol(SerialPort port) {
        this.readAttempts = 5;
        this.sendAttempts = 3;
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в ком-порте");
        }
        this.port = port;

        // Turning additivity off keeps these messages out of the appenders of log4j's parent
        // loggers.
        logger = Logger.getLogger("print");
        logger.setAdditivity(false);
    }

    /**
     * Returns the reply data with STX, ETX and checksum removed and escapes undone. Only the low 8
     * bits of command are sent, params may be null, and a null timeout means DEFAULT_TIMEOUT.
     */
    public final byte[] sendCommand(int command, byte[] passwd, byte[] params, Integer timeout) throws IOException {
        return exchangeCommand(command, passwd, params, timeout, true);
    }

    /**
     * Synchronized because each exchange is a multi-step dialog on the shared port, and
     * interleaved calls would mix up the bytes.
     */
    private synchronized byte[] exchangeCommand(int command, byte[] passwd, byte[] params, Integer timeout, boolean skip) throws IOException {
        // A null password or a length other than 0 or 2 is rejected before anything is sent.
        if ((passwd == null) || ((passwd.length != 2) && (passwd.length != 0))) {
            throw new IllegalArgumentException("Пароль должен состоять из 2 байт");
        }

        Exception lastException = null;
        long startTime = System.currentTimeMillis();
        // The frame is built once and resent unchanged on every attempt.
        byte[] command_frame = buildFrame((byte) command, passwd, params);

        for (int i = 0; i < this.sendAttempts; i++) {
            try {
                logger.debug("Цикл обмена: " + i);

                // Clearing both directions drops bytes left over from an earlier failed attempt,
                // so they are not read as part of this reply.
                port.flush(Flush.RxTx);
                sendFrame(command_frame);
                byte[] answer = readAnswer(timeout == null ? DEFAULT_TIMEOUT : timeout);
                // strip STX at the start and ETX + CRC at the end
                answer = Arrays.copyOfRange(answer, 1, answer.length - 2);
                // For example, the received frame [02 41 10 10 03 c] is cut to [41 10 10] and
                // unmasked to [41 10].
                byte[] reply = unmask(answer);

                logger.debug("*** Время обработки комманды+ " + command + "(" + String.format("0x%02x", command) + "): " + (System.currentTimeMillis() - startTime) + " ms");
                return reply;
            } catch (IOException ex) {
                logger.error("Ошибка при обмене: " + ex.getMessage());
                lastException = ex;
                // After any failure the port is reopened before the next attempt; once the
                // attempts are used up, the last cause is wrapped.
                port.reopen();
            }
        }

        throw new IOException(lastException);
    }

    public final void setReadAttempts(int readAttempts) {
        this.readAttempts = readAttempts;
    }

    public final void setSendAttempts(int sendAttempts) {
        this.sendAttempts = sendAttempts;
    }

    /**
     * A DLE followed by DLE or ETX gives only the second byte, and any other DLE is kept. For
     * example, [10 10 41 10 05] becomes [10 41 10 05].
     */
    private static byte[] unmask(byte[] answer) {
        List<Byte> bytes = new LinkedList();
        for (int i = 0; i < answer.length; i++) {
            if ((answer[i] == DLE) && (i < answer.length - 1) && ((answer[(i + 1)] == DLE) || (answer[(i + 1)] == ETX))) {
                bytes.add(Byte.valueOf(answer[(i + 1)]));
                i++;
            } else {
                bytes.add(Byte.valueOf(answer[i]));
            }
        }

        byte[] reply = new byte[bytes.size()];
        for (int j = 0; j < bytes.size(); j++) {
            reply[j] = bytes.get(j).byteValue();
        }
        return reply;
    }

    /**
     * startTime is taken once, so timeout limits both the wait for the device's ENQ and the later
     * search for STX in every read attempt.
     */
    private byte[] readAnswer(int timeout) throws IOException {
        Exception lastException = null;

        logger.debug("Ожидаем ENQ");

        int ans = 0;
        port.setTimeout(timeout);
        long startTime = System.currentTimeMillis();
        // At most 20 bytes are examined, and the wait ends early once the elapsed time exceeds
        // timeout.
        for (int i = 0; i < 20; i++) {
            ans = port.readByte();

            if (ans == ENQ) {
                logger.debug("<<ENQ");
                break;
            }
            logger.debug("<< мусор=" + String.format("0x%02x", ans));
            if (System.currentTimeMillis() - startTime > timeout) {
                break;
            }
        }

        if (ans != ENQ) {
            throw new IOException("Ожидался ENQ, получен " + ans);
        }

        logger.debug(">>ACK");
        // ACK gives the device permission to send its frame.
        port.write(ACK);

        for (int i = 0; i < readAttempts; i++) {
            try {
                port.setTimeout(STX_TIMEOUT);

                // Up to 100 non-STX bytes are skipped. Because the deadline counts from before the
                // ENQ wait, a late attempt may stop after a single byte and fail.
                for (int j = 0; j < 100; j++) {

                    ans = port.readByte();

                    if (ans == STX) {
                        break;
                    }
                    logger.debug("<< мусор=" + String.format("0x%02x", ans));
                    if (System.currentTimeMillis() - startTime > timeout) {
                        break;
                    }
                }

                if (ans != STX) {
                    throw new IOException("Ожидался STX, получен " + ans);
                }
                List<Byte> msgBytes = new LinkedList();
                msgBytes.add(Byte.valueOf(STX));

                // read until an unescaped ETX
                boolean token = false;
                // token is true right after an escaping DLE, so the next byte is data even if it
                // is ETX. For example, 10 03 does not end the frame but a later lone 03 does. The
                // body is capped at 100 bytes, after which the next byte is taken as the checksum
                // anyway.
                for (int j = 0; j < 100; j++) {
                    byte[] data = port.read(1);
                    byte b = data[0];
                    msgBytes.add(Byte.valueOf(b));
                    if ((b == ETX) && (!token)) {
                        break;
                    }
                    if (token) {
                        token = false;
                    } else if (b == DLE) {
                        token = true;
                    }
                }
                // CRC byte
                byte[] data2 = port.read(1);
                msgBytes.add(Byte.valueOf(data2[0]));
                logger.debug("<<" + ByteUtils2.listToHex(msgBytes));

                byte[] answer = new byte[msgBytes.size()];
                for (int k = 0; k < msgBytes.size(); k++) {
                    answer[k] = msgBytes.get(k).byteValue();
                }
                if (answer.length < 3) {
                    port.write(NAK);
                    throw new IOException("Слишком короткий ответ: " + answer.length);
                }

                // computeCrc XORs everything between STX and the last byte, ETX included, so the
                // result must equal the received last byte. On a mismatch, NAK rejects the frame
                // and the next attempt waits for a new STX.
                if (answer[(answer.length - 1)] != computeCrc(answer)) {
                    port.write(NAK);
                    throw new IOException("Контрольная сумма неверна");
                }
                // After the ACK, a byte other than EOT is only logged, and the checked answer is
                // still returned.
                port.write(ACK);

                logger.debug("Получаем EOT(0x04)");
                data2 = port.read(1);
                if (data2[0] == EOT) {
                    logger.debug("<<EOT, обмен успешно завершен");
                } else {
                    logger.debug("<<" + String.format("0x%02x", data2[0]));
                }
                return answer;
            } catch (IOException ex) {
                logger.debug("Ошибка при обмене данными[чтение ответа], попытка " + i, ex);
                lastException = ex;
            }
        }

        throw new IOException("Результат выполнения комманды не прочитан за " + this.readAttempts + " попыток, завершаю сеанс", lastException);
    }

    /**
     * Runs in two phases: first an ENQ handshake, then the frame write. The finally block always
     * sends EOT, whether the frame was accepted or not.
     */
    private void sendFrame(byte[] data) throws IOException {
        Exception lastException = null;
        boolean isOk = false;

        try {
            long startTime = System.currentTimeMillis();
            // Phase one makes up to 30 ENQ tries, but after a failed try it stops once 3000 ms
            // have passed since the start.
            long timeout = 3000;
            port.setTimeout(SEND_TIMEOUT);
            for (int i = 0; i < 30; i++) {
                try {
                    port.flush(Flush.RxTx);
                    logger.debug("Начало сеанса обмена. Записываю ENQ");
                    port.write(ENQ);
                    logger.debug(">>ENQ");

                    // Only ACK counts as success; ENQ, NAK or any other byte makes the try fail.
                    int ans = port.readByte();
                    if (ans == ENQ) {
                        logger.debug("<<ENQ");
                        throw new IOException("Ожидался ACK, получен ENQ");
                    }
                    if (ans == NAK) {
                        logger.debug("<<NAK");
                        throw new IOException("Ожидался ACK, получен NAK");
                    }
                    if (ans != ACK) {
                        logger.debug("<<" + String.format("0x%02x", ans));
                        throw new IOException("Ожидался ACK, получен " + ans);
                    } else {
                        logger.debug("<<ASC");
                        isOk = true;
                    }
                    break;
                } catch (IOException ex) {
                    // All pending input is drained so that the first byte read after the next ENQ
                    // is the device's answer to it.
                    while (port.avaliable() > 0) {
                        int availiable = port.avaliable();
                        logger.info("Вычитываю мусор: " + availiable + " байт");
                        port.read(availiable);
                    }
                    lastException = ex;
                    logger.error("Ошибка при обмене данными [готовность к приему] " + ex.getMessage());
                    if (System.currentTimeMillis() - startTime > timeout) {
                        logger.info("Слишком долгий ответ");
                        break;

                    }
                }

            }

            if (!isOk) {
                logger.error("Комманда опроса готовности не передана за " + this.readAttempts + " попыток, завершаю сеанс");
                throw new IOException("Комманда опроса готовности  не передана за " + this.readAttempts + " попыток, завершаю сеанс", lastException);
            }
            isOk = false;

            // Each try rewrites the whole frame and expects ACK within SHORT_TIMEOUT.
            for (int i = 0; i < this.readAttempts; i++) {
                try {
                    port.setTimeout(SEND_TIMEOUT);
                    logger.debug(">>" + ByteUtils2.arrayToHex(data));
                    port.write(data);

                    port.setTimeout(SHORT_TIMEOUT);
                    int ans = port.readByte();
                    if (ans == ENQ) {
                        logger.debug("<<ENQ");
                        throw new IOException("Ожидался ACK, получен ENQ");
                    }
                    if (ans == NAK) {
                        logger.debug("<<NAK");
                        throw new IOException("Ожидался ACK, получен NAK");
                    }
                    if (ans != ACK) {
                        logger.debug("<<" + String.format("0x%02x", ans));
                        throw new IOException("Ожидался ACK, получен " + ans);
                    } else {
                        logger.debug("<<ASK");
                        isOk = true;
                    }
                    break;
                } catch (IOException ex) {
                    logger.error("Ошибка при обмене данными[запись комманды]", ex);
                    lastException = ex;
                }
            }
            if (!isOk) {
                logger.error("Передача данных не завершена за " + this.readAttempts + " попыток, завершаю сеанс");
                throw new IOException("Передача данных не завершена за " + this.readAttempts + " попыток, завершаю сеанс", lastException);
            }

        } finally {
            // EOT ends the session even after a failure. A write error here is only logged, so it
            // does not replace the exception already being thrown.
            logger.debug(">>EOT");
            try {
                port.write(new byte[]{EOT});
            } catch (IOException ex) {
                logger.error("Ошибка при записи команды EOT", ex);
            }
        }
    }

    /**
     * Lays out password (0 or 2 bytes), command and params, escapes DLE and ETX, then wraps the
     * result as STX, data, ETX, CRC. For example, password {00,00} with command 0x10 gives [02 00
     * 00 10 10 03 03].
     */
    private byte[] buildFrame(byte command, byte[] passwd, byte[] params) {
        byte[] data = new byte[1 + passwd.length + ((params == null) ? 0 : params.length)];
        if (passwd.length > 0) {
            data[0] = passwd[0];
            data[1] = passwd[1];
        }

        // The command goes right after the password, at index 0 or 2.
        data[passwd.length] = command;
        if (params != null) {
            System.arraycopy(params, 0, data, 1 + passwd.length, params.length);
        }

        // escape DLE and ETX with a leading DLE
        List<Byte> bytes = new LinkedList();
        for (byte b : data) {
            if ((b == DLE) || (b == ETX)) {
                bytes.add(Byte.valueOf(DLE));
                bytes.add(Byte.valueOf(b));
            } else {
                bytes.add(Byte.valueOf(b));
            }
        }
        // The three extra bytes hold STX, ETX and the checksum.
        byte[] output = new byte[3 + bytes.size()];
        output[0] = STX;
        for (int i = 0; i < bytes.size(); i++) {
            output[(i + 1)] = bytes.get(i).byteValue();
        }
        output[(output.length - 2)] = ETX;
        // The checksum is computed after ETX is placed, because it covers ETX; the last byte is
        // still 0 here and is left out of the XOR anyway.
        output[(output.length - 1)] = computeCrc(output);

        return output;
    }

    /**
     * XORs every byte except the first and last. An input shorter than two bytes is rejected, and
     * a two-byte input yields 0.
     */
    private static byte computeCrc(byte[] frame) {
        if (frame.length < 2) {
            throw new IllegalArgumentException("Неверные данные для формирования CRC");
        }
        byte crc = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            crc = (byte) (crc ^ frame[i]);
        }
        return crc;
    }

    private static void dumpBytes(String text, byte[] b) {
        if ((b == null) || (b.length == 0)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        if ((text != null) && (!text.isEmpty())) {
            builder.append(text).append(": ");
        }
        for (int i = 0; i < b.length; i++) {
            builder.append(String.format("0x%02x ", b[i]));
        }
    }
}
