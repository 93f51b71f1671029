/*
 * Exchanges framed commands with a device over a serial port, one request and its answer at a
 * time. send builds a frame with formRequest, writes it, and turns the frame returned by read into
 * a Result, retrying on I/O errors. Every request advances the shared sync counter, read accepts
 * only frames carrying that value, and read may realign the counter to the device. Api.read calls
 * flushNoDataMarker after each file-read send to consume the marker frame that follows.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Обмен кадрами с устройством.
 * Длина кадра и синхрокод передаются в порядке LittleEndian,
 * последний байт кадра - контрольная сумма (xor всех остальных байтов).
 */
public class Connector {
    private final SerialPort port;

    /**
     * Write-and-read cycles per send; with zero or less, send does no I/O and returns null.
     */
    private int retriesAttempts = 3;
    private int timeout = 5000;
    /**
     * Starts at 0, so the first frame carries sync 1, because each request increments it before
     * the frame is built.
     */
    private int sync = 00;
    /**
     * Null until the first send succeeds.
     */
    private Status lastStatus;

    private final Logger log = Logger.getLogger("print");
    /**
     * Caps the frames read per answer, including frames dropped for a stale sync and intermediate
     * 0x04 frames.
     */
    private static final int READING_ATTEMPTS = 15;

    public Connector(SerialPort port) {
        this.port = port;
    }

    public Result send(int cmd) throws IOException {
        return send(cmd, null, null);
    }

    public Result send(int cmd, int timeout) throws IOException {
        return send(cmd, null, timeout);
    }

    public Result send(int cmd, byte[] data) throws IOException {
        return send(cmd, data, null);
    }

    /**
     * Sets no port timeout and reads no answer, but still advances sync.
     */
    synchronized void sendNoResponse(int cmd, byte[] data) throws IOException {
        incrementSync();
        byte[] req = formRequest(cmd, data);
        port.flush(Flush.RxTx);
        log.debug(">>" + ByteUtils.bytesToHexSpaced(req));
        port.write(req);
    }

    public synchronized Result send(int cmd, byte[] data, Integer timeout) throws IOException {
        // This timeout applies to the whole send, every retry included.
        port.setTimeout(timeout != null ? timeout : this.timeout);

        for (int i = 0; i < retriesAttempts; i++) {
            // Each attempt takes a fresh sync, so read drops a late answer to an earlier attempt
            // as stale.
            incrementSync();
            byte[] req = formRequest(cmd, data);
            try {
                port.flush(Flush.RxTx);
                log.debug(">>" + ByteUtils.bytesToHexSpaced(req));
                FrameFailLogger.getLogger().debug("----------------------------------------------------------------------");
                FrameFailLogger.getLogger().debug("Request: " + ByteUtils.bytesToHexSpaced(req));
                port.write(req);
                byte[] ans = read();

                // Answer layout: header byte, 2-byte length, 2-byte sync, then status at offset 5
                // and error at 7, both little-endian.
                int status = ByteUtils.readUint16LE(ans, 5);
                int error = ByteUtils.readUint16LE(ans, 7);

                // The catch below handles this like a port error, so the request is resent with a
                // new sync until attempts run out.
                if(error==0x7c) {
                    throw new IOException("Wrong request checksum");
                }
                byte[] ansData = null;
                // Payload sits between the 9-byte prefix and the checksum: a 10-byte answer has
                // none, and a 13-byte answer yields bytes 9..11.
                if (ans.length - 10 > 0) {
                    ansData = new byte[ans.length - 10];
                    System.arraycopy(ans, 9, ansData, 0, ansData.length);
                }
                lastStatus = new Status(status);
                Result res = new Result(status, error, ansData);
                log.debug("      " + res);
                return res;
            } catch (IOException ex) {
                log.error("I/O Error on " + i + " attempt", ex);
                if (i == retriesAttempts - 1) {
                    throw ex;
                }
            }
        }
        // Reached only when retriesAttempts is zero or negative.
        return null;
    }

