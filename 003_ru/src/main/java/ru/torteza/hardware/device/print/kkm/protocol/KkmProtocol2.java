/*
 * Exchanges framed commands with a fiscal register over a serial port. sendCommand builds a frame,
 * clears the port buffers, writes it with retries, waits for a reply that passes checksum, length
 * and sequence checks, and splits that reply into its FS-delimited fields. Each frame carries the
 * four-character password, a rolling sequence byte that the reply must echo, the command as two
 * hex digits, optional date and time fields, the caller's fields and a four-digit hex checksum.
 * sendCommand is synchronized, so one exchange at a time advances the shared sequence counter and
 * uses the port.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public final class KkmProtocol2 {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;
    private static final byte CAN = 0x18;
    private static final byte NAK = 0x15;
    private static final byte FS = 0x1C;

    /* Максимальная длина ответа */
    private static final int MAX_ANSWER_LENGTH = 512;
    /* Таймаут по умолчанию */
    private static final int DEFAULT_TIMEOUT = 800;

    /** Порт связи с устройством */
    private final SerialPort port;
    /** Пароль */
    private String password;
    /** Текущий номер сообщения для связи с ККМ */
    private byte sequence = 0x21;
    /** Число попыток отправить пакет, если возникают ошибки */
    private int retries = 5;
    /** Форматер даты */
    private SimpleDateFormat dateFormat;
    /** Форматер времени */
    private SimpleDateFormat timeFormat;
    /** Выводить проходящие через порт данные */
    private boolean debugIO;
    /** Логгер */
    private Logger logger;

    /**
     * Конструктор
     * 
     * @param port
     *            СОМ-порт
     * @param password
     *            пароль
     */
    public KkmProtocol2(final SerialPort port, final String password) {
        this.port = port;
        // A null or empty password falls back to the default; anything else must be exactly four
        // ASCII letters or digits, so "ab12" passes and "ab1" throws. Four characters keep the
        // sequence byte at index 5 of each frame, which readResponse relies on.
        if (password != null && !password.isEmpty()
            && !password.matches("[a-zA-Z0-9]{4}")) {
            throw new IllegalArgumentException("Пароль "
                + "должен состоять из 4 символов. "
                + "Допустимые символы a..z, A..Z, 0-9. " + "Передано:"
                + password + ".");
        }
        this.password =
            password == null || password.isEmpty() ? "AERF" : password;
        // buildMessage adds these as two fields when a timestamp is requested: six digits of day,
        // month and year, and four digits of hour and minute.
        this.dateFormat = new SimpleDateFormat("ddMMyy");
        this.timeFormat = new SimpleDateFormat("HHmm");
        this.logger = Logger.getLogger("print");
        logger.setAdditivity(false);
    }

    /**
     * The count bounds both write and read attempts; zero or less makes every sendCommand fail
     * with an IOException before anything is written.
     */
    public void setRetries(final int attempts) {
        this.retries = attempts;
    }

    /**
     * Private switch for the per-byte dumps in logBytes; while it stays false they log nothing.
     */
    private void setDebugIO(final boolean debugIO) {
        this.debugIO = debugIO;
    }

    public synchronized List<byte[]> sendCommand(final int command,
        final List<byte[]> fields, final boolean addTimeStamp,
        final Integer timeout) throws IOException {
        byte[] request = null;
        request = buildMessage((byte) command, fields, addTimeStamp);
        logBytes(">>message", request);
        // Flushing both directions first keeps stale bytes from an earlier exchange from being
        // read as this reply.
        port.flush(Flush.RxTx);
        writeWithRetry(request);
        // A null timeout falls back to 800; the write side always uses its own 500.
        List<Byte> response =
            readResponse(request, timeout != null ? timeout : DEFAULT_TIMEOUT);
        List<byte[]> result = new LinkedList<byte[]>();
        // f holds the index of the previous FS, and a field is emitted only between two
        // separators, so the header before the first FS and the ETX and checksum after the last
        // one are dropped: STX a b FS x y FS z FS ETX gives [xy, z].
        int f = -1;
        for (int i = 0; i < response.size(); i++) {
            if (response.get(i) == FS) {
                if (f > 0) {
                    result.add(ByteUtils2.toArray(response.subList(f + 1, i)));
                }
                f = i;
            }
        }
        return result;
    }

    private void writeWithRetry(final byte[] msg) throws IOException {
        IOException last = null;
        port.setTimeout(500);
        // Only an IOException from write causes another try; the first successful write returns at
        // once.
        for (int i = 0; i < retries; i++) {
            try {
                port.write(msg);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("Не удалось записать команду в порт за "
            + retries + " попыток", last);
    }

    private List<Byte> readResponse(final byte[] msg, final int timeout)
        throws IOException {
        IOException last = null;
        // Each outer pass is one attempt: exceptions are caught at its bottom, and a resend or NAK
        // after a bad reply also uses up an attempt.
        outer: for (int i = 0; i < retries; i++) {
            try {
                port.setTimeout(timeout);
                int count = 0;
                // The do-while scans for STX; skipped bytes and busy polls both advance count, and
                // ten of them end the attempt.
                do {
                    try {
                        int c = port.readByte();
                        if (c != STX) {
                            continue;
                        }
                    } catch (IOException e) {
                        // Данных нет: проверяем, не выполняет ли ККМ ранее
                        // полученную команду.
                        port.write((byte) 0x10, (byte) 0x30);
                        // The status byte means busy when its bits under mask 0x93 equal 0x12 and
                        // bit 0x08 is set: 0x1A passes, 0x12 does not.
                        int state = port.readByte();
                        boolean printerBusy =
                            (state & 0x93) == 0x12 && (state & 8) > 0;
                        if (printerBusy) {
                            logger.info("Команда выполняется. Ждем...");
                            // While busy, a NAK is sent and scanning goes on, costing one of the
                            // ten steps.
                            port.write(NAK);
                            continue;
                        } else {
                            logger.info("Нет ответа от ккм. Сбой");
                            throw e;
                        }
                    }
                    List<Byte> message = new LinkedList<Byte>();
                    message.add(STX);
                    // count restarts here so the 512-byte cap measures only the body after STX.
                    count = 0;
                    int c;
                    while ((c = port.readByte()) != ETX) {
                        message.add((byte) c);
                        count++;
                        if (count == MAX_ANSWER_LENGTH) {
                            throw new IOException("Конец сообшения не найден"
                                + " в потоке из " + count + " байт");
                        }
                    }
                    message.add(ETX);
                    // Считываем контрольную сумму
                    byte[] bcc = port.read(4);
                    ByteUtils2.append(message, bcc);
                    logBytes("rawout>>", message);
                    if (verifyChecksum(message)) {
                        // At least nine bytes guarantees that body bytes 1 to 3 exist for the
                        // checks below.
                        if (message.size() < 9) {
                            // слишком короткий ответ
                            logger.info("Слишком короткий ответ");
                            writeWithRetry(msg);
                            continue outer;
                        }
                        // msg[5] is the sequence byte of the request; a reply carrying another
                        // value is discarded, leftover input is drained with a 5 ms timeout and
                        // the request is written again.
                        if (msg[5] != message.get(1)) {
                            logger.info("Отличительный байт не совпадает");
                            port.setTimeout(5); // попытаемся сбросить
                            // оставшиеся данные
                            port.read(1024);
                            writeWithRetry(msg);
                            continue outer;
                        }
                        // A body starting with 0x20 followed by two '0' characters makes the
                        // request be written again; the log text reads this as a checksum error on
                        // the device side.
                        if (message.get(1) == 0x20 && message.get(2) == 0x30
                            && message.get(3) == 0x30) {
                            logger.info("Контрольная сумма записанных данных"
                                + " неверна. Посылаю повторно");
                            writeWithRetry(msg);
                            continue outer;
                        }
                        return message;
                    }
                    logger.info("Неверное значение CRC");

                    // A reply failing the checksum is answered with NAK, and the next attempt
                    // reads again without rewriting the request.
                    port.write(NAK);
                    continue outer;
                } while (++count != 10);
                throw new IOException("Начало сообшения не найдено в потоке"
                    + " из " + count + " байт");
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("Не удалось прочитать ответ за " + retries
            + " попыток", last);
    }

    /**
     * Accepts up to ten hex digits in byte pairs and reads them least significant pair first:
     * "3412" is reversed to "1234" and gives 4660.
     */
    public static long hexToLong(final String hex) {
        if (hex.length() > 10) {
            throw new IllegalArgumentException("Длина строки должна быть"
                + " не более 10 байт");
        }
        if (hex.length() % 2 == 1) {
            throw new IllegalArgumentException("Длина строки должна быть четным"
                + " числом");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i > 0; i -= 2) {
            sb.append(hex.substring(i - 2, i));
        }
        return Long.parseLong(sb.toString(), 16);
    }

    /**
     * Same limits as hexToLong, but pairs keep their order: "0AFF" gives the bytes 0x0A and 0xFF.
     */
    public static byte[] hexToBytes(final String hex) {
        if (hex.length() > 10) {
            throw new IllegalArgumentException("Длина строки должна быть"
                + " не более 10 байт");
        }
        if (hex.length() % 2 == 1) {
            throw new IllegalArgumentException("Длина строки должна быть четным"
                + " числом");
        }
        List<Byte> result = new LinkedList<Byte>();
        for (int i = 0; i < hex.length(); i += 2) {
            result.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return ByteUtils2.toArray(result);
    }

    private boolean isBusy() throws IOException {
        port.write((byte) 0x10, (byte) 0x30);
        int res = port.readByte();
        // Same busy test that readResponse applies to the byte answered to 0x10 0x30.
        return (res & 0x93) == 0x12 ? (res & 8) > 0 : false;
    }

    /**
     * Подсчет контрольной суммы
     * 
     * @param data
     *            список байт, на основе которых считаем КС
     */
    private static void appendChecksum(final List<Byte> data) {
        // Sums every byte as unsigned into a short, where overflow wraps modulo 65536, exactly
        // what four hex digits hold; the result is written low byte first, so a sum of 0x0123
        // becomes "2301".
        short checksum = 0;
        for (Byte b : data) {
            checksum += b & 0xff;
        }
        byte[] hex = KkmFormat.toLittleEndianHex(checksum);
        ByteUtils2.append(data, hex);
    }

    /**
     * Проверка контрольной суммы.
     * 
     * @param data
     *            последовательность байт, включающая в себя хвост с
     *            контрольной суммой
     */
    private static boolean verifyChecksum(final List<Byte> data) {
        short checksum = 0;
        // The last four bytes are the received checksum, so the sum spans STX through ETX, the
        // same span appendChecksum covers when building a frame.
        for (int i = 0; i < data.size() - 4; i++) {
            checksum += data.get(i) & 0xff;
        }
        byte[] check = KkmFormat.toLittleEndianHex(checksum);
        int n = data.size();
        if (data.get(n - 4) == check[0] && data.get(n - 3) == check[1]
            && data.get(n - 2) == check[2] && data.get(n - 1) == check[3]) {
            return true;
        }
        return false;
    }

    private void logBytes(final String msg, final byte[] data) {
        if (debugIO) {
            logger.info("========================");
            logger.info(msg);
            for (int i = 0; i < data.length; i++) {
                logger.info(String.format("%02d   %02d   %c  0x%02x", i,
                    data[i] & 0xff, data[i] & 0xff, data[i] & 0xff));
            }
        }
    }

    private void logBytes(final String msg, final List<Byte> data) {
        if (debugIO) {
            logger.info("========================");
            logger.info(msg);
            for (int i = 0; i < data.size(); i++) {
                logger.info(String.format("%02d   %02d   %c  0x%02x", i,
                    data.get(i) & 0xff, data.get(i) & 0xff, data.get(i) & 0xff));
            }
        }
    }

    /**
     * Устанавливает в заданную переменную следующий порядковый номер
     * асинхронного сообщения.
     * 
     * @return следующий номер (принимает значения от 0x20 до 0xFB)
     */
    private byte nextSequence() {
        // The byte is signed, so it is masked before comparing: a counter at 0xFA advances to 0xFB
        // and one at 0xFB restarts at 0x20. The first call returns 0x22, since the counter starts
        // at 0x21.
        if ((sequence & 0xff) > 250) {
            sequence = 0x20;
        } else {
            sequence++;
        }
        return sequence;
    }

    /** Построение команды для ККМ */
    private byte[] buildMessage(final byte command, final List<byte[]> fields,
        final boolean addTimeStamp) {
        List<Byte> message = new LinkedList<Byte>();
        message.add(STX); // стартовый байт
        ByteUtils2.append(message, password.getBytes());
        message.add(nextSequence()); // порядковый номер сообщения
        // The command goes out as two uppercase hex characters, for example 0x4A as "4A"; a
        // negative byte is formatted as its unsigned value.
        ByteUtils2.append(message, String.format("%02X", command).getBytes());
        if (addTimeStamp) {
            Date now = new Date();
            message.add(FS); // field separator, start
            ByteUtils2.append(message, dateFormat.format(now).getBytes());
            message.add(FS); // field separator, start
            ByteUtils2.append(message, timeFormat.format(now).getBytes());
        }
        if (fields != null) {
            for (byte[] field : fields) {
                message.add(FS); // field separator, start
                ByteUtils2.append(message, field);
            }
        }
        message.add(FS); // field separator, stop
        message.add(ETX); // конец сообщения
        // The checksum covers every byte from STX through ETX, including the closing FS.
        appendChecksum(message);
        return ByteUtils2.toArray(message);
    }
}
