package ru.torteza.hardware.cvd.crt570;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Link layer of the CRT-570/530 dispensers. A command goes out as STX [ADDR] TEXT ETX BCC (BCC is
 * the XOR of every byte from STX to ETX; ADDR is the address as an ASCII digit and is left out
 * when the address is null). The device answers ACK or NAK; after ACK the host sends ENQ [ADDR]
 * and the device runs the command. A command with a reply header then answers with a frame of the
 * same form whose text starts with that header; the bytes after the header are returned.
 */
public class Crt570Transport {
  private static final Logger log = LoggerFactory.getLogger("ru.torteza.hardware.cvd.crt570.Transport");

  static final byte STX = 0x02;
  static final byte ETX = 0x03;
  static final byte ENQ = 0x05;
  static final byte ACK = 0x06;
  static final byte NAK = 0x15;

  private final SerialPort port;
  private final Integer    address;
  private       int        attempts = 3;
  private       int        retries  = 2;
  private       int        timeout  = 1000;

  public Crt570Transport(final SerialPort port, final Integer address) {
    this.port = port;
    this.address = address;
  }

  /**
   * How many times a whole exchange is tried when it fails with an I/O error.
   */
  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  /**
   * How many times a command is sent again when the device answers NAK.
   */
  public void setRetries(int retries) {
    this.retries = retries;
  }

  public void open() throws IOException {
    if (!port.isOpen()) {
      port.open();
    }
    port.setTimeout(timeout);
  }

  public void close() {
    if (port.isOpen()) {
      port.close();
    }
  }

  public byte[] sendCommand(final byte[] command, final byte[] replyHeader) throws IOException {
    return sendCommandWithData(command, null, replyHeader);
  }

  public synchronized byte[] sendCommandWithData(final byte[] command, final byte[] data, final byte[] replyHeader) throws IOException {
    final byte[] frame = buildFrame(address, ByteUtil.concat(command, data == null ? new byte[0] : data));
    IOException failure = new IOException("No attempts to send " + new String(command));
    for (int attempt = 0; attempt < Math.max(attempts, 1); attempt++) {
      try {
        return exchange(frame, replyHeader);
      } catch (IOException e) {
        log.warn("Exchange failed: {}", e.getMessage());
        failure = e;
      }
    }
    throw failure;
  }

  private byte[] exchange(final byte[] frame, final byte[] replyHeader) throws IOException {
    int answer = NAK;
    for (int i = 0; i <= retries && answer != ACK; i++) {
      port.flush(Flush.RxTx);
      log.debug(">> {}", ByteUtil.toHexString(frame));
      port.write(frame);
      answer = port.readByte();
      if (answer != ACK && answer != NAK) {
        throw new IOException("Unknown answer: " + ByteUtil.toHexByte(answer));
      }
    }
    if (answer != ACK) {
      // A plain command hands the NAK to its caller; a query has nothing to read.
      if (replyHeader == null) return new byte[] { NAK };
      throw new IOException("Command is not accepted (NAK)");
    }
    port.write(address == null ? new byte[] { ENQ } : new byte[] { ENQ, addressByte(address) });
    if (replyHeader == null) {
      return new byte[] { ACK };
    }
    return parseReply(address, readFrame(), replyHeader);
  }

  private byte[] readFrame() throws IOException {
    int skipped = 0;
    while (port.readByte() != STX) {
      if (++skipped > 64) throw new IOException("No frame start");
    }
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    frame.write(STX);
    int b;
    do {
      b = port.readByte();
      frame.write(b);
      if (frame.size() > 256) throw new IOException("Frame is too long");
    } while (b != ETX);
    frame.write(port.readByte());
    log.debug("<< {}", ByteUtil.toHexString(frame.toByteArray()));
    return frame.toByteArray();
  }

  static byte[] buildFrame(final Integer address, final byte[] text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(STX);
    if (address != null) out.write(addressByte(address));
    out.write(text, 0, text.length);
    out.write(ETX);
    out.write(bcc(out.toByteArray(), out.size()));
    return out.toByteArray();
  }

  /**
   * Checks the frame (start, end, BCC, address, header) and returns its text after the header.
   */
  static byte[] parseReply(final Integer address, final byte[] frame, final byte[] header) throws IOException {
    int start = address == null ? 1 : 2;
    if (frame.length < start + header.length + 2 || frame[0] != STX || frame[frame.length - 2] != ETX) {
      throw new IOException("Bad frame: " + ByteUtil.toHexString(frame));
    }
    if (bcc(frame, frame.length - 1) != frame[frame.length - 1]) {
      throw new IOException("BCC is wrong: " + ByteUtil.toHexString(frame));
    }
    if (address != null && frame[1] != addressByte(address)) {
      throw new IOException("Answer from another address: " + ByteUtil.toHexString(frame));
    }
    if (!Arrays.equals(Arrays.copyOfRange(frame, start, start + header.length), header)) {
      throw new IOException("Unexpected answer: " + ByteUtil.toHexString(frame));
    }
    return Arrays.copyOfRange(frame, start + header.length, frame.length - 2);
  }

  private static byte bcc(final byte[] data, final int length) {
    byte res = 0;
    for (int i = 0; i < length; i++) {
      res ^= data[i];
    }
    return res;
  }

  private static byte addressByte(final int address) {
    return (byte) ('0' + address);
  }
}