    private synchronized byte[] read() throws IOException {
        int ansSync = 0;
        for (int ra = 0; ra < READING_ATTEMPTS; ra++) {
            byte[] hdr = port.read(3);
            int len = ByteUtils.readUint16LE(hdr, 1);
            // Bytes are signed, so header bytes 0x80..0xFF read as negative and are rejected.
            if (hdr[0] < 0 || hdr[0] > 0x04) {
                throw new IOException("Wrong answer header:" + ByteUtils.bytesToHexSpaced(hdr) + ", value must be in range 0..4");
            }
            // The length counts the whole frame, header and checksum included.
            if (len < 10 || len > 2000) {
                throw new IOException("Wrong answer header:" + ByteUtils.bytesToHexSpaced(hdr) + ", len=" + len);
            }
            byte[] oth = port.read(len - 3);
            byte[] ans = new byte[len];
            System.arraycopy(hdr, 0, ans, 0, hdr.length);
            System.arraycopy(oth, 0, ans, 3, oth.length);
            log.debug("    <<" + ByteUtils.bytesToHexSpaced(ans));
            FrameFailLogger.getLogger().debug("Response:       " + ByteUtils.bytesToHexSpaced(ans));
            byte crc = calcCrc(ans);
            if (crc != ans[len - 1]) {
                throw new IOException("Answer has wrong crc: " + ByteUtils.bytesToHexSpaced(ans));
            }

            // A frame with another sync is skipped, yet it still uses up one of the reading
            // attempts.
            ansSync=ByteUtils.readUint16LE(ans, 3);
            if(sync!=ansSync) {
                log.error("Reading attempt: "+ra+". Received previos command SYNC. Drop current, and waiting next message.");
            } else {
                // если команда выполняется долго, устройство присылает
                // промежуточный ответ с заголовком 0x04 - его нужно пропустить
                if(ans[0]!=0x04) {
                    return ans;
                } else {
                    log.info("Reading attempt: "+ra+". Device need more time to finish process. Wait next packet");
                }
            }
        }
        // синхрокод устройства ушел вперед - подстраиваемся под него
        if (sync != ansSync) {
            // Only the last frame's sync counts; the next request increments sync again before
            // sending.
            log.info("Correct sync value from=" + sync + ", to=" + (ansSync + 1));
            sync = ansSync + 1;
        }
        throw new IOException("No data received at expected timeout");
    }

    /**
     * когда отсылаешь второй раз, то у ККТ счетчик увеличивается и при чтении ответа нужно ожидать именно его.
     * В текущей реализации другого решения не видно
     */
    synchronized void flushNoDataMarker() throws IOException {
        // The marker carries the next sync, so sync must advance before read accepts it.
        incrementSync();
        byte[] ans = read();
        if(ans[0]!=0x03){
            throw new IOException("Received incorrect NODATA marker");
        }
    }

    public void setAttempts(int attempts) {
        this.retriesAttempts = attempts;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Status getLastStatus() {
        return lastStatus;
    }

    /**
     * Синхрокод ограничен двумя байтами
     */
    private void incrementSync() {
        // 65535 wraps to 0.
        sync = (sync + 1) % 65536;  // 2^16
    }

    private byte[] formRequest(int cmd, byte[] data) {
        // For example, a 5-byte payload gives an 11-byte frame whose length bytes are 0B 00.
        byte[] req = new byte[6 + (data != null ? data.length : 0)];
        req[0] = ByteUtils.toByte(cmd);
        req[1] = ByteUtils.toByte(req.length);
        req[2] = ByteUtils.toByte(req.length >> 8);
        req[3] = ByteUtils.toByte(sync);
        req[4] = ByteUtils.toByte(sync >> 8);
        if (data != null) {
            System.arraycopy(data, 0, req, 5, data.length);
        }
        req[req.length - 1] = calcCrc(req);
        return req;
    }

    private byte calcCrc(byte[] msg) {
        // XOR of every byte except the last, which is the checksum slot.
        byte res = msg[0];
        for (int i = 1; i < msg.length - 1; i++) {
            res = ByteUtils.toByte(res ^ msg[i]);
        }
        return res;
    }
}
