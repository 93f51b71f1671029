/*
 * Frames one command, sends it, then reads and checks the matching reply, returning only the reply
 * body. exchange builds start byte 0x10, command, body, checksum and terminator 0x0D, and escapes
 * the frame with pack. It then scans for the reply start byte 0x90, collects bytes up to a raw
 * 0x0D, undoes the escaping with unpack, and verifies the checksum and command number. Any failure
 * is logged and rethrown as an IOException that wraps the cause.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.SerialPort;

public final class LDogTransport {

    private SerialPort port;
    private Logger log;

    public LDogTransport(SerialPort port) {
        if (port == null)
            throw new NullPointerException("SerialPort");
        this.port = port;
        this.log = Logger.getLogger("watchdog");
        log.setAdditivity(false);
    }

    public byte[] exchange(int cmd, byte[] data) throws IOException {
        /*
        *  Формат запроса
        *  Стартовый байт    1 байт	Значение	0x10
        *	Номер команды		1
        *	Тело запроса
        *	Контрольная сумма	1 байт
        *	Завершающий байт	1 байт	Значение	0x0D         */
        IOException th = null;
        // The frame is four fixed bytes plus the body. With null data it is 0x10, cmd, checksum,
        // 0x0D.
        byte[] request = new byte[4 + (data != null ? data.length : 0)];
        request[0] = (byte) 0x10;
        request[1] = (byte) cmd;
        if (data != null)
            System.arraycopy(data, 0, request, 2, data.length);
        // The checksum covers all but the last two slots, so the still-empty checksum and
        // terminator slots do not affect it.
        request[request.length - 2] = checksum(request);
        request[request.length - 1] = (byte) 0x0d;

        log.debug("r>>" + ByteUtils2.toHex(request));
        byte[] prequest = pack(request);
        log.debug("p>>" + ByteUtils2.toHex(prequest));

        port.setTimeout(1000);
        port.write(prequest);

        // The loop body runs for attempt 0 only, so the first failure goes straight to the throw
        // after the loop.
        for (int attempt = 0; attempt <= 0; attempt++) {
            try {

                //Ищем байт начала сообщения
                int startByteCounter = 0;
                int startByte = 0;
                // Up to 100 bytes other than 0x90 are discarded and logged before the search gives
                // up.
                while (startByteCounter < 100) {
                    startByte = port.readByte();
                    if (startByte == 0x90)
                        break;

                    startByteCounter++;
                    log.debug("мусор: " + String.format("0x%02x", startByte));
                }

                if (startByte != 0x90)
                    throw new IOException("Стартовый байт не найден");

                List<Byte> presponse = new LinkedList<Byte>();
                presponse.add((byte) 0x90);
                int val = port.readByte();
                // Reading stops at the first raw 0x0D. pack escapes every inner 0x0D, so only the
                // terminator can end this loop.
                while (val != 0x0d) {
                    presponse.add((byte) val);
                    val = port.readByte();
                }
                presponse.add((byte) 0x0d);

                log.debug("p<<" + ByteUtils2.listToHex(presponse));
                /*        * Формат ответа
                        * Стартовый байт        1 байт    значение	0x90
                        * Номер команды        1 байт
                        * Тело ответа
                        * Контрольная сумма    1 байт
                        * Завершающий байт    1 байт    значение    0x0D*/
                byte[] response = unpack(presponse);

                log.debug("r<<" + ByteUtils2.toHex(response));

                // For a valid reply, the byte sum of all but the last two bytes plus the checksum
                // byte is 0 modulo 256.
                if (checksum(response) != response[response.length - 2])
                    throw new IOException("CRC not correct");

                // The high bit of the reply's command byte is ignored, so a reply byte of 0x91
                // answers command 0x11.
                if ((response[1] & 0x7f) != cmd)
                    throw new IOException("Получен ответ от другой команды");

                // The start byte, command, checksum and terminator are dropped, so a 6-byte frame
                // yields a 2-byte body.
                byte[] result = new byte[response.length - 4];
                System.arraycopy(response, 2, result, 0, result.length);
                log.debug("<<" + ByteUtils2.toHex(result));
                return result;

            } catch (IOException ex) {
                log.error(ex, ex);
                th = ex;
            }
        }
        // th holds the last caught exception, which becomes the cause.
        throw new IOException(th);
    }

    private static byte[] pack(byte[] data) {
        List<Byte> packed = new LinkedList<Byte>();
        // Example: 0x10 0x05 0x0D 0x20 0x0D packs to 0x10 0x05 0x40 0xCD 0x20 0x0D; only the inner
        // 0x0D is escaped.
        for (int i = 0; i < data.length - 1; i++) {

            /*
            * Завершающий байт (0x0D) внутри сообщения заменяется парой 0x40 0xCD,
            * байт ESC (0x40) заменяется парой 0x40 0x00.
            * Последний байт сообщения не экранируется. */
            if ((data[i] & 0xff) == 0x0d) {
                packed.add((byte) 0x40);
                packed.add((byte) 0xcd);
            } else if ((data[i] & 0xff) == 0x40) {
                packed.add((byte) 0x40);
                packed.add((byte) 0x00);
            } else {
                packed.add(data[i]);
            }
        }
        packed.add(data[data.length - 1]);
        return ByteUtils2.toArray(packed);
    }

    private static byte[] unpack(List<Byte> data) {
        List<Byte> unpacked = new LinkedList<Byte>();

        for (int i = 0; i < data.size() - 1; i++) {
            if ((data.get(i) & 0xff) == 0x40) {
                if ((data.get(i + 1) & 0xff) == 0x00) {
                    unpacked.add((byte) 0x40);
                    i++;
                } else if ((data.get(i + 1) & 0xff) == 0xcd) {
                    unpacked.add((byte) 0x0d);
                    i++;
                } else {
                    unpacked.add(data.get(i));
                }
            } else {
                unpacked.add(data.get(i));
            }
        }

        unpacked.add(data.get(data.size() - 1));

        return ByteUtils2.toArray(unpacked);
    }

    private static byte checksum(byte[] request) {
        int crc = 0;
        for (int i = 0; i < request.length - 2; i++) {
            crc += request[i] & 0xff;
        }

        // The result makes the frame's byte sum plus the checksum a multiple of 256. For 0x10,
        // 0x11 the sum is 0x21 and the checksum is 0xDF; a sum of 0x100 gives 0x00.
        return (byte) (0x100 - crc);
    }


}
