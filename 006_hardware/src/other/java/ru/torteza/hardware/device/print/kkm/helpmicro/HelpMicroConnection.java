/*
 * Frames and exchanges byte packets with a device over a serial port, writing 0x11, 0x13 and 0x1B
 * as two-byte ESC sequences and undoing that on read. exec builds one command frame from a
 * procedure id and typed parameters (multi-byte values low byte first) and writes it without
 * reading a reply. getAnswerWithSync then sends a sync frame with two random bytes and parses
 * incoming tokens until those bytes come back, passing status, serial, CRC, channel and info
 * tokens to the registered listeners. All token reads go through readByte, which shares one
 * pushed-back byte in lastByte. sendCommand is a raw write-then-read path that skips escaping.
 */
package ru.torteza.hardware.device.print.kkm.helpmicro;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;

public class HelpMicroConnection {

    /**
     * Set on the port at construction, and again by getAnswerWithSync whenever it is given a null
     * timeout.
     */
    private static final int DEFAULT_TIMEOUT = 2000;

    private SerialPort port;
    private Set<HelpMicroConnectionListener> listeners;
    private Random rnd;

    private Logger log;

    /**
     * Byte held back by readByte when an ESC is followed by a code it does not unescape; the next
     * readByte returns it before touching the port.
     */
    private Byte lastByte;

    public HelpMicroConnection(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        this.port.setTimeout(DEFAULT_TIMEOUT);
        listeners = new HashSet<>();
        rnd = new Random();
        log = Logger.getLogger("print");
        // With additivity off, the "print" logger's traffic dumps go only to its own appenders,
        // not to parent loggers.
        log.setAdditivity(false);
    }

