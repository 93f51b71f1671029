/*
 * Builds command packets, escapes them and writes them to a serial port. In synchronize, it reads
 * and decodes the device's reply stream until the random sync bytes come back. Outgoing bytes 17,
 * 19 and 27 are replaced by 27 followed by 2, 3 or 1, and readEscaped reverses this one byte at a
 * time, holding at most one pushed-back byte between calls. Decoded status, checksum, serial,
 * version and record data go to the registered KkmListener objects on the calling thread while
 * synchronize runs. The port timeout set by the constructor or by the last synchronize call stays
 * in force for later reads.
 */
package ru.torteza.hardware.device.print.kkm.micro;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.SerialPort;

/**
 * Протокол обмена с контрольно-кассовым устройством через последовательный порт
 */
public final class KkmProtocol {

    /**
     * Default port timeout in milliseconds, used by the constructor and by synchronize when it is
     * given null.
     */
    private static final int TIMEOUT_MS = 2000;
    private SerialPort port;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and listeners are notified in
     * the set's iteration order, not in the order they were added.
     */
    private Set<KkmListener> listeners;
    /**
     * Source of the two random bytes that tag each sync packet, so that its echo can be recognised
     * in the reply stream.
     */
    private Random random;
    private Logger log;
    /**
     * Byte read after an ESC that did not form a known pair; readEscaped returns it on its next
     * call before reading the port again, and it is null when nothing is held.
     */
    private Byte pushedBack;

    public KkmProtocol(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.port.setTimeout(TIMEOUT_MS);
        this.listeners = new HashSet<KkmListener>();
        this.random = new Random();
        log = Logger.getLogger("print");
        // Stops messages on the print logger from also reaching the appenders of parent loggers.
        log.setAdditivity(false);
    }

    public final void addListener(KkmListener listener) {
        listeners.add(listener);
    }

    /**
     * Writes the command bytes exactly as given, without escaping, then reads ansLen bytes from
     * the port; a null or empty command or a negative length is rejected before the port is
     * touched.
     */
    @SuppressWarnings("unused")
    private byte[] sendAndReceive(byte[] command, int ansLen) throws IOException {
        if (command == null || command.length == 0) {
            throw new IllegalArgumentException("Нуждаюсь в данных команды");
        }
        if (ansLen < 0) {
            throw new IllegalArgumentException("Длина ответ должна быть неотрицательной");
        }
        port.write(command);
        return port.read(ansLen);
    }

    /**
     * Формирует пакет команды и отправляет его в порт
     *
     * @param procId ид команды
     * @param params параметры команды
     * @throws IOException передан параметр неподдерживаемого типа либо ошибка записи в порт
     */
    public final void sendCommand(int procId, List<Object> params) throws IOException {
        // Packet layout is 0, procId, 14, 17, payload length, payload, 9. For procId 5 and one
        // Short 0x1234 the list is 00 05 0E 11 02 34 12 09, and after escaping the port receives
        // 00 05 0E 1B 02 02 34 12 09.
        List<Byte> data = new LinkedList<Byte>();
        data.add((byte) 0);
        data.add((byte) procId);
        data.add((byte) 14);
        data.add((byte) 17);
        // The length is cast to one byte, so only its low 8 bits are sent; paramsLength throws on
        // an unsupported type before any payload byte is added.
        data.add((byte) paramsLength(params));
        appendParams(data, params);
        data.add((byte) 9);
        log.debug(">> " + ByteUtils2.listToString(data));
        // Escaping runs once over the whole packet, header and trailer included, so the 17 in the
        // header goes out as 27, 2.
        port.write(escapeList(data));
    }

