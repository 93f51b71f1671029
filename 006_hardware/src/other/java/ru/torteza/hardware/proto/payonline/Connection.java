/*
 * Runs a framed request and reply exchange with a device over a serial port. Public sendCommand
 * repeats an exchange while the reply code asks it to wait or continue printing. _sendCommand does
 * the ENQ handshake, writes the frame from formMessage and retries on I/O errors with random
 * pauses. readMessage finds STX, reads the length, body and checksum, checks the checksum and
 * command code with getLrc, and answers ACK or NAK. All steps share one port and reset its timeout
 * before each read, so the order of setTimeout calls matters.
 */
package ru.torteza.hardware.proto.payonline;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class Connection {

    /**
     * In the switch below, a NAK reply to ENQ means the device takes a new frame, and an ACK reply
     * means a reply frame is waiting to be read.
     */
    private static final byte ENQ = (byte) 0x05;
    private static final byte STX = (byte) 0x02;
    private static final byte ACK = (byte) 0x06;
    private static final byte NAK = (byte) 0x15;

    private final SerialPort port;
    private final Logger log;
    /**
     * Number of handshake tries per exchange in _sendCommand; the setter limits it to 1..20.
     */
    private int attempts = 5;

    public Connection(SerialPort port) {
        this.port = port;
        this.log = Logger.getLogger("print");
    }

    public void setAttempts(int attempts) {
        if (attempts < 1 || attempts > 20)
            throw new IllegalArgumentException("Количество попыток должно быть в промежутке от 1 до 20");
        this.attempts = attempts;
    }

    /**
     * Exclusive upper bound in milliseconds for the random pause after a failed try; for example
     * 3000 gives a pause of 0 to 2999 ms. The setter does no check. Random.nextInt throws for a
     * bound of zero or less, and the empty catch below swallows that, so retries then run with no
     * pause.
     */
    private int attemptsTimeout = 3000;

    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    public R sendCommand(int cmd, byte[] password, byte[] data) throws IOException {
        // Uses 500 as the ENQ reply timeout and 1000 as the reply timeout.
        return sendCommand(cmd, password, data, 500, 1000);
    }

    /**
     * synchronized so that only one exchange at a time uses the shared port. It runs at most 20
     * rounds. Code 80 waits 250 ms and resends, code 88 sends command 0xb0 and then resends the
     * original, and any other code is returned at once. If all 20 rounds end on 80 or 88, the last
     * such result is returned.
     */
    public synchronized R sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {
        R last = null;
        for (int i = 0; i < 20; i++) {
            R res = _sendCommand(cmd, password, data, enqTimeout, answerTimeout);
            switch (res.getCode()) {
                case 80:
                    //Если прошлая команда еще выполняется - то ждем, но выполнить мы не сможем все равно, пока она
                    //не выполнится.
                    log.info("Выполняется предыдущая команда. Ожидаю завершения...");
                    try {
                        Thread.sleep(250);
                        //если что-то пошло не так не страшно, дождемся
                    } catch (InterruptedException ex) {
                        // The interrupt flag is set again and the loop goes on; while it stays
                        // set, each later sleep throws at once, so the remaining rounds run
                        // without a pause.
                        Thread.currentThread().interrupt();
                    }
                    break;
                case 88:  //Если ФР ждет продолжения печати, то отправляем команду продолжения печати
                    log.info("Ожидается команда продолжения печати");
                    // The reply to 0xb0 is discarded, but an IOException from it ends sendCommand.
                    _sendCommand(0xb0, password, null, enqTimeout, answerTimeout);
                    break;
                default:
                    return res;
            }
            last = res;
        }
        return last;
    }

    private R _sendCommand(int cmd, byte[] password, byte[] data, int enqTimeout, int answerTimeout) throws IOException {
        IOException last = null;
        // The frame is built once and reused on every try. sent records whether it already reached
        // the device, so a later try reads its reply instead of writing it again.
        byte[] message = formMessage(cmd, password, data);
        boolean sent = false;
        for (int i = 0; i < attempts; i++)
            try {
                // Flushing both directions first keeps stale bytes from an earlier exchange from
                // being taken as the handshake reply.
                port.flush(Flush.RxTx);
                port.setTimeout(enqTimeout);
                log.debug(">> ENQ");
                port.write(ENQ);
                int res = port.readByte();
                switch (res) {
                    case 0x006:
                        log.debug("<< ACK");
                        log.info("Выполняет предыдущую команду");
                        //Читаем ответ предыдущей команды, или этой, если она уже записана
                        if (sent)
                            return readMessage(cmd, answerTimeout);
                        // Before our frame is written, the pending reply belongs to an earlier
                        // command, so it is read without a command check and dropped; the break
                        // then uses up one try.
                        readMessage(null, answerTimeout);
                        break;
                    case 0x015:
                        log.debug("<< NAK");
                        log.debug("Готов к работе, записываю комманду");
                        log.debug(">> " + ByteUtils.toString(message));
                        port.write(message);
                        sent = true;
                        log.debug("Комманда записана, читаю байт подтверждения");
                        int ans = port.readByte();
                        log.debug("<< " + String.format("%02x", ans));
                        // After a frame is written, the device must send exactly one ACK byte
                        // before its reply; any other byte fails this try.
                        if (ans != ACK)
                            throw new IOException("ФР не смог правильно принять команду");
                        return readMessage(cmd, answerTimeout);
                    default:
                        log.debug("<< " + String.format("0x%02X", res) + ", вычитываем мусор");
                        // A 3 ms timeout lets tryRead drain leftover bytes quickly. The ACK then
                        // tells the device to drop its frame before the next ENQ.
                        port.setTimeout(3);
                        log.debug("<< Мусор="+ByteUtils.toString(port.tryRead()));
                        port.write(ACK);
                        log.debug("<< ACK");
                        break;
                }
            } catch (IOException ex) {
                last = ex;
                log.error("Ошибка при работе с ФР, попытка " + (i + 1), ex);
                // No pause follows the last try, because the method throws right after the loop.
                if (i + 1 < attempts) {
                    try {
                        Random rnd = new Random();
                        log.info("Sleep timeout="+attemptsTimeout);
                        int r = rnd.nextInt(attemptsTimeout);
                        log.info("Sleep "+r+" msec");
                        Thread.sleep(r);
                    } catch (InterruptedException ex1) {
                        Thread.currentThread().interrupt();
                        // An interrupt during the pause is turned into an IOException that ends
                        // all retries at once.
                        throw new IOException(ex1);
                    } catch(Exception e) {

                    }
                }
            }
        // Reached when every try failed or ended with a break; last is null if no try threw.
        throw new IOException("Не удается послать пакет за " + attempts + " попыток", last);
    }

    private R readMessage(Integer cmd, int timeout) throws IOException {
        log.debug("Читаем ответ:");
        port.setTimeout(timeout);
        int cnt = 0;
        // Any bytes before STX are skipped, and the 150th non-STX byte ends the read with an
        // error.
        for (int start = port.readByte(); start != STX; start = port.readByte()) {
            log.debug("<< " + String.format("%02x", start));
            if (++cnt == 150)
                throw new IOException("too long");
        }
        log.debug("<< STX");
        int len = port.readByte();
        log.debug("<< LEN = " + len);
        // The buffer holds STX, the length byte, len body bytes and one checksum byte, so len 10
        // gives 13 bytes.
        byte[] answer = new byte[len + 3];
        answer[0] = STX;
        answer[1] = (byte) len;
        port.setTimeout(len * 25 + 500); //25 msec на каждый байт ответа плюс запас
        byte[] oth = port.read(len + 1);
        log.debug("<< " + ByteUtils.toString(oth));
        System.arraycopy(oth, 0, answer, 2, oth.length);
        port.setTimeout(200);

        // Length below 4 happens only when len is 0, which leaves no command byte to check.
        if (answer.length < 4) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Длина ответа должна быть не менее 4-х байт");
        }

        // The checksum is the XOR of every byte from the length byte up to the byte before the
        // last, and it must equal the last byte.
        if (answer[answer.length - 1] != getLrc(answer)) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException("Неверная контрольная сумма ответа");
        }

        int answercmd = 0;
        // A first command byte of 0xff marks a two-byte command: bytes 0xff 0x01 give 0xff01,
        // matching how formMessage writes such codes.
        if ((answer[2] & 0xff) == 0xff) {
            answercmd = 0xff00 + (answer[3] & 0xff);
        } else {
            answercmd = answer[2] & 0xff;
        }

        // The Integer is unboxed for the comparison; a null cmd skips the check and accepts any
        // command.
        if (cmd != null && answercmd != cmd) {
            log.debug(">> NAK");
            port.write(NAK);
            throw new IOException(
                    "Получен ответ от другой команды. Ожидалось: " + cmd + ", Получено: " + answercmd);
        }
        log.debug(">> ACK");
        port.write(ACK);

        byte[] result = null;
        // The header runs through the byte after the command code: 4 bytes for a one-byte command,
        // 5 for a two-byte one. The payload is what follows, minus the checksum. For example, len
        // 3 with a one-byte command gives a 6-byte answer and a payload of answer[4] alone. With
        // no bytes beyond the header, result stays null.
        int expectedLength = 4;
        if ((answer[2] & 0xff) == 0xff)
            expectedLength = 5;

        if (answer.length > expectedLength) {
            result = new byte[answer.length - expectedLength - 1];
            for (int i = 0; i < answer.length - expectedLength - 1; i++) {
                result[i] = answer[i + expectedLength];
            }
        }

        // Index 3 + expectedLength - 4 is the byte right after the command code: answer[3] or
        // answer[4]. It is passed to R along with the payload.
        return new R(answer[3 + expectedLength - 4], result);
    }

    private byte[] formMessage(int cmd, byte[] password, byte[] data) {
        // The password must be null or exactly 4 bytes.
        if (password != null && password.length != 4)
            throw new IllegalArgumentException("Пароль ФР указан неверно");

        int minLen;
        // A non-zero high byte means a two-byte command, which needs one more frame byte. For cmd
        // within 0..0xFFFF this test and the hcmd test below agree.
        if ((cmd >> 8 & 0xff) == 0) {
            minLen = 4;
        } else {
            minLen = 5;
        }

        byte[] message = new byte[minLen + (password == null ? 0 : password.length) + (data == null ? 0 : data.length)];
        message[0] = STX;
        // The length field leaves out STX, itself and the checksum. For example, a one-byte
        // command with a 4-byte password and no data gives an 8-byte frame with length 5.
        message[1] = (byte) (message.length - 3);
        //в какую сторону должен быть 2-й байт - непонятно. много вариантов. хз какой. но этот работает
        message[2] = (byte) (cmd & 0xff);

        int hcmd = cmd >> 8;
        int pos = 3;
        if (hcmd != 0) {
            message[2] = (byte) (hcmd & 0xff);
            message[3] = (byte) (cmd & 0xff);
            pos = pos + 1;
        }
        // i is left at the password length, so data starts right after the password, or at pos
        // when there is no password.
        int i = 0;
        if (password != null)
            for (i = 0; i < password.length; i++) {
                message[pos + i] = password[i];
            }
        if (data != null && data.length > 0)
            System.arraycopy(data, 0, message, pos + i, data.length);
        // The checksum is written last so that it covers every byte already placed; getLrc stops
        // before the final byte, so the slot's old value does not matter.
        message[message.length - 1] = getLrc(message);

        logDataFlow(">>", message);
        return message;
    }

    /**
     * Starts at index 1, so STX is excluded, and XORs through the second-to-last byte. For bytes
     * 02 01 10 xx, the result is 0x01 ^ 0x10 = 0x11.
     */
    private byte getLrc(byte[] data) {
        if (data == null || data.length < 2)
            throw new IllegalArgumentException("Неверные данные для формирования LRC");

        byte result = data[1];
        for (int i = 2; i < data.length - 1; i++) {
            result ^= data[i];
        }

        return result;
    }

    private void logDataFlow(String name, byte[] data) {
        if (data == null || data.length == 0)
            return;

        StringBuilder result = new StringBuilder();
        if (name != null && !name.isEmpty())
            result.append(name).append(": ");
        for (byte aData : data)
            result.append(String.format("0x%02x ", aData));

        log.debug(result.toString());
    }


}
