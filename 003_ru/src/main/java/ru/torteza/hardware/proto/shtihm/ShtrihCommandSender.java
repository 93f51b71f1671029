/*
 * Sends one command frame over a serial port and returns the decoded answer. A frame is STX, a
 * length byte, the command, an optional four-byte password, the data and an XOR check byte.
 * executeWithTimeouts repeats whole exchanges while the answer code is 0x50 or 0x58.
 * sendWithRetries runs the ENQ handshake and retries I/O failures after a random pause, and
 * readAnswer checks and acknowledges each reply. Each step sets its own port timeout before it
 * reads.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public final class ShtrihCommandSender {

    /**
     * Standard ASCII control codes: ENQ starts the handshake, STX opens a frame, and ACK and NAK
     * accept or reject.
     */
    private static final byte
            ENQ = 0x05,
            STX = 0x02,
            ACK = 0x06,
            NAK = 0x15;
    private final SerialPort port;
    private final Logger logger;
    /**
     * attempts caps the tries in sendWithRetries; retryTimeout, in milliseconds, is the exclusive
     * upper bound of the random pause after a failed try.
     */
    private int attempts = 5;
    private int retryTimeout = 3000;

    public ShtrihCommandSender(SerialPort port) {
        this.port = port;
        logger = Logger.getLogger("print");
    }

    public final void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public final void setRetryTimeout(int retryTimeout) {
        this.retryTimeout = retryTimeout;
    }

    public final CommandResult2 execute(int cmd, byte[] password, byte[] data) throws IOException {
        return executeWithTimeouts(cmd, password, data, 500, 1000);
    }

    /**
     * Synchronized, so exchanges through one sender never interleave on the port. Up to 20 rounds
     * run: code 0x50 waits 250 ms and resends, and code 0x58 sends 0xB0 with the same password and
     * no data, ignores that answer, then resends. Any other code returns at once, and after 20
     * rounds the last 0x50 or 0x58 answer is returned.
     */
    public final synchronized CommandResult2 executeWithTimeouts(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {
        CommandResult2 last = null;
        for (int i = 0; i < 20; i++) {
            CommandResult2 res = sendWithRetries(cmd, password, data, enqTimeout, answerTimeout);

            switch (res.getCode()) {
                // командв не обработана, присутствует сбой с кодом 0. Значит выполняется предыдущая команда и ожидаем ее завершения.
                case 0x50:
                    logger.info("Выполняется предыдущая команда. Ожидаю завершения...");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                case 0x58:
                    logger.info("Ожидается команда продолжения печати");
                    sendWithRetries(0xB0, password, null, enqTimeout, answerTimeout);
                    break;
                default:
                    return res;

            }
            last = res;
        }
        return last;
    }

    private CommandResult2 sendWithRetries(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {
        IOException last = null;
        // Built once and resent unchanged on every attempt; a bad password throws
        // IllegalArgumentException before any I/O.
        byte[] message = buildPacket(cmd, password, data);
        boolean sent = false;

        loop:
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                // Clearing both buffers keeps stale bytes from earlier tries from being read as
                // the reply to ENQ.
                port.flush(Flush.RxTx);
                logger.debug("Выясняем состояние ФР");
                port.setTimeout(enqTimeout);
                logger.debug(">> ENQ");
                port.write(ENQ);

                int res = port.readByte();
                switch (res) {
                    // Once this packet has been written, the pending answer is read as the answer to
                    // it. Otherwise it is read without checking which command it belongs to, is
                    // discarded, and a new attempt starts with no back-off.
                    case ACK:
                        logger.debug("<< ACK");
                        // если касса ACK, значит она выполняет предыдущую команду. Ожидаем когда она освободится и пошлем свою команду.
                        logger.info("Выполняет предыдущую команду");
                        if (sent) {
                            return readAnswer(cmd, answerTimeout);
                        }
                        readAnswer(null, answerTimeout);
                        continue loop;
                    case NAK:
                        logger.debug("<< NAK");
                        logger.debug("Готов к работе, записываю комманду");

                        logger.debug(">> " + ByteUtils2.toHexString(message));
                        port.write(message);
                        sent = true;

                        logger.debug("Комманда записана, читаю байт подтверждения");
                        // A reply other than ACK throws inside the try, so it counts as a failed
                        // attempt and is followed by a random pause.
                        int ans = port.readByte();

                        logger.debug("<< " + String.format("%02x", ans));

                        if (ans != ACK) {
                            throw new IOException("ФР не смог правильно принять команду");
                        }
                        return readAnswer(cmd, answerTimeout);
                    default:
                        logger.debug("<< " + String.format("0x%02X",res) + ", вычитываем мусор");
                        // Any other byte is treated as noise: the rest is drained with a 3 ms
                        // timeout and the next attempt starts without a pause.
                        port.setTimeout(3);
                        logger.debug("<< Мусор=" + ByteUtils2.toHexString(port.tryRead()));
                }
            } catch (IOException e) {
                last = e;
                logger.error("Ошибка при работе с ФР, попытка " + (attempt + 1), e);
                // There is no pause after the last attempt; a retryTimeout of 0 or less makes
                // nextInt throw, which the inner catch swallows, so no pause happens, while an
                // interrupt aborts every remaining attempt.
                if ((attempt + 1) < attempts) {
                    try {
                        Random rnd = new Random();
                        logger.info("Sleep timeout="+retryTimeout);
                        int r = rnd.nextInt(retryTimeout);
                        logger.info("Sleep "+r+ " msec");
                        Thread.sleep(r);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException(ex);
                    } catch (Exception e1) {

                    }
                }
            }
        }
        // last is null if no attempt ended in an IOException, e.g. every try only drained noise or
        // discarded an answer.
        throw new IOException("Не удается послать пакет за " + attempts + " попыток", last);
    }

    private CommandResult2 readAnswer(Integer cmd, int timeout) throws IOException {
        logger.debug("Читаем ответ:");
        port.setTimeout(timeout);

        int cnt = 0;
        int start;

        // The 150th byte before STX throws, so at most 149 are skipped.
        while ((start = port.readByte()) != STX) {
            logger.debug("<< " + String.format("%02x", start));
            cnt++;
            if (cnt == 150) {
                throw new IOException("too long");
            }
        }
        logger.debug("<< STX");

        int len = port.readByte();
        logger.debug("<< LEN = " + len);
        byte[] answer = new byte[len + 3];
        answer[0] = STX;
        answer[1] = (byte) len;

        // Allows 25 ms per body byte plus 500 ms, e.g. LEN 10 gives 750 ms for the body and check
        // byte.
        port.setTimeout(len * 25 + 500);

        byte[] oth = port.read(len + 1);
        logger.debug("<< " + ByteUtils2.toHexString(oth));
        System.arraycopy(oth, 0, answer, 2, oth.length);

        port.setTimeout(200);
        // answer is LEN + 3 bytes, so this fails only for LEN 0.
        if (answer.length < 4) {
            logger.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Длина ответа должна быть не менее 4-х байт");
        }

        // computeLrc XORs the length byte and body, the same span that buildPacket covers.
        if (answer[answer.length - 1] != computeLrc(answer)) {
            logger.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Неверная контрольная сумма ответа");
        }

        // With a null cmd, as in the ACK branch, an answer to any command is accepted.
        if (cmd != null && ((answer[2] & 0xff) != cmd)) {
            logger.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Получен ответ от другой команды");
        }

        logger.debug(">> ACK");
        port.write(ACK);
        byte[] result = null;

        // The payload runs from answer[4] up to but not including the check byte: LEN 5 gives 8
        // bytes and 3 payload bytes, while a 4-byte answer yields null.
        if (answer.length > 4) {
            result = new byte[answer.length - 5];
            for (int i = 0; i < (answer.length - 5); i++) {
                result[i] = answer[i + 4];
            }
        }
        return new CommandResult2((answer[3] & 0xff), result);
    }

    private byte[] buildPacket(int cmd, byte[] password, byte[] data) {
        if (password != null && password.length != 4) {
            throw new IllegalArgumentException("Пароль ФР указан неверно");
        }

        // Four fixed bytes: STX, length, command and check byte; a 4-byte password plus 2 data
        // bytes give 10 bytes and a length of 7.
        byte[] message = new byte[4 + (password == null ? 0 : password.length) + (data == null ? 0 : data.length)];
        message[0] = STX;
        message[1] = (byte) (message.length - 3); //header and lrc not counting
        message[2] = (byte) cmd;

        int i = 0;
        if (password != null) {
            for (i = 0; i < password.length; i++) {
                message[i + 3] = password[i];
            }
        }

        if (data != null && data.length > 0) {
            // i stays 0 when password is null, so the data then follows the command directly.
            System.arraycopy(data, 0, message, i + 3, data.length);
        }

        message[message.length - 1] = computeLrc(message);
        return message;
    }

    private static byte computeLrc(byte[] data) {
        byte result = 0;
        if (data.length < 2) {
            throw new IllegalArgumentException("Неверные данные для формирования LRC");
        }
        // Skips STX and the final byte, which is still 0 while building; e.g. 02 01 10 00 gives 01
        // XOR 10 = 11.
        for (int i = 1; i < (data.length - 1); i++) {
            result ^= data[i];
        }
        return result;
    }

    /**
     * Writes each byte as 0x%02x at debug level, prefixed by name if non-empty; null or empty data
     * logs nothing.
     */
    private void logBytes(String name, byte[] data) {
        if(data == null || data.length == 0) {
            return;
        }
        StringBuilder result = new StringBuilder();
        if (name != null && !name.isEmpty()) {
            result.append(name).append(": ");
        }

        byte[] bytes = data;
        int length = data.length;
        for(int i = 0; i < length; ++i) {
            byte aData = bytes[i];
            result.append(String.format("0x%02x ", new Object[]{Byte.valueOf(aData)}));
        }
        logger.debug(result.toString());
    }
}