    /**
     * Returns one decoded byte; a held pushedBack byte is returned first, so the byte read after
     * an unknown escape is not lost.
     */
    private int readEscaped() throws IOException {
        if (pushedBack != null) {
            byte res = pushedBack;
            pushedBack = null;
            return res;
        }
        int data = port.readByte();
        log.debug("<< " + String.format("0x%02x", data));
        // A 27 starts an escape pair: 27 1, 27 2 and 27 3 decode to 27, 17 and 19, so port bytes
        // 1B 02 yield a single 17.
        if (data == 27) {
            int nextByte = port.readByte();
            log.debug("<< " + String.format("0x%02x", nextByte));
            if (nextByte == 0x01) {  /* 0x1b */
                return 27;
            } else if (nextByte == 0x02) {
                return 17;
            } else if (nextByte == 0x03) {
                return 19;
            } else {
                // Not a known pair, so the 27 itself is returned and the following byte is kept
                // for the next call.
                pushedBack = (byte) nextByte;
                return data;
            }
        } else {
            return data;
        }
    }

    /**
     * Reads size decoded bytes through readEscaped, so each escape pair counts as one byte; a size
     * of 0 gives an empty array.
     */
    private byte[] readBytes(int size) throws IOException {
        byte[] res = new byte[size];
        for (int i = 0; i < size; i++) {
            res[i] = (byte) readEscaped();
        }
        return res;
    }

    /**
     * Отсылает синхропакет касс. устройству и читает ответ из порта, оповещая подписчиков. Если затрачено время больше чем указанное, будет исключение
     *
     * @param timeout время попытки в мсек, null по умолчанию
     * @return код ошибки
     * @throws java.io.IOException ошибки чтения, превышение лимита времени
     */
    public final int synchronize(Integer timeout) throws IOException {
        // The timeout set here stays on the port after this call returns and applies to later
        // commands.
        port.setTimeout(timeout == null ? TIMEOUT_MS : timeout);
        byte[] sync = new byte[2];
        random.nextBytes(sync);
        log.debug("sync=" + ByteUtils2.arrayToString(sync));
        // The sync packet is 7, two random bytes, 9, escaped like commands, so a random byte equal
        // to 17, 19 or 27 is sent as a two-byte pair.
        port.write(KkmProtocol.escape(new byte[]{7, sync[0], sync[1], 9}));
        int res = 0;
        // At most 200 lexemes are read, and only a matching sync echo ends the loop early.
        for (int i = 0; i < 200; i++) {
            int lex = readEscaped();
            log.debug("lex=" + String.format("%x", lex));
            if (lex == 27) {
                log.debug("ESC-последовательность");
                // After an ESC lexeme, the next byte selects the payload: 0x61 reads one status
                // byte, 0x51 two checksum bytes and 0x62 eight serial bytes. Other codes read no
                // payload.
                switch (readEscaped()) {
                    case 0x61: {
                        // статус-байт
                        int statusByte = readEscaped();
                        notifyStatus(statusByte);
                        break;
                    }
                    case 0x51: {
                        //контрольная сумма
                        byte[] crc = readBytes(2);
                        notifyCrc(crc);
                        break;
                    }
                    case 0x62: {
                        //серийный номер
                        byte[] seq = readBytes(8);
                        notifySerial(seq);
                        break;
                    }
                    default:
                        break;
                }
            } else if (lex == 224) {
                log.info("Ошибка");
                // Each error lexeme overwrites res, so only the last error byte seen is returned,
                // or 0 if none came.
                res = readEscaped();
            } else if (lex == 16) {
                log.debug("Инициализация канала");
                // Version is four bytes, least significant first, so bytes 04 03 02 01 give
                // 0x01020304; Java evaluates the reads left to right, which keeps that order.
                int version = readEscaped() + (readEscaped() << 8) + (readEscaped() << 16) + (readEscaped() << 24);
                int dev = readEscaped();
                notifyVersion(version, dev);
            } else if (lex == 19) {
                log.debug("Информация");
                // The record length arrives before the mask length, but the mask bytes come first:
                // lengths 3 then 2 read 2 mask bytes, then 3 record bytes.
                int len2 = readEscaped();
                int len1 = readEscaped();
                byte[] mask = readBytes(len1);
                byte[] record = readBytes(len2);
                notifyRecord(mask, record);
            } else if (lex == 0) {
                // A two-byte little-endian count that is only logged.
                log.debug("Число правильно выполненных команд: " + (readEscaped() + (readEscaped() << 8)));
            } else if (lex == 1) {
                log.debug("Синхропакет");
                byte[] sync1 = readBytes(2);
                // Only an echo of both sync bytes ends the loop; a mismatched echo is logged and
                // reading goes on.
                if (sync1[0] == sync[0] && sync1[1] == sync[1]) {
                    log.debug("Успех. Завершаю обработку");
                    break;
                } else {
                    log.error("Получили неверную синхропосылку");
                }
            } else {
                log.debug("Отсутствует обработчик лексемы");
            }
        }
        // Reaching 200 lexemes without a matching echo also returns here, with no exception.
        return res;
    }

