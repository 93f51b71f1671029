/*
 * Frames, sends and checks commands for a serial device. A request is start byte 0xfd, a zero
 * byte, a rolling sequence number, the command, the data, a two-byte CRC and end byte 0xfe. The
 * CRC is signed before the inner bytes are escaped, and a reply is unescaped before its CRC,
 * sequence echo and command echo are checked. sendCommand makes up to three attempts, reopening
 * the port after each failure, and returns only the payload.
 */
package ru.torteza.hardware.device.proximity.microem;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class MicroemConnection {
    private static final int ATTEMPT_COUNT = 3;

    private SerialPort port;
    private Logger log;
    /**
     * Sequence number of the last built request, 0 to 253; the reply must echo it.
     */
    private int seq;


    public MicroemConnection(SerialPort port) {
        if (port == null) {
            throw new NullPointerException("SerialPort");
        }

        this.port = port;
        // Turning additivity off keeps these lines out of the parent loggers' appenders.
        this.log = Logger.getLogger("proximity");
        this.log.setAdditivity(false);
    }


    public byte[] sendCommand(int command, byte[] data) throws IOException {
        return sendCommand(command, data, 1000);
    }

    public byte[] sendCommand(int command, byte[] data, int timeoutMs) throws IOException {
        // The frame is built once, so every retry resends the same bytes with the same sequence
        // number.
        byte[] output = buildRequest(command, data);

        Exception exc = null;
        try {
            for (int i = 0; i < ATTEMPT_COUNT; i++) {
                try {
                    log.debug(">> " + ByteUtils.toString(output));
                    port.flush(Flush.RxTx);
                    port.setTimeout(timeoutMs);
                    port.write(output);

                    // Up to 100 bytes are read while looking for the start byte; other bytes are
                    // logged and skipped.
                    int bt; for (int b = 0; b < 100; b++) {
                        if ((bt = port.readByte()) == 0xfd) {
                            List<Byte> resp = new LinkedList<Byte>();
                            resp.add((byte) 0xfd);
                            // Because inner 0xfe bytes are escaped, the first raw 0xfe ends the
                            // frame.
                            while ((bt = port.readByte()) != 0xfe) {
                                resp.add((byte) bt);
                            }
                            resp.add((byte) 0xfe);

                            byte[] response = unpack(resp);

                            if (!checkCrc16(response)) {
                                throw new IOException("Crc is not correct: " + ByteUtils.toString(data));
                            }

                            if ((byte) seq != response[2]) {
                                throw new IOException("Slave sequence is wrong: " + ByteUtils.toString(data));
                            }

                            if ((byte) command != response[3]) {
                                throw new IOException("Slave command is wrong: " + ByteUtils.toString(data));
                            }

                            log.debug("<< " + ByteUtils.toString(response));

                            // Drops the first four and last three bytes, so a 9-byte reply yields
                            // the 2-byte payload starting at index 4.
                            byte[] slave = new byte[response.length - 7];
                            System.arraycopy(response, 4, slave, 0, slave.length);
                            log.debug("<< " + ByteUtils.toString(slave));

                            return slave;
                        } else {
                            log.debug("?? " + String.format("%02x", bt));
                        }
                    }

                    throw new IOException("Стартовый байт не найден");
                } catch (IOException ex) {
                    log.error(ex, ex);
                    // After a failure the thread pauses and the port is reopened before the next
                    // attempt; the last IOException becomes the cause if all three attempts fail.
                    Thread.sleep(100);
                    port.close();
                    port.open();
                    exc = ex;
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }

        throw new IOException("Can't sent packet in " + ATTEMPT_COUNT + " attempt", exc);
    }

    private byte[] buildRequest(int command, byte[] data) {
        // Advances before each frame, giving 1, 2, … 253, 0, 1, so it never reaches 254 or 255.
        seq = (seq + 1) % 254;

        // Seven framing bytes plus the data; beep's one data byte gives fd 00 seq 05 03 crcLo
        // crcHi fe.
        byte[] output = new byte[7 + ((data == null) ? 0 : data.length)];
        output[0] = (byte) 0xfd;
        output[1] = 0;
        output[2] = (byte) seq;
        output[3] = (byte) command;
        if (data != null) {
            System.arraycopy(data, 0, output, 4, data.length);
        }

        output[output.length - 1] = (byte) 0xfe;

        // The CRC is computed over unescaped bytes, and pack then escapes any CRC byte that equals
        // a marker.
        signCrc16(output);
        return pack(output);
    }

    private byte[] unpack(List<Byte> data) {
        List<Byte> resp = new LinkedList<Byte>();
        resp.add(data.get(0));

        // Leaves out the first and last bytes, the markers. The pairs ff 00, ff 01 and ff 02
        // become ff, fe and fd, and an ff followed by any other byte is kept as is.
        for (int i = 1; i < data.size() - 1; i++) {
            if ((data.get(i) & 0xFF) == 0xff) {
                if ((data.get(i + 1) & 0xFF) == 0x00) {
                    resp.add((byte) 0xff);
                    i++;
                } else if ((data.get(i + 1) & 0xFF) == 0x01) {
                    resp.add((byte) 0xfe);
                    i++;
                } else if ((data.get(i + 1) & 0xFF) == 0x02) {
                    resp.add((byte) 0xfd);
                    i++;
                } else {
                    resp.add(data.get(i));
                }
            } else {
                resp.add(data.get(i));
            }
        }

        resp.add(data.get(data.size() - 1));

        return ByteUtils.convert(resp);
    }

    private byte[] pack(byte[] data) {
        boolean needPack = false;
        for (int i = 1; i < data.length - 1; i++) {
            if (((data[i] & 0xFF) == 0xff) || ((data[i] & 0xFF) == 0xfd) || ((data[i] & 0xFF) == 0xfe)) {
                needPack = true;
                break;
            }
        }

        if (!needPack) {
            return data;
        }

        List<Byte> resp = new LinkedList<Byte>();
        resp.add(data[0]);
        for (int i = 1; i < data.length - 1; i++) {
            if ((data[i] & 0xFF) == 0xfd) {
                resp.add((byte) 0xff);
                resp.add((byte) 0x02);
            } else if ((data[i] & 0xFF) == 0xfe) {
                resp.add((byte) 0xff);
                resp.add((byte) 0x01);
            } else if ((data[i] & 0xFF) == 0xff) {
                resp.add((byte) 0xff);
                resp.add((byte) 0x00);
            } else {
                resp.add(data[i]);
            }
        }

        resp.add(data[data.length - 1]);

        return ByteUtils.convert(resp);
    }

    private boolean checkCrc16(byte[] data) {
        // Fewer than six bytes cannot hold both markers and a CRC, so they fail the check.
        if (data.length < 6) {
            return false;
        }

        int crc = makeCrc16(data);
        byte lo = (byte) (crc & 0xFF);
        byte hi = (byte) ((crc >> 8) & 0xFF);

        // The CRC is stored low byte first, at the third- and second-to-last positions.
        return (data[data.length - 3] == lo) && (data[data.length - 2] == hi);
    }

    private void signCrc16(byte[] data) {
        if (data.length < 2) {
            return;
        }

        int crc = makeCrc16(data);

        data[data.length - 3] = (byte) (crc & 0xFF);
        data[data.length - 2] = (byte) ((crc >> 8) & 0xFF);
    }

    private int makeCrc16(byte[] data) {
        int crc = 0xffff;

        if (data.length < 2) {
            return crc;
        }

        // Covers bytes from index 1 up to just before the CRC, leaving out the start byte, the CRC
        // and the end byte. It uses the reflected polynomial 0x8408, start value 0xFFFF and a
        // final inversion, and only the low 16 bits are stored.
        for (int i = 1; i < data.length - 3; i++) {
            crc ^= 0xFF & data[i];

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) > 0) {
                    crc = crc >> 1;
                    crc ^= 0x8408;
                } else {
                    crc = crc >> 1;
                }
            }
        }

        return ~crc;
    }

}
