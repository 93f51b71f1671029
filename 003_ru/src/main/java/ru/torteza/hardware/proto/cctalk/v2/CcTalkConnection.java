/*
 * Sends ccTalk request frames over a serial port and returns the data bytes of checked replies.
 * send and sendIfSupported pass through transceive, which builds a frame with buildFrame and
 * writes it. If the first byte read back matches the destination, transceive skips that echo of
 * its own bytes, then reads the reply's header, size, payload and checksum. computeChecksum both
 * seals outgoing frames and verifies incoming ones, so all bytes of a frame sum to zero modulo
 * 256. sendEchoTest writes its own frame directly, with no retry. In transceive each IOException
 * is caught and the request is retried up to retryCount times.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public final class CcTalkConnection {

  private SerialPort port;

  private Logger logger;

  /**
   * ccTalk network address of this device.
   */
  private int destAddress;

  /**
   * Number of write/read attempts transceive makes before failing with the last IOException as
   * cause.
   */
  private int retryCount = 3;

  /**
   * Response timeout in milliseconds.
   */
  private static final int RESPONSE_TIMEOUT_MS = 1000;

  /**
   * Rejects a null port; dest becomes the destination transceive uses when no explicit one is
   * given. The "coin" logger has additivity turned off, so its events reach only appenders
   * attached to it and not parent loggers.
   */
  public CcTalkConnection(SerialPort port, int dest) {
    if (port == null) {
      throw new IllegalArgumentException("Нуждаюсь в SerialPort");
    }
    this.port = port;
    this.destAddress = dest;
    this.logger = Logger.getLogger("coin");
    logger.setAdditivity(false);
  }

  /**
   * Sends a request with no data bytes to the default destination; a NAK or BUSY reply surfaces as
   * NakException or BusyException.
   */
  public final byte[] send(int header) throws IOException, NakException, BusyException {
    return send(header, null);
  }

  private int getRetryCount() {
    return retryCount;
  }

  private void setRetryCount(int attemptCount) {
    this.retryCount = attemptCount;
  }

  /**
   * Passes checkSupport false, so a missing reply after the echo is thrown as an IOException,
   * never returned as null.
   */
  public final byte[] send(int header, byte[] data) throws IOException, NakException, BusyException {
    return transceive(header, data, false, null);
  }

  /**
   * Always passes checkSupport as true and no data: if the device stays silent after the echo,
   * null is returned instead of an exception, letting callers treat the command as unsupported.
   */
  public final byte[] sendIfSupported(int header, boolean checkSupport) throws IOException, NakException, BusyException {
    return transceive(header, null, true, null);
  }

  /**
   * Writes a frame addressed to 0 with header 253 and a 3000 ms timeout, then requires the bytes
   * read back to equal the bytes written; whatever arrives after that echo is returned by tryRead.
   * It bypasses transceive, so there is no flush, retry or reply checksum check.
   */
  public final byte[] sendEchoTest(int header) throws IOException {
    byte[] sentBytes = buildFrame(1, 0, 253, null);
    port.setTimeout(3000);
    port.write(sentBytes);
    byte[] response = port.read(sentBytes.length);
    if (!Arrays.equals(sentBytes, response)) {
      throw new IOException("Wrong echo: " + ByteUtils.bytesToHexSpaced(response));
    }
    return port.tryRead();
  }

  /**
   * sDest overrides the destination for this call only; null uses the address given to the
   * constructor.
   */
  public final byte[] transceive(int header, byte[] data, boolean checkSupport, Integer sDest)
    throws IOException, NakException, BusyException {
    IOException lastError = null;
    int realDest = sDest != null ? sDest : this.destAddress;

    // The frame is built once and resent unchanged on each attempt.
    byte[] sentBytes = buildFrame(1, realDest, header, data);
    for (int i = 0; i < retryCount; i++) {
      try {
        // Clearing both buffers before each attempt drops bytes left by a failed try, which would
        // otherwise be read as the echo or the reply.
        port.flush(Flush.RxTx);
        logger.debug(">>" + ByteUtils.bytesToHexSpaced(sentBytes));
        port.setTimeout(RESPONSE_TIMEOUT_MS);
        port.write(sentBytes);
        int dstEx = port.readByte();
        logger.debug("<<" + ByteUtils.intToHexByte(dstEx));
        // A first byte equal to the destination is taken as the echo of the outgoing frame: the
        // remaining sentBytes.length - 1 echo bytes are consumed and the next byte is read as the
        // start of the reply.
        if (dstEx == realDest) {
          byte[] rest = port.read(sentBytes.length - 1);
          logger.debug("<<" + ByteUtils.bytesToHexSpaced(rest));
          try {
            dstEx = port.readByte();//must be 0x01
            logger.debug("<<" + ByteUtils.intToHexByte(dstEx));
          } catch (IOException e) {
            // A timeout here means the device never answered after the echo; with checkSupport
            // that becomes a null result, otherwise the exception goes to the retry loop.
            if (checkSupport) {
              return null;//команда не поддерживается
            } else {
              throw e;
            }
          }
        }

        // Replies must be addressed to 1, the source byte written into every outgoing frame;
        // anything else is logged with what remains buffered and fails this attempt.
        if (dstEx != 1) {
          logger.debug("<<" + ByteUtils.bytesToHexSpaced(port.tryRead()));
          throw new IOException("Ожидался байт '1'. Получен " + dstEx);
        }

        int packetSize = port.readByte();
        logger.debug("packet size=" + packetSize);

        // After the size byte the reply holds source, header, packetSize data bytes and checksum,
        // hence packetSize + 3 bytes; oth[1] is the reply header.
        byte[] oth = port.read(packetSize + 3);

        // Header 5 maps to NakException and 6 to BusyException; any other non-zero header fails
        // the attempt.
        if (oth[1] == 5) {
          throw new NakException("NAK");
        } else if (oth[1] == 6) {
          throw new BusyException("BUSY");
        } else if (oth[1] != 0) {
          throw new IOException("Header ответа отличен от нуля. Значение " + oth[1]);
        }
        // Rebuilds the whole frame (destination, size, then oth) so the checksum covers the same
        // bytes the device summed; packetSize 2 gives a 7-byte array with data at indexes 4 and 5.
        byte[] responce = new byte[packetSize + 5];
        responce[0] = (byte) dstEx;
        responce[1] = (byte) packetSize;
        System.arraycopy(oth, 0, responce, 2, oth.length);
        logger.debug("<<" + ByteUtils.bytesToHexSpaced(responce));
        byte crc = computeChecksum(responce);
        if (crc != responce[responce.length - 1]) {
          throw new IOException("CRC is not valid");
        }
        byte[] result = new byte[packetSize];
        System.arraycopy(responce, 4, result, 0, packetSize);
        logger.debug("<< data=" + ByteUtils.bytesToHexSpaced(result));
        return result;
      } catch (IOException e) {
        logger.debug("Сбой при обмене", e);
        lastError = e;
      }
    }
    // Reached only after every attempt threw an IOException; the last failure is attached as the
    // cause.
    throw new IOException("Обмен не завершен за 3 попытки", lastError);
  }

  /**
   * Frame layout: destination, data length in one byte, source, header, data, checksum; byte 2 is
   * written as 1, the address replies are checked against.
   */
  private byte[] buildFrame(int srcAddress, int destAddress, int header, byte[] data) {
    byte[] sentBytes = new byte[5 + (data == null ? 0 : data.length)];
    sentBytes[0] = (byte) destAddress;
    sentBytes[1] = (byte) (data == null ? 0 : data.length);
    sentBytes[2] = (byte) 1;
    sentBytes[3] = (byte) header;
    if (data != null && data.length > 0) {
      System.arraycopy(data, 0, sentBytes, 4, data.length);
    }
    // computeChecksum skips the last slot, which is still 0 at this point.
    sentBytes[sentBytes.length - 1] = computeChecksum(sentBytes);
    return sentBytes;
  }

  /**
   * Sums every byte except the last with byte wrap-around and returns its negation, so the whole
   * frame sums to 0 mod 256: for 02 00 01 FE the sum wraps to 1 and the checksum is 0xFF, since
   * 2+0+1+254+255 = 512.
   */
  private static byte computeChecksum(byte[] data) {
    byte result = 0;
    for (int i = 0; i < data.length - 1; i++) {
      result += data[i];
    }
    return (byte) (256 - result);
  }
}