    /* Интерпретирует объекты как байты и добавляет в список данных в конец */
    private static void appendParams(List<Byte> data, List<Object> params) throws IOException {
        // Null or empty params add nothing. Numbers go in little-endian order: Integer 0x01020304
        // adds 04 03 02 01, and Long adds only its low six bytes.
        if (params == null || params.isEmpty()) return;
        for (Object obj : params) {
            if (obj instanceof Byte) {
                data.add((Byte) obj);
                continue;
            }
            if (obj instanceof Short) {
                short val = (Short) obj;
                data.add((byte) (val & 0xff));
                data.add((byte) ((val >> 8) & 0xff));
                continue;
            }
            if (obj instanceof Integer) {
                int val = (Integer) obj;
                data.add((byte) (val & 0xff));
                data.add((byte) ((val >> 8) & 0xff));
                data.add((byte) ((val >> 16) & 0xff));
                data.add((byte) ((val >>> 24) & 0xff));
                continue;
            }
            if (obj instanceof Long) {
                long val = (Long) obj;
                data.add((byte) (val & 0xff));
                data.add((byte) (val >> 8 & 0xff));
                data.add((byte) (val >> 16 & 0xff));
                data.add((byte) (val >> 24 & 0xff));
                data.add((byte) (val >> 32 & 0xff));
                data.add((byte) (val >> 40 & 0xff));
                continue;
            }
            if (obj instanceof String) {
                // Strings are encoded in code page 866. If that charset is unavailable, getBytes
                // throws UnsupportedEncodingException, which is an IOException.
                byte[] bytes = ((String) obj).getBytes("866");
                for (byte b : bytes) {
                    data.add(b);
                }
                continue;
            }
            // Any other type, such as Character or Boolean, aborts with IOException; a null
            // element reaches getClass here and throws NullPointerException.
            throw new IOException("Тип параметра " + obj.getClass().getSimpleName() + " не допустим");
        }
    }

    /* определяет длину списка параметров после приведения к буфферу */
    private static int paramsLength(List<Object> params) throws IOException {
        // Must give the same count that appendParams adds for each type: 1, 2, 4 and 6 bytes for
        // Byte, Short, Integer and Long, and one per String char.
        if (params == null || params.isEmpty()) return 0;
        int len = 0;
        for (Object obj : params) {
            if (obj instanceof Byte) {
                ++len;
                continue;
            }
            if (obj instanceof Short) {
                len += 2;
                continue;
            }
            if (obj instanceof Integer) {
                len += 4;
                continue;
            }
            if (obj instanceof Long) {
                len += 6;
                continue;
            }
            if (obj instanceof String) {
                len += ((String) obj).length();
                continue;
            }
            throw new IOException("Тип параметра " + obj.getClass().getSimpleName() + " не допустим");
        }
        return len;
    }

