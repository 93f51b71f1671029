/*
 * Frames commands to the Iskra register over a serial port and returns the matching reply split
 * into fields. execute builds a frame with formMessage, flushes the port, and writes the frame
 * with retries. readData then waits for a reply, checks its checksum and its distinguishing byte,
 * and writes again or asks again on faults. The attempt count bounds both the write retries and
 * the read retries, and the rolling distinguishing byte ties each reply to its request.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class IskraConnection {

    private static final byte STX = 2;
    private static final byte ETX = 3;
    private static final byte ACK = 6;
    private static final byte CAN = 24;
    private static final byte NAK = 21;
    private static final byte SPL = 28; //разделитель
    private static final int MAX_LEN = 512;
    private static final int DEFAULT_TIMEOUT = 800;
    private final SerialPort port;
    /**
     * Last distinguishing byte handed out; getRandomByte advances it before each frame, so the
     * first frame carries 0x22.
     */
    private byte nextByte = (byte) 0x21;
    private int attempts = 5;
    private SimpleDateFormat date;
    private SimpleDateFormat time;
    private Logger log;
    private boolean debugIO;
    private String password;

    public IskraConnection(SerialPort port, String password) {
        this.port = port;
        // A null or empty password falls back to a built-in default; any other password must be
        // exactly four ASCII letters or digits, which keeps the distinguishing byte at offset 5 of
        // every frame.
        if (password != null && !password.isEmpty() && !password.matches("[a-zA-Z0-9]{4}")) {
            throw new IllegalArgumentException("Пароль должен состоять из 4 символов. "
                    + "Допустимые символы a..z, A..Z, 0-9. Передано:" + password + ".");
        }
        this.password = (password != null && !password.isEmpty()) ? password : "AERF";
        date = new SimpleDateFormat("ddMMyy");
        time = new SimpleDateFormat("HHmm");
        log = Logger.getLogger("print");
        log.setAdditivity(false);
    }

    public void setAttempts(int attempts) {
        if (attempts < 1 || attempts > 20) {
            throw new IllegalArgumentException("Количество попыток должно быть в промежутке от 1 до 20");
        }
        this.attempts = attempts;
    }

    public void setDebugIO(boolean debugIO) {
        this.debugIO = debugIO;
    }

    /**
     *
     * @param cmd код команды
     * @param fields поля сообщения
     * @param addTimeStamp нужно ли подставить поля с датой и временем
     * @param readTimeout таймаут чтения ответа, null - по умолчанию
     */
    synchronized public List<byte[]> execute(int cmd, List<byte[]> fields, boolean addTimeStamp, Integer readTimeout) throws IOException {
        IOException last = null;
        // Only the low byte of cmd is used, so 0x1A5 is sent as "A5".
        byte[] message = formMessage((byte) (cmd & 0xff), fields, addTimeStamp);
        debugIO(">>message", message);
        // Dropping buffered input and output first keeps a stale reply from an earlier exchange
        // from being read as this command's answer.
        port.flush(Flush.RxTx);
        writeData(message);
        List<Byte> data = readData(message, (readTimeout != null) ? readTimeout : DEFAULT_TIMEOUT);
        //разобьем сообщение по полям
        List<byte[]> result = new LinkedList<byte[]>();
        // Fields are the bytes between consecutive SPL separators. The header before the first
        // separator is dropped, and so are ETX and the checksum after the last, so STX h SPL a SPL
        // b SPL ETX yields [a, b].
        int lastIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) == SPL) {
                if (lastIndex > 0) {
                    result.add(ByteUtils.convert(data.subList(lastIndex + 1, i)));
                }
                lastIndex = i;
            }
        }
        return result;
    }

    private void writeData(byte[] data) throws IOException {
        IOException last = null;
        port.setTimeout(500);
        for (int i = 0; i < attempts; i++) {
            try {
                port.write(data);
                return;
            } catch (IOException ex) {
                last = ex;
            }
        }
        throw new IOException("Не удалось записать команду в порт за " + attempts + " попыток", last);
    }

    private List<Byte> readData(byte[] data, int timeout) throws IOException {
        IOException last = null;
        for (int i = 0; i < attempts; i++) {
            try {
                // Set on every attempt because writeData and the 5-unit drain below change the
                // timeout.
                port.setTimeout(timeout);
                int ack;
                int cnt;                
                // Up to ten reads look for STX. On a read timeout, commandExec is polled: while
                // the device reports busy, a NAK is sent and the wait goes on, and otherwise the
                // timeout ends this attempt. Busy polls also count toward the ten.
                for (cnt = 0; cnt < 10; cnt++) {
                    try {
                        ack = port.readByte();
                        if (ack == STX) {
                            break;
                        }
                    } catch (IOException ex) {
                        if (commandExec()) {
                            log.info("Команда выполняется. Ждем...");
                            port.write(NAK);
                            continue;
                        } else {
                            log.info("Нет ответа от ккм. Сбой");
                            throw ex;
                        }
                    }
                }
                if (cnt == 10) {
                    throw new IOException("Начало сообщения не найдено в потоке из " + cnt + " байт");
                }
                List<Byte> answer = new LinkedList<Byte>();
                answer.add(STX);
                cnt = 0;
                int rb;
                while ((rb = port.readByte()) != ETX) {
                    answer.add((byte) (rb & 0xff));
                    if (++cnt == MAX_LEN) {
                        throw new IOException("Конец сообщения не найден в потоке из " + cnt
                                + " байт");
                    }
                }
                answer.add(ETX);
                //прочитать контрольную сумму
                ByteUtils.add(answer, port.read(4));
                debugIO("rawout>>", answer);
                if (!checkCrc(answer)) {
                    log.info("Неверное значение CRC");
                    port.write(NAK);
                    continue;
                }
                if (answer.size() < 9) {
                    log.info("Слишком короткий ответ");
                    writeData(data);
                    continue;
                }
                // data[5] is the distinguishing byte set by formMessage and is compared with the
                // byte right after the reply's STX; a mismatch means the reply belongs to another
                // request.
                if (data[5] == answer.get(1)) {//отличитель совпадает
                    // A reply with distinguishing byte 0x20 followed by two 0x30 bytes is handled,
                    // per the log message, as the device rejecting the frame's checksum.
                    if (answer.get(1) == 0x20 && answer.get(2) == 0x30 && answer.get(3) == 0x30) {
                        log.info("Контрольная сумма записанных данных неверна. Посылаю повторно");
                        writeData(data);
                        continue;
                    }
                    return answer;
                } else {
                    log.info("Отличительный байт не совпадает");
                    // A 5-unit timeout lets the read of up to 1024 bytes drain the rest of the
                    // foreign reply quickly before the command is written again.
                    port.setTimeout(5);
                    port.read(1024);//вычистить остатки чужого ответа
                    writeData(data);
                    continue;
                }
            } catch (IOException ex) {
                last = ex;
            }
        }
        throw new IOException("Не удалось прочитать ответ за " + attempts + " попыток", last);
    }

    /**
     * Reads hex stored low byte first: the digit pairs are reversed before parsing, so "3412"
     * becomes "1234" and returns 0x1234 (4660). At most five bytes are accepted, and an empty
     * string reaches Long.parseLong with no digits and throws NumberFormatException.
     */
    public long parceHexField(String hexField) {
        if (hexField == null) {
            throw new IllegalArgumentException("Строка не задана");
        }
        if (hexField.length() > 10) {
            throw new IllegalArgumentException("Длина строки должна быть не более 10 байт");
        }
        if (hexField.length() % 2 == 1) {
            throw new IllegalArgumentException("Длина строки должна быть четным числом");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = hexField.length(); i > 0; i -= 2) {
            sb.append(hexField.substring(i - 2, i));
        }
        return Long.parseLong(sb.toString(), 16);
    }

    /**
     * Parses the digit pairs in order, so "3412" gives {0x34, 0x12}; pair values above 0x7F become
     * negative bytes.
     */
    public byte[] getBytesFromHexField(String hexField) {
        if (hexField == null) {
            throw new IllegalArgumentException("Строка не задана");
        }
        if (hexField.length() > 10) {
            throw new IllegalArgumentException("Длина строки должна быть не более 10 байт");
        }
        if (hexField.length() % 2 == 1) {
            throw new IllegalArgumentException("Длина строки должна быть четным числом");
        }
        List<Byte> bytes = new LinkedList<Byte>();
        for (int i = 0; i < hexField.length(); i += 2) {
            bytes.add((byte) Integer.parseInt(hexField.substring(i, i + 2), 16));
        }
        return ByteUtils.convert(bytes);
    }

    /**
     * Sends the query bytes 0x10 0x30 and reads one status byte; it reports busy only when the
     * bits under mask 0x93 equal 0x12 and bit 0x08 is set. A timeout on this read propagates to
     * readData's attempt loop.
     */
    private boolean commandExec() throws IOException {
        port.write(new byte[]{0x10, 0x30});
        int res = port.readByte();
        if ((res & 0x93) == 0x12) {
            return (res & 0x08) > 0;
        }
        return false;
    }

    private void addCrc(List<Byte> data) {
        // Sums every byte as an unsigned value into a short, which wraps on overflow, and appends
        // the hex field that IskraFieldFormatter builds from the sum.
        short bcc = 0x00;
        for (Byte b : data) {
            bcc += b & 0xff;
        }
        ByteUtils.add(data, IskraFieldFormatter.getHexField(bcc));
    }

    private boolean checkCrc(List<Byte> data) {
        short bcc = 0x00;
        for (int i = 0; i < data.size() - 4; i++) {
            bcc += data.get(i) & 0xff;
        }
        byte[] bcc2 = IskraFieldFormatter.getHexField(bcc);
        int l = data.size();
        return data.get(l - 4) == bcc2[0] && data.get(l - 3) == bcc2[1] && data.get(l - 2) == bcc2[2] && data.get(l - 1) == bcc2[3];
    }

    private void debugIO(String name, byte[] message) {
        if (debugIO) {
            log.info("========================");
            log.info(name);
            for (int i = 0; i < message.length; i++) {
                log.info(String.format("%02d   %02d   %c  0x%02x", i, message[i] & 0xff, message[i] & 0xff, message[i] & 0xff));
            }
        }
    }

    private void debugIO(String name, List<Byte> message) {
        if (debugIO) {
            log.info("========================");
            log.info(name);
            for (int i = 0; i < message.size(); i++) {
                log.info(String.format("%02d   %02d   %c  0x%02x", i, message.get(i) & 0xff, message.get(i) & 0xff, message.get(i) & 0xff));
            }
        }
    }

    private byte getRandomByte() {
        // Cycles through 0x20 to 0xFB, so the value after 0xFB (251) is 0x20. The unsigned mask
        // keeps the test right once the byte passes 0x7F and turns negative.
        if ((nextByte & 0xff) > 250) {
            nextByte = 0x20;
        } else {
            nextByte++;
        }
        return nextByte;
    }

    /**
     * Frame layout: STX, four password bytes, the distinguishing byte, and the command as two
     * uppercase hex digits. Then comes an optional SPL with the date (ddMMyy) and SPL with the
     * time (HHmm), then SPL before each field, a closing SPL, ETX, and the checksum of everything
     * before it. A null fields list adds no fields.
     */
    private byte[] formMessage(byte cmd, List<byte[]> fields, boolean addTimeStamp) {
        List<Byte> bytes = new LinkedList<Byte>();
        bytes.add(STX);
        //добавим пароль
        ByteUtils.add(bytes, password.getBytes());
        //добавим случайный байт
        bytes.add(getRandomByte());
        //кода команды в ASCII
        ByteUtils.add(bytes, String.format("%02X", cmd).getBytes());
        if (addTimeStamp) {
            Date now = new Date();
            //добавим дату
            bytes.add(SPL);
            ByteUtils.add(bytes, date.format(now).getBytes());
            //добавим время
            bytes.add(SPL);
            ByteUtils.add(bytes, time.format(now).getBytes());
        }
        if (fields != null) {
            for (byte[] field : fields) {
                bytes.add(SPL);
                ByteUtils.add(bytes, field);
            }
        }
        bytes.add(SPL);
        bytes.add(ETX);
        addCrc(bytes);
        return ByteUtils.convert(bytes);
    }
}