    public void addListener(HelpMicroConnectionListener listener) {
        // Null listeners are ignored, and the HashSet drops duplicates, so a listener added twice
        // is notified once.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    // Низкоуровневые функции

    public byte[] sendCommand(byte[] command, int ansLen) throws IOException {
        // The command is written without pack, and ansLen bytes are read back without unpacking,
        // so the caller handles escaping on both sides.
        if (command == null || command.length == 0) {
            throw new IllegalArgumentException("Нуждаюсь в данных команды");
        }
        if (ansLen < 0) {
            throw new IllegalArgumentException("Длина ответ должна быть неотрицательной");
        }
        port.write(command);
        return port.read(ansLen);
    }

    public void exec(int procId, List<Object> params) throws IOException {
        // Frame: 0, low byte of procId, 14, 17, parameter length, parameters, 9, then pack escapes
        // the whole list. Example: procId 0x105 with [Short 0x0102] gives 00 05 0E 11 02 02 01 09,
        // and the 0x11 goes out as 1B 02.
        List<Byte> data = new LinkedList<>();
        data.add((byte) 0);
        data.add((byte) (procId&0xFF));
        data.add((byte) 14);
        data.add((byte) 17);
        // The length field is one byte, so the cast keeps only the low 8 bits of the count.
        data.add((byte) calcParamsLen(params));
        addParams(data, params);

        data.add((byte) 9);
        log.debug(">> "+ ByteUtils.toString(data));
        port.write(pack(data));
    }

    /**
     * Читает и возвращает байт, склеивая ESC-последовательности при необходимости.
     */
    private int readByte() throws IOException {
        // A pushed-back byte must be returned first, or the code byte after a token-level ESC
        // would be lost.
        if (lastByte != null) {
            byte res = lastByte;
            lastByte = null;
            return res;
        }
        int data = port.readByte();
        log.debug("<< "+ String.format("0x%02x", data));
        // 1B 01, 1B 02 and 1B 03 become 1B, 11 and 13. Any other second byte is saved in lastByte
        // and a bare 0x1B is returned. For 1B 61, this read gives 0x1B and the next gives 0x61,
        // which is how getAnswerWithSync detects its ESC tokens.
        if (data == 0x1b) {
            int nextByte = port.readByte();
            log.debug("<< "+ String.format("0x%02x", nextByte));
            if (nextByte == 0x01) {
                return 0x1b;
            } else if (nextByte == 0x02) {
                return 0x11;
            } else if (nextByte == 0x03) {
                return 0x13;
            } else {
                lastByte = (byte)(nextByte&0xff);
                return data;
            }
        } else {
            return data;
        }
    }

    /**
     * Each element goes through readByte, so an escaped pair fills one slot and the port may yield
     * more bytes than size.
     */
    private byte[] readBytes(int size) throws IOException {
        byte[] res = new byte[size];
        for (int i = 0; i < size; i++) {
            res[i] = (byte)(readByte()&0xFF);
        }
        return res;
    }

    public int getAnswerWithSync(Integer timeout) throws IOException {
        // The timeout set here stays on the port for later calls.
        port.setTimeout(timeout == null ? DEFAULT_TIMEOUT : timeout);
        byte[] sync = new byte[2];
        // A fresh random pair each call lets the loop tell its own sync reply from an older one,
        // unless the pairs match by chance.
        rnd.nextBytes(sync);
        log.debug("sync="+ByteUtils.toString(sync));
        port.write(pack(new byte[]{0x07, sync[0], sync[1], 0x09}));
        // Stays 0 unless a 0xE0 token arrives; its following byte becomes the result, and a later
        // 0xE0 overwrites it.
        int res = 0;
        // Bounded at 200 tokens; if the matching sync never arrives, the method returns res after
        // the last one.
        for (int i = 0; i < 200; i++) {
            int lex = readByte();
            log.debug("lex="+String.format("%x", lex));
            if (lex == 0x1b) {
                log.debug("ESC-последовательность");
                int code = readByte();
                // For an unlisted code, only the code byte is consumed.
                switch (code) {
                    case 0x61: notifyStatus(readByte()); break;
                    case 0x62: notifySerial(readBytes(8)); break;
                    case 0x51: notifyCrc(readBytes(2)); break;
                }
            } else if (lex == 0xE0) {
                log.info("Ошибка");
                res = readByte();
            } else if (lex == 0x10) {
                log.debug("Инициализация канала");
                // Four bytes low first; Java evaluates operands left to right, so bytes 01 02 00
                // 00 give 0x0201 = 513.
                int version = (int) (readByte() + (readByte()<<8) + (readByte()<<16) + (readByte()<<24));
                int online = readByte();
                notifyChannel(version, online);
            } else if (lex == 0x13) {
                log.debug("Информация");
                // For bytes 03 02, len2 is 3 and len1 is 2, so 2 mask bytes are read, then 3
                // record bytes.
                int len2 = readByte(); // Длины идут в обратном порядке
                int len1 = readByte();
                byte[] mask = readBytes(len1);
                byte[] record = readBytes(len2);
                notifyInfo(mask, record);
            } else if (lex == 0x00) {
                // Two-byte count, low byte first; only logged.
                log.debug("Число правильно выполненных команд: "+(readByte()+(readByte()<<8)));
            } else if (lex == 0x01) {
                log.debug("Синхропакет");
                byte[] sync1 = readBytes(2);
                // On a mismatch the loop keeps reading tokens and waits for another sync packet.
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
        return res;
    }

    /**
     * Appends each parameter low byte first: Byte 1 byte, Short 2, Integer 4, Long its low 6
     * bytes, String in charset "866". Integer 0x01020304 gives 04 03 02 01. A null element reaches
     * obj.getClass() and throws NullPointerException.
     */
    private void addParams(List<Byte> data, List<Object> params) throws IOException {
        if (params == null || params.isEmpty()) {
            return;
        }
        for (Object obj : params) {
            if (obj instanceof Byte) {
                data.add((Byte) obj);
            } else if (obj instanceof Short) {
                short val = (Short) obj;
                data.add((byte)(val&0xFF));
                data.add((byte)((val>>8)&0xFF));
            } else if (obj instanceof Integer) {
                int val = (Integer) obj;
                data.add((byte)(val&0xFF));
                data.add((byte)((val>>8)&0xFF));
                data.add((byte)((val>>16)&0xFF));
                data.add((byte)((val>>24)&0xFF));
            } else if (obj instanceof Long) {
                long val = (Long) obj;
                data.add((byte)(val&0xFF));
                data.add((byte)((val>>8)&0xFF));
                data.add((byte)((val>>16)&0xFF));
                data.add((byte)((val>>24)&0xFF));
                data.add((byte)((val>>32)&0xFF));
                data.add((byte)((val>>40)&0xFF));
            } else if (obj instanceof String) {
                for (byte b : ((String)obj).getBytes("866")) {
                    data.add(b);
                }
            } else {
                throw new IOException("Тип параметра "+obj.getClass().getSimpleName()+" не допустим");
            }
        }
    }

    /**
     * Mirrors the sizes in addParams so the length byte matches the appended bytes; a String
     * counts one byte per char.
     */
    private int calcParamsLen(List<Object> params) throws IOException {
        if (params == null || params.isEmpty()) {
            return 0;
        }
        int len = 0;
        for (Object obj : params) {
            if (obj instanceof Byte) {
                len += 1;
            } else if (obj instanceof Short) {
                len += 2;
            } else if (obj instanceof Integer) {
                len += 4;
            } else if (obj instanceof Long) {
                len += 6;
            } else if (obj instanceof String) {
                len += ((String)obj).length();
            } else {
                throw new IOException("Тип параметра "+obj.getClass().getSimpleName()+" не допустим");
            }
        }
        return len;
    }

    /**
     * Example: 07 11 13 09 becomes 07 1B 02 1B 03 09. This overload returns null for null input,
     * while the List overload returns an empty array.
     */
    public static byte[] pack(byte[] data) {
        if (data == null) return data;
        List<Byte> res = new LinkedList<>();
        for (byte b : data) {
            if (b == 0x11) {
                res.add((byte) 0x1B);
                res.add((byte) 0x02);
            } else if (b == 0x13) {
                res.add((byte) 0x1B);
                res.add((byte) 0x03);
            } else if (b == 0x1B) {
                res.add((byte) 0x1B);
                res.add((byte) 0x01);
            } else {
                res.add(b);
            }
        }
        return ByteUtils.convert(res);
    }

    /**
     * Same escaping as the array overload.
     */
    public static byte[] pack(List<Byte> data) {
        if (data == null) return new byte[0];
        List<Byte> res = new LinkedList<>();
        for (byte b : data) {
            if (b == 0x11) {
                res.add((byte) 0x1B);
                res.add((byte) 0x02);
            } else if (b == 0x13) {
                res.add((byte) 0x1B);
                res.add((byte) 0x03);
            } else if (b == 0x1B) {
                res.add((byte) 0x1B);
                res.add((byte) 0x01);
            } else {
                res.add(b);
            }
        }
        return ByteUtils.convert(res);
    }

    /**
     * 1B 02 41 becomes 11 41. A 1B followed by any other byte, or as the last byte, is copied
     * unchanged.
     */
    public static byte[] unpack(byte[] data) {
        if (data == null) return data;
        List<Byte> res = new LinkedList<>();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x1b && i+1<data.length) {
                if (data[i+1] == 0x01) {
                    res.add((byte) 0x1b);
                    i++;
                } else if (data[i+1] == 0x02) {
                    res.add((byte) 0x11);
                    i++;
                } else if (data[i+1] == 0x03) {
                    res.add((byte) 0x13);
                    i++;
                } else {
                    res.add(data[i]);
                }
            } else {
                res.add(data[i]);
            }
        }
        return ByteUtils.convert(res);
    }

    public static byte[] unpack(List<Byte> data) {
        // Unlike the array overload, null gives an empty array.
        if (data == null) return new byte[0];
        List<Byte> res = new LinkedList<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) == 0x1b && i+1<data.size()) {
                if (data.get(i+1) == 0x01) {
                    res.add((byte) 0x1b);
                    i++;
                } else if (data.get(i+1) == 0x02) {
                    res.add((byte) 0x11);
                    i++;
                } else if (data.get(i+1) == 0x03) {
                    res.add((byte) 0x13);
                    i++;
                } else {
                    res.add(data.get(i));
                }
            } else {
                res.add(data.get(i));
            }
        }
        return ByteUtils.convert(res);
    }

    private void notifyStatus(int status) {
        // Listeners are held in a HashSet, so the order in which they are called is not defined;
        // the same holds for every notify method below.
        for (HelpMicroConnectionListener l : listeners) {
            l.onStatus(status);
        }
    }

    private void notifyCrc(byte[] crc) {
        for (HelpMicroConnectionListener l : listeners) {
            l.onCrc(crc);
        }
    }

    private void notifySerial(byte[] serial) {
        for (HelpMicroConnectionListener l : listeners) {
            l.onSerial(serial);
        }
    }

    private void notifyChannel(int version, int online) {
        for (HelpMicroConnectionListener l : listeners) {
            l.onChannel(version, online);
        }
    }

    private void notifyInfo(byte[] mask, byte[] record) {
        for (HelpMicroConnectionListener l : listeners) {
            l.onInfo(mask, record);
        }
    }
}