    /**
     * Public form of the same escaping that escapeList applies; other bytes pass unchanged, so 11
     * 05 1B becomes 1B 02 05 1B 01.
     */
    public static byte[] escape(byte[] data) {
        List<Byte> res = new LinkedList<Byte>();
        for (byte b : data) {
            if (b == 17) {// 17
                res.add((byte) 27);
                res.add((byte) 0x02);
            } else if (b == 19) {// 19
                res.add((byte) 27);
                res.add((byte) 0x03);
            } else if (b == 27) {
                res.add((byte) 27);
                res.add((byte) 0x01);
            } else {
                res.add(b);
            }
        }
        return ByteUtils2.toArray(res);
    }

    /* преобразовывает байты согласно правилам LEX */
    private static byte[] escapeList(List<Byte> data) {
        List<Byte> res = new LinkedList<Byte>();
        for (byte b : data) {
            if (b == 17) {// 17
                res.add((byte) 27);
                res.add((byte) 0x02);
            } else if (b == 19) {// 19
                res.add((byte) 27);
                res.add((byte) 0x03);
            } else if (b == 27) {
                res.add((byte) 27);
                res.add((byte) 0x01);
            } else {
                res.add(b);
            }
        }
        return ByteUtils2.toArray(res);
    }

    /* преобразовывает байты согласно правилам LEX */
    private static byte[] unescape(byte[] data) {
        // Inverse of escape for a whole buffer; null comes back as null.
        if (data == null) {
            return data;
        }
        List<Byte> res = new LinkedList<Byte>();
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xff;
            // A 27 with an unknown follower, or as the last byte, is kept as is, and the follower
            // is then handled on the next pass of the loop.
            if ((c == 27) && ((i + 1) < data.length)) {
                if (data[i + 1] == 0x01) {
                    res.add((byte) 27);
                    i++;
                } else if (data[i + 1] == 0x02) {
                    res.add((byte) 17);
                    i++;
                } else if (data[i + 1] == 0x03) {
                    res.add((byte) 19);
                    i++;
                } else {
                    res.add(data[i]);
                }
                continue;
            }
            res.add(data[i]);
        }
        return ByteUtils2.toArray(res);
    }

    /* преобразовывает байты согласно правилам LEX */
    private static byte[] unescapeList(List<Byte> data) {
        // Same decoding over a list, but null yields an empty array instead of null.
        if (data == null) {
            return new byte[0];
        }
        List<Byte> res = new LinkedList<Byte>();
        for (int i = 0; i < data.size(); i++) {
            int c = data.get(i) & 0xff;
            if ((c == 27) && ((i + 1) < data.size())) {
                if (data.get(i + 1) == 0x01) {
                    res.add((byte) 27);
                    i++;
                } else if (data.get(i + 1) == 0x02) {
                    res.add((byte) 17);
                    i++;
                } else if (data.get(i + 1) == 0x03) {
                    res.add((byte) 19);
                    i++;
                } else {
                    res.add(data.get(i));
                }
                continue;
            }
            res.add(data.get(i));
        }
        return ByteUtils2.toArray(res);
    }

    /**
     * Осведомляет подписчиков об изменении статус-байта
     */
    private void notifyStatus(int status) {
        // Listeners are called one after another on the thread running synchronize; an exception
        // from one skips the rest and leaves synchronize.
        for (KkmListener current : listeners) {
            current.onStatus(status);
        }
    }

    /**
     * Осведомляет подписчиков о полученной контрольной сумме
     */
    private void notifyCrc(byte[] crc) {
        for (KkmListener current : listeners) {
            current.onCrc(crc);
        }
    }

    /**
     * Осведомляет подписчиков об изменении серийного номера
     */
    private void notifySerial(byte[] serial) {
        for (KkmListener current : listeners) {
            current.onSerial(serial);
        }
    }

    /**
     * version is the little-endian value from the 16 lexeme, and online is the single byte read
     * after it.
     */
    private void notifyVersion(int version, int online) {
        for (KkmListener current : listeners) {
            current.onVersion(version, online);
        }
    }

    /**
     * The same mask and record arrays are passed to every listener.
     */
    private void notifyRecord(byte[] mask, byte[] record) {
        for (KkmListener current : listeners) {
            current.onRecord(mask, record);
        }
    }
}
