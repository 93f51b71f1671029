/*
 * Frames request/response exchanges with a serial device. Each exchange wraps a command and
 * optional payload in a frame carrying its length, a 16-bit sequence number and an XOR checksum,
 * writes it, and reads frames until one echoes that sequence number. transact is the main path: it
 * sets the timeout, then on each attempt advances the sequence, flushes, writes and splits the
 * answer into status, error and data. sendFrame writes without reading a reply, and expectNoData
 * reads a follow-up frame under the next sequence number. The sequence counter and last status are
 * shared between calls, which is why these paths are synchronized.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class FrameTransport {

  private final Logger log = Logger.getLogger("print");
  /**
   * Upper bound on frames read per answer, counting frames dropped for a stale sequence and "still
   * busy" frames of type 4.
   */
  private static final int MAX_READ_ATTEMPTS = 15;
  private final SerialPort port;
  private int retryCount = 3;
  private int timeoutMs = 5000;
  /**
   * Sequence number of the frame in flight, kept within 0..65535; answers must echo it in bytes
   * 3-4.
   */
  private int syncCounter = 0;
  private PrinterStatusFlags lastStatus;

  public FrameTransport(SerialPort port) {
    this.port = port;
  }

  public LeoResult transact(int command) throws IOException {
    return transact(command, null, null);
  }

  private LeoResult transactWithTimeout(int command, int timeoutMillis) throws IOException {
    return transact(command, null, timeoutMillis);
  }

  public LeoResult transact(int command, byte[] frameData) throws IOException {
    return transact(command, frameData, null);
  }

  synchronized void sendFrame(int command, byte[] frameData) throws IOException {
    nextSequence();

    byte[] req = buildFrame(command, frameData);
    port.flush(Flush.RxTx);
    log.debug(">>"+ByteUtils.bytesToHexSpaced(req));
    port.write(req);
  }

  /**
   * A null timeout falls back to timeoutMs. Every attempt gets a fresh sequence number and a
   * rebuilt frame, so a late reply to an earlier attempt is dropped by readAnswer instead of being
   * taken as this one.
   */
  public synchronized LeoResult transact(int command, byte[] frameData, Integer timeoutMillis) throws IOException {
    port.setTimeout(timeoutMillis != null ? timeoutMillis : timeoutMs);

    for (int attempt = 0; attempt < retryCount; attempt++) {
      nextSequence();

      byte[] req = buildFrame(command, frameData);
      try {
        // Clears both buffers so leftover bytes from an earlier exchange cannot be read as this
        // answer's header.
        port.flush(Flush.RxTx);
        log.debug(">>"+ByteUtils.bytesToHexSpaced(req));
        LeokasLogging.getLogger().debug("----------------------------------------------------------------------");
        LeokasLogging.getLogger().debug("Request: " + ByteUtils.bytesToHexSpaced(req));
        port.write(req);

        byte[] ans = readAnswer();
        // Answer layout is type(0), length(1-2), sequence(3-4), status(5-6), error(7-8), data,
        // checksum(last), so data length is len - 10; for example len 12 gives the two data bytes
        // at offsets 9 and 10.
        int status = ByteUtils.readUint16LE(ans, 5);
        int error = ByteUtils.readUint16LE(ans, 7);

        if (error == 0x7c /*E124*/) {
          throw new IOException("Wrong request checksum");
        }

        byte[] data = null;
        if (ans.length - 10 > 0) {
          data = new byte[ans.length - 10];
          System.arraycopy(ans, 9, data, 0, data.length);
        }

        // lastStatus changes only when an answer is parsed; a failed attempt leaves the previous
        // value.
        lastStatus = new PrinterStatusFlags(status);
        LeoResult res = new LeoResult(status, error, data);
        log.debug("      " + res);
        return res;
      } catch (IOException ex) {
        log.error("I/O Error on " + attempt + " attempt", ex);
        // Earlier failures are only logged and retried; the exception of the final attempt goes to
        // the caller.
        if (attempt == (retryCount - 1)) {
          throw ex;
        }
      }
    }
    // Reached only when retryCount is zero or less, because otherwise the loop returns or throws.
    return null;
  }

  /**
   * Header, length or checksum errors throw at once, but a frame with another sequence number or
   * of type 4 is skipped and the next one read.
   */
  private synchronized byte[] readAnswer() throws IOException {
    int ansSync = 0;
    for (int i = 0; i < MAX_READ_ATTEMPTS; i++) {
      byte[] hdr = port.read(3);
      int len = ByteUtils.readUint16LE(hdr, 1);

      if(hdr[0]<0||hdr[0]>4){
        throw new IOException("Wrong answer header:"+ByteUtils.bytesToHexSpaced(hdr)+ ", value must be in range 0..4");
      }

      // The length counts the whole frame, so 10 is the smallest answer with no data.
      if (len < 10 || len > 2000) {
        throw new IOException("Wrong answer header:"+ByteUtils.bytesToHexSpaced(hdr)+ ", len=" + len);
      }

      byte[] oth = port.read(len - 3);

      byte[] ans = new byte[len];
      System.arraycopy(hdr, 0, ans, 0, hdr.length);
      System.arraycopy(oth, 0, ans, 3, oth.length);

      log.debug("    <<"+ByteUtils.bytesToHexSpaced(ans));
      LeokasLogging.getLogger().debug("Response:       " + ByteUtils.bytesToHexSpaced(ans));

      byte crc = checksum(ans);
      if (crc != ans[len - 1]) {
        throw new IOException("Answer has wrong crc: " + ByteUtils.bytesToHexSpaced(ans));
      }

      ansSync = ByteUtils.readUint16LE(ans, 3);
      if(syncCounter != ansSync){
        log.error("Reading attempt: "+i+". Received previos command SYNC. Drop current, and waiting next message.");
        continue;
      }
      
      if (ans[0] != 4) {
        return ans;
      } else {
        log.info("Reading attempt: "+i+". Device need more time to finish process. Wait next packet");
      }
    }
    // resynchronize with the sequence number last seen from the device
    if(syncCounter != ansSync){
      // The next nextSequence call increments again before the following frame is built.
      log.info("Correct sync value from="+syncCounter+", to="+(ansSync+1));
      syncCounter = ansSync + 1;
    }
    throw new IOException("No data received at expected timeout");
  }

  /**
   * Advances the sequence without sending, because the extra frame the device sends after some
   * answers carries the next number.
   */
  final synchronized void expectNoData() throws IOException {
    nextSequence();
    byte[] ans = readAnswer();
    if (ans[0] != 3 /*NODATA*/) {
      throw new IOException("Received incorrect NODATA marker");
    }
  }

  private void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  private void setTimeout(int timeoutMs) {
    this.timeoutMs = timeoutMs;
  }

  public PrinterStatusFlags getLastStatus() {
    return lastStatus;
  }

  private void nextSequence() {
    syncCounter = (1 + syncCounter) % 65536;
  }

  /**
   * For a command with no payload the frame is 6 bytes: cmd, 06, 00, sequence low, sequence high,
   * checksum.
   */
  private byte[] buildFrame(int cmd, byte[] data) {
    byte[] req = new byte[6 + (data != null ? data.length : 0)];
    req[0] = (byte) cmd;
    req[1] = (byte) req.length;
    req[2] = (byte) (req.length >> 8);
    req[3] = (byte) syncCounter;
    req[4] = (byte) (syncCounter >> 8);

    if (data != null) {
      System.arraycopy(data, 0, req, 5, data.length);
    }

    req[req.length - 1] = checksum(req);
    return req;
  }

  /**
   * XOR of every byte except the last, which holds the result; with cmd 0x12, length 6 and
   * sequence 1 it gives 0x12^0x06^0x01 = 0x15.
   */
  private static byte checksum(byte[] msg) {
    byte res = msg[0];
    for (int i = 1; i < msg.length - 1; i++) {
      res ^= msg[i];
    }
    return res;
  }

}
