/*
 * Sends framed commands over a serial port using an ENQ/ACK/NAK handshake and returns the parsed
 * answer. The public sendCommand repeats _sendCommand while the answer code shows a busy or
 * waiting device. _sendCommand polls with ENQ, writes the frame built by formMessage and hands the
 * reading to readMessage, retrying whole exchanges up to attempts times. Frames are STX, a length
 * byte, the command, an optional 4-byte password, the data and an XOR check byte from getLrc,
 * which both builds and verifies frames. All port use runs under the synchronized sendCommand, so
 * each instance runs one exchange at a time.
 */
package ru.torteza.hardware.proto.shtihm;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class Connection {

    /**
     * Handshake bytes: after ENQ, a NAK reply means the device is ready for a frame and an ACK
     * reply means an answer is waiting; after a frame, ACK or NAK accepts or rejects it in either
     * direction.
     */
    private final static byte ENQ = 0x05;
    private final static byte STX = 0x02;
    private final static byte ACK = 0x06;
    private final static byte NAK = 0x15;
    private final SerialPort port;
    private final Logger log;
    /**
     * setAttempts keeps this in 1..20; attemptsTimeout is the exclusive upper bound, in
     * milliseconds, of the random pause between failed attempts.
     */
    private int attempts = 5;
    private int attemptsTimeout = 3000;

    public Connection(SerialPort port) {
        this.port = port;
        log = Logger.getLogger("print");
    }

    public void setAttempts(int attempts) {
        if (attempts < 1 || attempts > 20) {
            throw new IllegalArgumentException("Количество попыток должно быть в промежутке от 1 до 20");
        }
        this.attempts = attempts;
    }

    /**
     * There is no range check: zero or a negative value makes Random.nextInt throw
     * IllegalArgumentException, which the generic catch in _sendCommand swallows, so failed
     * attempts then follow each other with no pause.
     */
    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    /**
     * Uses 500 as the ENQ reply timeout and 1000 as the answer timeout.
     */
    public R sendCommand(int cmd, byte[] password, byte[] data) throws IOException {
        return sendCommand(cmd, password, data, 500, 1000);
    }

    /**
     * Repeats up to 20 rounds while the code is 0x50 or 0x58. On 0x50 it waits 250 ms; on 0x58 it
     * sends 0xB0 with the same password and no data, drops that answer and resends the original
     * command. Any other code returns at once. After 20 rounds it returns the last answer, whose
     * code is still 0x50 or 0x58. An IOException from any exchange propagates.
     */
    public synchronized R sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout)
            throws IOException {
        R last = null;
        for (int i = 0; i < 20; i++) {
            R res = _sendCommand(cmd, password, data, enqTimeout, answerTimeout);
            switch (res.getCode()) {
                case 0x50: //идет исполнение предыдущей команды
                    log.info("Выполняется предыдущая команда. Ожидаю завершения...");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        // Keeps looping with the flag restored; later sleeps then throw at once,
                        // so the remaining rounds run back to back.
                        Thread.currentThread().interrupt();
                    }
                    break;
                case 0x58: //Ожидается команда продолжения печати
                    log.info("Ожидается команда продолжения печати");
                    _sendCommand(0xB0, password, null, enqTimeout, answerTimeout);
                    break;
                default:
                    return res;
            }
            last = res;
        }
        return last;
    }

    /**
     * Each attempt flushes both directions, sends ENQ and acts on the one reply byte. An attempt
     * that only drains a waiting answer or garbage uses up an attempt without an exception.
     * Example with attempts 5: replies ACK, ACK, garbage, then NAK with a good answer return on
     * the fourth attempt. If every attempt passes without returning, it throws with the last
     * IOException as cause, which is null if no attempt failed by exception.
     */
    private R _sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {
        IOException last = null;
        byte[] message;
        // The frame is built before any I/O, so a wrong password length fails with
        // IllegalArgumentException without touching the port.
        message = formMessage(cmd, password, data);
        boolean sent = false;
        for (int i = 0; i < attempts; i++) {
            try {
                port.flush(Flush.RxTx);
                log.debug("Выясняем состояние ФР");
                port.setTimeout(enqTimeout);
                log.debug(">> ENQ");
                port.write(ENQ);
                int res = port.readByte();
                switch (res) {
                    case ACK:
                        log.debug("<< ACK");
                        log.info("Выполняет предыдущую команду");
                        // Once this frame has been written, the pending answer is this command's.
                        // Otherwise no command check, since it may belong to any earlier command.
                        if (sent) {
                            return readMessage(cmd, answerTimeout);
                        }
                        // readMessage acknowledges the drained answer and it is dropped; the next
                        // attempt polls again.
                        readMessage(null, answerTimeout);
                        break;
                    case NAK:
                        log.debug("<< NAK");
                        log.debug("Готов к работе, записываю комманду");
                        log.debug(">> " + ByteUtils.toString(message));
                        port.write(message);
                        sent = true;
                        log.debug("Комманда записана, читаю байт подтверждения");
                        // Any byte but ACK, NAK included, fails the attempt. sent stays true, so
                        // an ACK to a later ENQ is taken as this command's answer.
                        int ans = port.readByte();
                        log.debug("<< " + String.format("%02x", ans));
                        if (ans != ACK) {
                            throw new IOException("ФР не смог правильно принять команду");
                        }
                        return readMessage(cmd, answerTimeout);
                    default:
                        log.debug("<< " + String.format("0x%02X", res) + ", вычитываем мусор");
                        // The short timeout keeps the drain of leftover bytes brief before the
                        // next attempt polls.
                        port.setTimeout(3);

                        log.debug("<< Мусор=" + ByteUtils.toString(port.tryRead()));
                        break;
                }
            } catch (IOException ex) {
                last = ex;
                log.error("Ошибка при работе с ФР, попытка " + (i + 1), ex);
                // No pause after the final attempt, because the method throws right after the
                // loop.
                if (i + 1 < attempts) {
                    try {
                        Random rnd = new Random();
                        log.info("Sleep timeout=" + attemptsTimeout);
                        // The pause is drawn from 0..attemptsTimeout-1, for example 0 to 2999 ms
                        // with the default.
                        int r = rnd.nextInt(attemptsTimeout);
                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                    } catch (InterruptedException ex1) {
                        Thread.currentThread().interrupt();
                        // An interrupt ends the retries at once as an IOException, with the
                        // interrupt flag restored.
                        throw new IOException(ex1);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        throw new IOException("Не удается послать пакет за " + attempts + " попыток", last);
    }

    /**
     * A null cmd skips the check of the echoed command byte. Example: LEN 5 gives an 8-byte
     * buffer; 6 bytes are read (command, byte 3, three payload bytes, check byte), and the payload
     * is answer[4..6]. Byte 3 goes unsigned as the first argument of R.
     */
    private R readMessage(Integer cmd, int timeout) throws IOException {
        log.debug("Читаем ответ:");
        port.setTimeout(timeout);
        int cnt = 0;
        int start = port.readByte();
        // Skips noise before STX; the 150th non-STX byte aborts, so at most 149 are tolerated.
        while (start != STX) {
            log.debug("<< " + String.format("%02x", start));
            cnt++;
            if (cnt == 150) {
                throw new IOException("too long");
            }
            start = port.readByte();
        }
        log.debug("<< STX");
        int len = port.readByte();
        log.debug("<< LEN = " + len);
        byte[] answer = new byte[len + 3]; //+ stx + length + lrc (lrc вычитывается в конце)
        answer[0] = STX;
        answer[1] = (byte) len;
        // The timeout grows with the stated length, 25 per byte plus 500: LEN 10 gives 750.
        port.setTimeout(len * 25 + 500);
        byte[] oth = port.read(len + 1);
        log.debug("<< " + ByteUtils.toString(oth));
        System.arraycopy(oth, 0, answer, 2, oth.length);
        port.setTimeout(200);
        //Проверяем пакет
        if (answer.length < 4) {
            // Each failed check answers NAK and then throws, which fails the current attempt in
            // _sendCommand; length 3 means LEN was 0.
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Длина ответа должна быть не менее 4-х байт");
        }
        // The check covers LEN through the last payload byte, the same span getLrc uses when
        // building frames.
        if (answer[answer.length - 1] != getLrc(answer)) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Неверная контрольная сумма ответа");
        }
        // The comparison is unsigned, so codes above 0x7F such as 0xB0 match.
        if (cmd != null && (answer[2]&0xFF) != cmd) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Получен ответ от другой команды");
        }

        log.debug(">> ACK");
        // ACK is sent only after every check passes.
        port.write(ACK);

        byte[] result = null;
        // A 4-byte frame gives a null payload, a 5-byte frame an empty array.
        if (answer.length > 4) {
            result = new byte[answer.length - 5];
            for (int i = 0; i < answer.length - 5; i++) {
                result[i] = answer[i + 4];
            }
        }

        R r = new R(answer[3]&0xFF, result);

        return r;
    }

    /**
     * Example: command 0x10 with a 4-byte password and 2 data bytes gives a 10-byte frame whose
     * LEN is 7 (command, password and data). With a null password the data follows the command
     * directly; a non-null password must be exactly 4 bytes. The command is cut to its low 8 bits.
     */
    private byte[] formMessage(int cmd, byte[] password, byte[] data) {

        if (password != null && password.length != 4) {
            throw new IllegalArgumentException("Пароль ФР указан неверно");
        }
        byte[] message = new byte[4 + (password == null ? 0 : password.length) + (data == null ? 0 : data.length)];
        message[0] = STX;
        message[1] = (byte) (message.length - 3);
        message[2] = (byte) cmd;
        // The copy loop leaves i at the password length, so data starts at offset 3 or 7.
        int i = 0;
        if (password != null) {
            for (i = 0; i < password.length; i++) {
                message[3 + i] = password[i];
            }
        }
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, message, 3 + i, data.length);
        }
        message[message.length - 1] = getLrc(message);

        return message;
    }

    /**
     * XOR of every byte except the first (STX) and the last (the check slot). For example, LEN
     * 0x01 and CMD 0x10 give 0x11.
     */
    private byte getLrc(byte[] data) {
        byte result = 0;
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Неверные данные для формирования LRC");
        }
        for (int i = 1; i < data.length - 1; i++) {
            result ^= data[i];
        }

        return result;
    }

    private void logDataFlow(String name, byte[] data) {
        if (data == null || data.length == 0) return;
        StringBuilder result = new StringBuilder();
        if (name != null && !name.isEmpty()) {
            result.append(name).append(": ");
        }

        for (byte aData : data) {
            result.append(String.format("0x%02x ", aData));
        }
        log.debug(result.toString());

    }

}
