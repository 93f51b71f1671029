/*
 * Exchanges framed commands with a cash register over a serial port. sendCommand builds a frame
 * with getData, hands it to sendData for the ENQ/ACK handshake and the write, then optionally lets
 * readData wait for the device's own ENQ-started reply, strip its framing and undo its escaping.
 * Each stage retries on its own counter, and a failed stage makes sendCommand reopen the port and
 * repeat the whole exchange. The helpers are called only from sendCommand, which is synchronized,
 * so each instance runs one exchange at a time.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class AtolConnection {


    /**
     * ENQ, ACK, NAK and EOT drive the handshake in both directions; STX and ETX bound a frame, and
     * DLE escapes any DLE or ETX inside it, so only an unescaped ETX ends a frame.
     */
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte STX = 0x02;


    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;
    private static final byte NAK = 0x15;

    private static final byte DLE = 0x10;

    /**
     * Milliseconds: T1 bounds waits during the ENQ handshake and the frame write, T2 each wait for
     * the reply's STX, T3 the ACK after a frame, and T5 is the reply wait used when the caller
     * passes no timeout.
     */
    private static final int TIMEOUT_T1 = 1500;
    private static final int TIMEOUT_T2 = 2000;
    private static final int TIMEOUT_T3 = 500;
    private static final int TIMEOUT_T4 = 500;
    private static final int TIMEOUT_T5 = 10000;
    private static final int TIMEOUT_T6 = 500;
    private static final int TIMEOUT_T7 = 500;
    private static final int TIMEOUT_T8 = 1000;

    private SerialPort port;

    private Logger log;

    /**
     * Retry count for writing a frame in sendData and for reading a reply frame in readData.
     */
    private int readAttempts = 5;

    /**
     * Retry count for the whole exchange in sendCommand; each failed round reopens the port.
     */
    private int attempts = 3;

    public AtolConnection(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в ком-порте");
        }
        this.port = port;
        log = Logger.getLogger("print");
        // Without additivity, messages of the "print" logger go only to its own appenders, not to
        // parent loggers.
        log.setAdditivity(false);
    }


    /**
     * Sends the command and always waits for the reply.
     */
    public byte[] sendCommand(int cmd, byte[] password, byte[] data, Integer timeout) throws IOException {
        return sendCommand(cmd, password, data, timeout, true);
    }

    /**
     * Returns the unescaped reply payload without STX, ETX and checksum, or null when readAnswer
     * is false; the password must be 0 or 2 bytes, and data may be null.
     */
    public synchronized byte[] sendCommand(int cmd, byte[] password, byte[] data, Integer timeout, boolean readAnswer) throws IOException {
        if (password == null || (password.length != 2 && password.length != 0)) {
            throw new IllegalArgumentException("Пароль должен состоять из 2 байт");
        }

        // Keeps the latest failure as the cause of the final exception; if attempts is 0 or less,
        // the loop never runs and the thrown exception has a null cause.
        IOException last = null;
        // Taken once before the loop, so the logged time includes any failed rounds.
        long start = System.currentTimeMillis();
        byte[] message = getData((byte) (cmd & 0xFF), password, data);
        for (int i = 0; i < attempts; i++) {
            try {
                log.debug("Цикл обмена: " + i);
                // Clears leftovers from an earlier round so they are not taken as the reply.
                port.flush(Flush.RxTx);
                sendData(message);
                if (readAnswer) {
                    byte[] answer = readData(timeout == null ? TIMEOUT_T5 : timeout);
                    // Example: frame [STX, 0x41, DLE, ETX, ETX, crc] becomes [0x41, DLE, ETX], and
                    // unpack then gives [0x41, ETX].
                    answer = Arrays.copyOfRange(answer, 1, answer.length - 2);
                    answer = unpack(answer);
                    log.debug("*** Время обработки команды+ " + cmd + "(" + String.format("0x%02x", cmd) + "): " + (System.currentTimeMillis() - start) + " ms");
                    return answer;
                } else {
                    log.debug("*** Время обработки команды- " + cmd + "(" + String.format("0x%02x", cmd) + "): " + (System.currentTimeMillis() - start) + " ms");
                    return null;
                }
            } catch (IOException ex) {
                log.error("Ошибка при обмене: " + ex.getMessage());
                last = ex;
                port.reopen();
            }

        }
        throw new IOException(last);
    }

    /**
     * Also bounds the frame-write loop in sendData, not only reply reads.
     */
    public void setReadAttempts(int readAttempts) {
        this.readAttempts = readAttempts;
    }


    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }


    /**
     * Drops each DLE that precedes DLE or ETX and keeps the next byte; a lone DLE or a trailing
     * DLE is kept. Example: [DLE, DLE, ETX] gives [DLE, ETX].
     */
    private byte[] unpack(byte[] data) {
        List<Byte> unmasked = new LinkedList<>();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == DLE  && i < data.length-1 && (data[i+1] == DLE || data[i+1] == ETX)) {
                unmasked.add(data[i+1]);
                i++;
            } else {
                unmasked.add(data[i]);
            }
        }
        byte[] result = new byte[unmasked.size()];
        for (int j = 0; j < unmasked.size(); j++) {
            result[j] = unmasked.get(j);
        }
        return result;
    }

    /**
     * Returns the whole reply frame from STX through the checksum byte after a valid checksum;
     * acknowledges the device's ENQ first and then NAKs or ACKs the frame.
     */
    private byte[] readData(int timeout) throws IOException {

        IOException last = null;
        log.debug("Ожидаем ENQ");
        port.setTimeout(timeout);
        int ans = 0;
        long start = System.currentTimeMillis();
        // Up to 20 bytes are skipped looking for ENQ; a non-ENQ byte after the timeout has passed
        // also ends the search.
        for (int j = 0; j < 20; j++) {
            ans = port.readByte();
            if (ans == ENQ) {
                log.debug("<<ENQ");
                break;
            } else {
                log.debug("<< мусор=" + String.format("0x%02x", ans));
                if (System.currentTimeMillis() - start > timeout) {
                    break;
                }
            }
        }
        if (ans != ENQ) {
            throw new IOException("Ожидался ENQ, получен " + ans);
        }
        log.debug(">>ACK");
        // The ACK tells the device to start sending its frame.
        port.write(ACK);
        for (int i = 0; i < readAttempts; i++) {
            try {
                port.setTimeout(TIMEOUT_T2);
                int cnt = 0;
                for (int k = 0; k < 100; k++) {
                    ans = port.readByte();
                    if (ans == STX) {
                        break;
                    } else {
                        log.debug("<< мусор=" + String.format("0x%02x", ans));
                        // start is taken before ENQ, so once the caller's timeout has passed, the
                        // first stray byte ends the STX search.
                        if (System.currentTimeMillis() - start > timeout) {
                            break;
                        }
                    }
                }
                if (ans != STX) {
                    throw new IOException("Ожидался STX, получен " + ans);
                }
                List<Byte> answer = new LinkedList<>();
                answer.add(STX);
                // Set after an unescaped DLE, so the next byte, even ETX, counts as data.
                boolean mask = false;
                // Caps the body at 100 bytes after STX; if no ETX comes by then, the next byte is
                // taken as the checksum.
                for (int m = 0; m < 100; m++) {
                    byte[] oneByte = port.read(1);
                    answer.add(oneByte[0]);
                    if (oneByte[0] == ETX && !mask) {
                        break;
                    }
                    if (mask) {
                        mask = false;
                    } else if (oneByte[0] == DLE) {
                        mask = true;
                    }

                }
                // The byte after the closing ETX is the XOR checksum.
                byte[] part = port.read(1);
                answer.add(part[0]);
                log.debug("<<" + ByteUtils.toString(answer));
                byte[] result = new byte[answer.size()];
                for (int n = 0; n < answer.size(); n++) {
                    result[n] = answer.get(n);
                }
                if (result.length < 3) {
                    port.write(NAK);
                    throw new IOException("Слишком короткий ответ: " + result.length);
                }
                // Compares the last byte with the XOR of every byte between STX and it, ETX
                // included.
                if (result[result.length - 1] != getCrc(result)) {
                    port.write(NAK);
                    throw new IOException("Контрольная сумма неверна");
                }
                port.write(ACK);
                log.debug("Получаем EOT(0x04)");
                // A byte other than EOT here is only logged; the frame is still returned.
                part = port.read(1);
                if (part[0] == EOT) {
                    log.debug("<<EOT, обмен успешно завершен");
                } else {
                    log.debug("<<" + String.format("0x%02x", part[0]));
                }


                return result;
            } catch (IOException ex) {
                last = ex;
                log.debug("Ошибка при обмене данными[чтение ответа], попытка " + i, ex);
            }
        }
        throw new IOException("Результат выполнения команды не прочитан за " + readAttempts + " попыток, завершаю сеанс", last);
    }

    /**
     * Does the ENQ/ACK handshake, then writes the frame until it is ACKed, and always ends with
     * EOT.
     */
    private void sendData(byte[] data) throws IOException {
        IOException last = null;
        try {


            int ans;
            boolean flag = false;
            long t = System.currentTimeMillis();
            port.setTimeout(TIMEOUT_T1);
            // Up to 30 ENQ tries, each flushing first; an ENQ, NAK or other byte instead of ACK
            // counts as a failed try.
            for (int i = 0; i < 30; i++) {
                try {
                    port.flush(Flush.RxTx);
                    log.debug("Начало сеанса обмена. Записываю ENQ");
                    port.write(ENQ);
                    log.debug(">>ENQ");
                    ans = port.readByte();
                    if (ans == ENQ) {
                        log.debug("<<ENQ");
                        throw new IOException("Ожидался ACK, получен ENQ");
                    } else if (ans == NAK) {
                        log.debug("<<NAK");
                        throw new IOException("Ожидался ACK, получен NAK");
                    } else if (ans != ACK) {
                        log.debug("<<" + String.format("0x%02x", ans));
                        throw new IOException("Ожидался ACK, получен " + ans);
                    } else {
                        log.debug("<<ASC");
                    }
                    flag = true;
                    break;
                } catch (IOException ex) {
                    // Drains any bytes the device sent so that they don't answer the next ENQ.
                    while (port.avaliable() > 0) {
                        int ava = port.avaliable();
                        log.info("Вычитываю мусор: " + ava + " байт");
                        port.read(ava);
                    }
                    last = ex;
                    log.error("Ошибка при обмене данными [готовность к приему] " + ex.getMessage());
                    // Проверка истечения 3с на принтере
                    if (System.currentTimeMillis() - t > 3000) {
                        log.info("Слишком долгий ответ");
                        break;
                    }

                }
            }

            if (!flag) {
                log.error("Команда опроса готовности не передана за " + readAttempts + " попыток, завершаю сеанс");
                throw new IOException("Команда опроса готовности  не передана за " + readAttempts + " попыток, завершаю сеанс", last);
            }

            flag = false;
            // The frame is written again in full after each NAK or missing ACK within T3.
            for (int i = 0; i < readAttempts; i++) {
                try {
                    port.setTimeout(TIMEOUT_T1);
                    log.debug(">>" + ByteUtils.toString(data));
                    port.write(data);

                    port.setTimeout(TIMEOUT_T3);
                    ans = port.readByte();
                    if (ans == ENQ) {
                        log.debug("<<ENQ");
                        throw new IOException("Ожидался ACK, получен ENQ");
                    } else if (ans == NAK) {
                        log.debug("<<NAK");
                        throw new IOException("Ожидался ACK, получен NAK");
                    } else if (ans != ACK) {
                        log.debug("<<" + String.format("0x%02x", ans));
                        throw new IOException("Ожидался ACK, получен " + ans);
                    }
                    log.debug("<<ASK");
                    flag = true;
                    break;
                } catch (IOException ex) {
                    last = ex;
                    log.error("Ошибка при обмене данными[запись команды]", ex);
                }
            }
            if (!flag) {
                log.error("Передача данных не завершена за " + readAttempts + " попыток, завершаю сеанс");
                throw new IOException("Передача данных не завершена за " + readAttempts + " попыток, завершаю сеанс", last);
            }
        } finally {
            log.debug(">>EOT");
            try {
                port.write(new byte[]{EOT});
            } catch (IOException ex) {
                log.error("Ошибка при записи команды EOT", ex);
            }
        }

    }

    /**
     * Example: password {0x00, 0x30}, cmd DLE, no data gives [0x00, 0x30, DLE], escaped to [0x00,
     * 0x30, DLE, DLE], framed as [STX, 0x00, 0x30, DLE, DLE, ETX, 0x33].
     */
    private byte[] getData(byte cmd, byte[] password, byte[] data) {
        byte[] unmasked = new byte[1 + password.length + (data == null ? 0 : data.length)];
        if (password.length>0) {
            unmasked[0] = password[0];
            unmasked[1] = password[1];
        }
        // The command byte follows the password, at index 0 when the password is empty.
        unmasked[password.length] = cmd;

        if (data != null) {
            System.arraycopy(data, 0, unmasked, password.length + 1, data.length);
        }
        List<Byte> masked = new LinkedList<>();
        for (byte b : unmasked) {
            if (b == DLE || b == ETX) {
                masked.add(DLE);
                masked.add(b);
            } else {
                masked.add(b);
            }
        }
        // Three extra bytes hold STX, ETX and the checksum; the checksum slot is still zero when
        // getCrc runs and is skipped by it.
        byte[] result = new byte[masked.size() + 3];
        result[0] = STX;
        for (int i = 0; i < masked.size(); i++) {
            result[1 + i] = masked.get(i);
        }
        result[result.length - 2] = ETX;
        result[result.length - 1] = getCrc(result);

        return result;
    }


    /**
     * XORs every byte except the first and the last, that is, everything after STX through ETX;
     * arrays shorter than 2 are rejected.
     */
    private byte getCrc(byte[] message) {
        if (message == null || message.length < 2) {
            throw new IllegalArgumentException("Неверные данные для формирования CRC");
        }
        byte crc = 0;
        for (int i = 1; i < message.length - 1; i++) {
            crc = (byte) (crc ^ message[i]);
        }
        return crc;
    }

    private void logDataFlow(String name, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        StringBuilder result = new StringBuilder();
        if (name != null && !name.isEmpty()) {
            result.append(name).append(": ");
        }
        for (byte aData : data) {
            result.append(String.format("0x%02x ", aData));
        }
    }
}
