/*
 * Frames ccTalk request packets, sends them over a serial port and parses the replies, retrying
 * exchanges that fail. getRequest builds each packet with source address 1 and a checksum byte
 * from getCrc. sendMessage writes the packet, skips the echo the bus returns, and checks the
 * reply's address, header and checksum before returning only its data bytes. The port, default
 * destination and attempt count are shared by every call on one instance, and nothing here
 * synchronizes those calls.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Connection {
    private static final int DEFAULT_TIMEOUT = 1000;
    private SerialPort port;
    private Logger log;
    /**
     * Number of full exchange attempts sendMessage makes before giving up.
     */
    private int attemptCount = 3;
    /**
     * Destination address used when a call passes no destId.
     */
    private int dest;

    /**
     * Logs go to the "coin" logger with additivity off, so messages are not also passed to parent
     * loggers.
     */
    public Connection(SerialPort port, int dest) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        } else {
            this.port = port;
            this.dest = dest;
            this.log = Logger.getLogger("coin");
            this.log.setAdditivity(false);
        }
    }

    public int getAttemptCount() {
        return this.attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public byte[] sendMessage(int header) throws IOException, NakException, BusyException {
        return this.sendMessage(header, (byte[])null);
    }

    public byte[] sendMessage(int header, byte[] data) throws IOException, NakException, BusyException {
        return this.sendMessage(header, data, false, (Integer)null, (Integer)null);
    }

    public byte[] sendMessage(int header, boolean checkSupport) throws IOException, NakException, BusyException {
        return this.sendMessage(header, (byte[])null, checkSupport, (Integer)null, (Integer)null);
    }

    /**
     * Sends a header-only packet to address 0 with a 3000 timeout and no retry. After checking the
     * echo, it returns whatever tryRead gives back, with no reply parsing.
     */
    public byte[] sendSimpleMessage(int header) throws IOException {
        byte[] request = this.getRequest(1, 0, header, (byte[])null);
        this.port.setTimeout(3000);
        this.port.write(request);
        byte[] echo = this.port.read(request.length);
        if (!Arrays.equals(request, echo)) {
            throw new IOException("Wrong echo: " + ByteUtils.bytesToHexSpaced(echo));
        } else {
            return this.port.tryRead();
        }
    }

    /**
     * destId overrides the instance destination for this call only. When checkSupport is true and
     * nothing follows the echo, null is returned instead of an exception.
     */
    public byte[] sendMessage(int header, byte[] data, boolean checkSupport, Integer destId, Integer timeout) throws IOException, NakException, BusyException {
        IOException last = null;
        int realDest = destId != null ? destId : this.dest;
        byte[] request = this.getRequest(1, realDest, header, data);

        for(int i = 0; i < this.attemptCount; ++i) {
            try {
                // Clears leftover bytes so a stale reply from an earlier attempt is not read as
                // this one.
                this.port.flush(Flush.RxTx);
                this.log.debug(">>" + ByteUtils.bytesToHexSpaced(request));
                this.port.setTimeout(1000);
                this.port.write(request);
                // This first byte is either the start of the echo (our destination address) or the
                // reply's own destination byte.
                int res = this.port.readByte();
                this.log.debug("<<" + ByteUtils.intToHexByte(res));
                // The bus echoes the request back; skip it before reading the reply
                if (res == realDest) {
                    // The rest of the echo is read and discarded; the destination byte was already
                    // consumed.
                    this.log.debug("<<" + ByteUtils.bytesToHexSpaced(this.port.read(request.length - 1)));

                    try {
                        res = this.port.readByte();
                        this.log.debug("<<" + ByteUtils.intToHexByte(res));
                    } catch (IOException ex) {
                        if (checkSupport) {
                            return null;
                        }

                        throw ex;
                    }
                }

                // Replies must be addressed to the host address 1 that getRequest puts in the
                // source field. Any remaining bytes are drained into the log.
                if (res != 1) {
                    this.log.debug("<<" + ByteUtils.bytesToHexSpaced(this.port.tryRead()));
                    throw new IOException("Ожидался байт '1'. Получен " + res);
                }

                int packetSize = this.port.readByte();
                this.log.debug("packet size=" + packetSize);
                // Reads the source, header, data and checksum that follow the length byte, so
                // oth[1] is the reply header.
                byte[] oth = this.port.read(3 + packetSize);
                if (oth[1] == 5) {
                    throw new NakException("NAK");
                }

                if (oth[1] == 6) {
                    throw new BusyException("BUSY");
                }

                if (oth[1] != 0) {
                    throw new IOException("Header ответа отличен от нуля. Значение " + oth[1]);
                }

                // Reassembles the whole frame so getCrc can be run over the same layout the device
                // checksummed.
                byte[] responce = new byte[5 + packetSize];
                responce[0] = (byte)res;
                responce[1] = (byte)packetSize;
                System.arraycopy(oth, 0, responce, 2, oth.length);
                this.log.debug("<<" + ByteUtils.bytesToHexSpaced(responce));
                byte crc = this.getCrc(responce);
                if (crc != responce[responce.length - 1]) {
                    throw new IOException("CRC is not valid");
                }

                // Data starts after the destination, length, source and header bytes.
                byte[] result = new byte[packetSize];
                System.arraycopy(responce, 4, result, 0, packetSize);
                this.log.debug("<< data=" + ByteUtils.bytesToHexSpaced(result));
                return result;
            } catch (IOException ex) {
                this.log.debug("Сбой при обмене", ex);
                last = ex;
            }
        }

        // If attemptCount is zero or less, no attempt runs and the cause is null.
        throw new IOException("Обмен не завершен за 3 попытки", last);
    }

    /**
     * Layout is destination, data length, source, header, data, then checksum. For example,
     * destination 2 with header 242 and no data gives 02 00 01 F2 0B, because 2+0+1+242=245 and
     * 256-245=11.
     */
    private byte[] getRequest(int srcAddress, int destAddress, int header, byte[] data) {
        byte[] request = new byte[5 + (data == null ? 0 : data.length)];
        request[0] = (byte)destAddress;
        request[1] = (byte)(data == null ? 0 : data.length);
        request[2] = (byte)srcAddress;
        request[3] = (byte)header;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, request, 4, data.length);
        }

        request[request.length - 1] = this.getCrc(request);
        return request;
    }

    // Simple checksum: all bytes of the packet, including the checksum, sum to zero modulo 256
    private byte getCrc(byte[] data) {
        byte crc = 0;

        for(int i = 0; i < data.length - 1; ++i) {
            crc = (byte)(crc + data[i]);
        }

        // The loop skips the last byte, so the checksum slot is ignored whether it holds zero or a
        // received value. Example: a running sum of 0x1F0 leaves byte 0xF0 (-16), and
        // 256-(-16)=272 casts to 0x10. Then 0xF0+0x10 wraps to 0.
        return (byte)(256 - crc);
    }
}
