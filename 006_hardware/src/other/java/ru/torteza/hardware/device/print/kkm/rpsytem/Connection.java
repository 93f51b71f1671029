/*
 * Exchanges framed commands with the device over a serial port and returns the decoded reply.
 * formMessage builds a frame of STX, length, command, optional password, data and LRC.
 * _sendCommand writes that frame, expects a single ACK byte and hands over to readMessage, and it
 * resends the whole frame after random pauses on any IOException. The public sendCommand wraps
 * this, looping while the reply code says the device is busy or waiting for a print-continue
 * command. sendCommand is synchronized, so concurrent callers cannot interleave frames on the
 * shared port.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class Connection {

    /**
     * Every frame starts with STX, and each frame sent must be answered by ACK. readMessage itself
     * replies ACK or NAK to what it receives.
     */
    private static final byte STX = 0x02;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private final SerialPort port;
    private final Logger log;
    /**
     * attempts is how many times _sendCommand tries one frame, kept within 1..20 by setAttempts.
     * attemptsTimeout is the exclusive upper bound in ms of the random pause between tries, and it
     * is not validated.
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
        } else {
            this.attempts = attempts;
        }
    }

    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    /**
     * Waits 1000 ms for the ACK byte and 10000 ms for the reply to begin.
     */
    public R sendCommand(int cmd, byte[] password, byte[] data) throws IOException {
        return sendCommand(cmd, password, data, 1000, 10000);
    }

    /**
     * Runs up to 20 rounds. A 0x50 reply, logged as the previous command still running, waits 250
     * ms and retries. A 0x58 reply, logged as awaiting the print-continue command, sends command
     * 0xB0 without data and then repeats the original command. Any other code returns at once. If
     * all 20 rounds end in 0x50 or 0x58, the last such reply is returned instead of an exception.
     */
    public synchronized R sendCommand(int cmd, byte[] password, byte[] data,
            int enqTimeout, int answerTimeout) throws IOException {
        R last = null;
        for (int i = 0; i < 20; i++) {
            R res = _sendCommand(cmd, password, data, enqTimeout, answerTimeout);
            switch (res.getCode()) {
                case 0x50:
                    log.info("Выполняется предыдущая команда. Ожидаю завершения...");
                    ThreadUtil.sleep(250);
                    break;
                case 0x58:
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
     * Each try clears both port buffers so leftover bytes are not read as the ACK, then writes the
     * frame and reads one byte under enqTimeout. A wrong byte, a timeout or any IOException from
     * readMessage counts as a failed try, and the same frame is sent again, so the device may
     * receive one command more than once. After the last try, the final IOException becomes the
     * cause.
     */
    private R _sendCommand(int cmd, byte[] password, byte[] data,
            int enqTimeout, int answerTimeout) throws IOException {

        IOException last = null;
        // The frame is built once and reused unchanged for every try.
        byte[] message = formMessage(cmd, password, data);
        for (int i = 0; i < attempts; i++) {
            try {
                port.flush(Flush.RxTx);
                port.setTimeout(enqTimeout);
                log.debug("Готов к работе, записываю комманду");
                log.debug(">> " + ByteUtils.toString(message));
                port.write(message);
                log.debug("Комманда записана, читаю байт подтверждения");
                int ans = port.readByte();
                log.debug("<< " + String.format("%02x", ans));
                if (ans == ACK) {
                    return readMessage(cmd, answerTimeout);
                } else {
                    throw new IOException("ФР не смог правильно принять команду");
                }
            } catch (IOException ex) {
                last = ex;
                log.error("Ошибка при работе с ФР, попытка " + (i + 1), ex);
                // No pause follows the last try. Otherwise the delay is random in [0,
                // attemptsTimeout). A non-positive attemptsTimeout makes nextInt throw, the catch
                // below swallows it, and the next try starts at once.
                if (i + 1 < attempts) {
                    try {
                        Random rnd = new Random();
                        log.info("Sleep timeout=" + this.attemptsTimeout);
                        int r = rnd.nextInt(this.attemptsTimeout);
                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                    } catch (InterruptedException ex1) {
                        Thread.currentThread().interrupt();
                        throw new IOException(ex1);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        throw new IOException("Не удается послать пакет за " + attempts + " попыток", last);
    }

    /**
     * Reads one reply frame and returns it as the status byte plus payload. A null cmd skips the
     * command check.
     */
    private R readMessage(Integer cmd, int timeout) throws IOException {
        log.debug("Читаем ответ:");
        port.setTimeout(timeout);
        // Stray bytes before STX are skipped, and the 150th non-STX byte aborts the read.
        int cnt = 0;
        int start = port.readByte();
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

        // The buffer holds STX, LEN, LEN body bytes and the trailing LRC, so it is LEN + 3 bytes.
        // port.read(len + 1) fills it from index 2.
        byte[] answer = new byte[len + 3];
        answer[0] = STX;
        answer[1] = (byte) len;

        // For example, LEN 20 allows 20 * 25 + 500 = 1000 ms for the remaining 21 bytes.
        port.setTimeout(len * 25 + 500); //тайм-аут зависит от длины ответа

        byte[] oth = port.read(len + 1);
        log.debug("<< " + ByteUtils.toString(oth));
        System.arraycopy(oth, 0, answer, 2, oth.length);

        port.setTimeout(200); //reset

        if (answer.length < 4) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Длина ответа должна быть не менее 4-х байт");
        }

        // The received last byte must equal the XOR recomputed by getLrc. A mismatch sends NAK,
        // and the IOException makes _sendCommand resend the whole command.
        if (answer[answer.length - 1] != getLrc(answer)) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Неверная контрольная сумма ответа");
        }

        int answercmd = 0;
        int expectedLength = 4;
        // A first body byte of 0x00, 0xAA or 0xFF marks a two-byte command code read big-endian
        // from indices 2 and 3. This shifts the status byte and payload one place right, so
        // expectedLength becomes 5 instead of 4.
        if (Byte.compare(answer[2], (byte) 0x00) == 0
                || Byte.compare(answer[2], (byte) 0xAA) == 0
                || Byte.compare(answer[2], (byte) 0xFF) == 0) {
            answercmd = ru.torteza.io.util.ByteUtils.readUint16BE(answer, 2);
            expectedLength = 5;
        } else {
            answercmd = answer[2] & 0xFF;
        }

        if (cmd != null && cmd != answercmd) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Получен ответ от другой команды. "
                    + "Ожидалось: " + cmd + ", Получено: " + answercmd);
        }

        // ACK is sent only after the checksum and the command code have both matched.
        log.debug(">> ACK");
        port.write(ACK);

        // The payload runs from index expectedLength up to, but not including, the LRC. For
        // example, LEN 5 with a one-byte command gives 8 bytes: status at index 3, payload at
        // indices 4..6 (3 bytes) and the LRC at index 7. A reply holding only command and status
        // gives an empty array.
        byte[] result = null;
        if (answer.length > expectedLength) {
            result = new byte[answer.length - expectedLength - 1];
            for (int i = 0; i < answer.length - expectedLength - 1; i++) {
                result[i] = answer[i + expectedLength];
            }
        }

        // Index 3 + expectedLength - 4 is 3 for a one-byte command and 4 for a two-byte one, which
        // is the byte right after the command code.
        return new R(answer[3 + expectedLength - 4], result);
    }

    /**
     * A password, when given, must be exactly 4 bytes, and LEN counts everything except STX, LEN
     * and LRC. A command above 0xFF is written high byte first, adding one byte. For example, cmd
     * 0x10 with a password and no data gives 8 bytes: STX, 5, 0x10, four password bytes, LRC. cmd
     * 0xFF01 gives 9 bytes with LEN 6 followed by 0xFF, 0x01.
     */
    private byte[] formMessage(int cmd, byte[] password, byte[] data) {
        if ((password != null) && (password.length != 4)) {
            throw new IllegalArgumentException("Пароль ФР указан неверно");
        }
        int minLen;
        if (((cmd >> 8) & 0xFF) == 0) {
            minLen = 4;
        } else {
            minLen = 5;
        }

        byte[] message = new byte[minLen
                + (password == null ? 0 : password.length)
                + (data == null ? 0 : data.length)];
        message[0] = STX;
        message[1] = (byte) (message.length - 3);
        message[2] = (byte) (cmd & 0xFF);

        int hcmd = cmd >> 8;
        int pos = 3;
        if (hcmd != 0) {
            message[2] = (byte) (hcmd & 0xFF);
            message[3] = (byte) (cmd & 0xFF);
            pos++;
        }

        // i ends at the password length, or 0 with no password, so data lands right after the
        // password.
        int i = 0;
        if (password != null) {
            for (i = 0; i < password.length; i++) {
                message[pos + i] = password[i];
            }
        }

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, message, (pos + i), data.length);
        }

        message[message.length - 1] = getLrc(message);
        logDataFlow(">>", message);
        return message;
    }

    /**
     * XORs every byte from index 1 (LEN) through the second-to-last, skipping STX and the LRC slot
     * itself. The same routine therefore fills the outgoing checksum and checks an incoming one.
     * For example, {STX, 0x01, 0x10, x} gives 0x01 ^ 0x10 = 0x11.
     */
    private byte getLrc(byte[] data) {
        if (data == null || data.length < 2) //для НОРМАЛЬНОГО счета длины нам необходимы хоть 2 байта
        {
            throw new IllegalArgumentException("Неверные данные для формирования LRC");
        }
        byte result = data[1];
        for (int i = 2; i < data.length - 1; i++) {
            result ^= data[i];
        }
        return result;
    }

    private void logDataFlow(String name, byte[] data) {
        if (data != null && data.length != 0) {
            StringBuilder result = new StringBuilder();
            if (name != null && !name.isEmpty()) {
                result.append(name).append(": ");
            }
            for (int i = 0; i < data.length; i++) {
                result.append(String.format("0x%02x ", data[i]));
            }
            log.debug(result.toString());
        }
    }

}
