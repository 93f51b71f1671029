/*
 * Coin-acceptor commands on top of CcTalkDevice: each method sends one ccTalk header through the
 * inherited connection and decodes the reply's data bytes, mostly as unsigned values with & 0xff.
 * Methods that use sendIfSupported, or transceive with support checking, return null when the
 * device stays silent after the echo. This lets callers tell an unsupported command from a value.
 * The constructor is private, so instances can be created only by this class's own code.
 */
package ru.torteza.hardware.proto.cctalk.v2.coin;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CcTalkDevice;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class CoinAcceptor extends CcTalkDevice {

  private CoinAcceptor(SerialPort port, Logger log, int dest) {
    super(port, log, dest);
  }

  /**
   * Sends header 248 and returns the first reply byte as 0 to 255.
   */
  private int reset() throws IOException, NakException, BusyException {
    final byte[] data = connection.send(248);
    return data[0] & 0xff;
  }

  /**
   * Needs two reply bytes, each read unsigned into BuildInfo.
   */
  private BuildInfo getBuildInfo() throws IOException, NakException, BusyException {
    final byte[] data = connection.send(249);
    return new BuildInfo(data[0] & 0xff, data[1] & 0xff);
  }

  private int getOptionFlags() throws IOException, NakException, BusyException {
    final byte[] data = connection.send(243);
    return data[0] & 0xff;
  }

  private void requestBlock(int bitmask) throws IOException, NakException, BusyException {
    connection.send(240, encodeByte(bitmask));
  }

  private void setOverrideMask(int bitmask) throws IOException, NakException, BusyException {
    connection.send(238, encodeByte(bitmask));
  }

  /**
   * Returns the raw reply, or null when the device does not answer.
   */
  private byte[] getEventBuffer() throws IOException, NakException, BusyException {
    return connection.sendIfSupported(237, true);
  }

  private int getCoinSorter() throws IOException, NakException, BusyException {
    final byte[] data = connection.send(236);
    return data[0] & 0xff;
  }

  private void setDefaultSorterPath(int mask) throws IOException, NakException, BusyException {
    // The 16-bit mask goes out low byte first: 0x0201 is sent as 01 02.
    connection.send(231, new byte[]{(byte) mask, (byte) (mask >> 8)});
  }

  /**
   * Two reply bytes are read by ByteUtils.readUint16LE from offset 0.
   */
  private int getInputLines() throws IOException, NakException, BusyException {
    final byte[] data = connection.send(230);
    return ByteUtils.readUint16LE(data, 0);
  }

  private void latchOutputLines(int bitmask) throws IOException, NakException, BusyException {
    final byte[] data = connection.send(233, encodeByte(bitmask));
    logger.debug("latchOutputLines: " + ByteUtils.bytesToHexSpaced(data));
  }

  private SelfCheckState getSelfCheckState() throws IOException, NakException, BusyException {
    final byte[] data = connection.send(232);
    // The second byte is optional; a one-byte reply gives a null extraInfo.
    return new SelfCheckState(data[0] & 0xff, data.length > 1 ? data[1] & 0xff : null);
  }

  /**
   * Needs at least 11 reply bytes: the count at index 0, then five pairs, pair i at indexes 2i+1
   * and 2i+2, so i = 4 reads indexes 9 and 10.
   */
  private BufferedCredit getBufferedCredit() throws IOException, NakException, BusyException {
    final byte[] data = connection.send(229);
    final BufferedCredit bc = new BufferedCredit();
    bc.setCount(data[0] & 0xff);

    final CreditEvent[] events = new CreditEvent[5];
    for (int i = 0; i < 5; i++) {
      CreditEvent ev = new CreditEvent(data[(i << 1) + 1] & 0xff, data[(i << 1) + 2] & 0xff);
      events[i] = ev;
    }
    bc.setEvents(events);
    return bc;
  }

  private void setInhibitOverride(int mask) throws IOException, NakException, BusyException {
    connection.send(228, encodeByte(mask));
  }

  private int getBaseStatus() throws IOException, NakException, BusyException {
    byte[] data = connection.send(227);
    // Returned without & 0xff, so reply bytes from 0x80 up become negative.
    return data[0];
  }

  /**
   * Three reply bytes, little-endian: 10 27 00 gives 16 + (39 << 8) = 10000; null means no reply
   * after the echo.
   */
  private Integer getAcceptanceCounter() throws IOException, NakException, BusyException {
    final byte[] data;
    if ((data = connection.sendIfSupported(226, true)) != null) {
      return (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16);
    }
    return null;
  }

  /**
   * Same three-byte little-endian decoding and null-on-silence as getAcceptanceCounter.
   */
  private Integer getRejectCounter() throws IOException, NakException, BusyException {
    final byte[] data;
    if ((data = connection.sendIfSupported(225, true)) != null) {
      return (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16);
    }
    return null;
  }

  /**
   * Same decoding as getAcceptanceCounter, for header 194.
   */
  private Integer getInsertionCounter() throws IOException, NakException, BusyException {
    final byte[] data;
    if ((data = connection.sendIfSupported(194, true)) != null) {
      return (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16);
    }
    return null;
  }

  /**
   * Same decoding as getAcceptanceCounter, for header 193.
   */
  private Integer getCancelledCounter() throws IOException, NakException, BusyException {
    final byte[] data;
    if ((data = connection.sendIfSupported(193, true)) != null) {
      return (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16);
    }
    return null;
  }

  private void setSorterMask(int mask) throws IOException, NakException, BusyException {
    connection.send(222, encodeByte(mask));
  }

  private int getSorterPosition() throws IOException, NakException, BusyException {
    final byte[] data = this.connection.send(221);
    return data[0] & 0xff;
  }

  private void setAcceptLimit(int limit) throws IOException, NakException, BusyException {
    final byte[] res = connection.send(135, encodeByte(limit));
    logger.debug("setAcceptLimit: " + ByteUtils.bytesToHexSpaced(res));
  }

  /**
   * Return coin id of given position
   */
  private int getCoinId(int position) throws IOException, NakException, BusyException {
    final byte[] res = connection.send(209, encodeByte(position));
    return res[0] & 0xff;
  }

  private void setSorterPath(int position, int path) throws IOException, NakException, BusyException {
    // The position byte goes first, then the path.
    connection.send(210, encodePair(position, path));
  }

  private int getSorterFlags() throws IOException, NakException, BusyException {
    final byte[] res = connection.send(188);
    return res[0] & 0xff;
  }

  private void setDefaultPath(int path) throws IOException, NakException, BusyException {
    connection.send(189, encodeByte(path));
  }

  /**
   * Uses transceive with support checking at the default destination, so an unanswered request
   * gives null.
   */
  private Integer getCoinCredit(int coinId) throws IOException, NakException, BusyException {
    final byte[] res = connection.transceive(180, encodeByte(coinId), true, null);
    if (res != null) {
      return res[0] & 0xff;
    }
    return null;
  }

  /**
   * Sends the coin id, then the settings, and returns the first reply byte unsigned.
   */
  private int setCoinSettings(int coinId, int settings) throws IOException, NakException, BusyException {
    final byte[] res = connection.send(181, encodePair(coinId, settings));
    return res[0] & 0xff;
  }

  /**
   * The reply is decoded with the default charset; a name of six dots maps to null, and any
   * exception while decoding also yields null.
   */
  private String getCoinName(int position) throws IOException, NakException, BusyException {
    final byte[] data = connection.send(184, encodeByte(position));
    try {
      final String res = new String(data);
      if (!"......".equals(res)) {
        return res;
      }
    } catch (Exception e) {
      //ignored
    }
    return null;
  }

  /**
   * A single unsigned byte, or null when the device does not answer.
   */
  private Integer getServiceCounter() throws IOException, NakException, BusyException {
    final byte[] res;
    if ((res = connection.sendIfSupported(173, true)) != null) {
      return res[0] & 0xff;
    }
    return null;
  }
}
