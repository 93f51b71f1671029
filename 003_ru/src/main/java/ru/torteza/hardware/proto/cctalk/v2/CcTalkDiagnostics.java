/*
 * Issues diagnostic ccTalk requests through a connection shared with the owning device.
 * getSerialNumber and getSoftwareRevision decode their replies, and getStorageInfo packs five
 * reply bytes into a DataStorageInfo. The read* methods send their requests with support checking,
 * so silence after the echo gives null instead of an error. They log the reply in hex when one
 * arrives and return 0 in every case.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;

public final class CcTalkDiagnostics {

  private CcTalkConnection connection;

  private Logger logger;

  /**
   * A null connection or logger fails with NullPointerException.
   */
  public CcTalkDiagnostics(CcTalkConnection conn, Logger log) {
    if (conn == null) {
      throw new NullPointerException("ccTalkConnection");
    } else if (log == null) {
      throw new NullPointerException("Logger");
    }
    this.connection = conn;
    this.logger = log;
  }

  /**
   * Needs at least three reply bytes. Since + binds tighter than <<, the result is (d0 + ((d1 +
   * d2) << 8)) << 8; for bytes 01 02 03 that is (1 + 1280) << 8 = 327936.
   */
  public final int getSerialNumber() throws IOException, NakException, BusyException {
    byte[] data = this.connection.send(242);
    return ((data[0] & 0xff) + ((data[1] & 0xff) + (data[2] & 0xff) << 8)) << 8;
  }

  public final String getSoftwareRevision() throws IOException, NakException, BusyException {
    return new String(connection.send(241));
  }

  /**
   * Expects at least five reply bytes, passed in constructor order; they go in as signed bytes, so
   * values from 128 up arrive negative.
   */
  private DataStorageInfo getStorageInfo() throws IOException, NakException, BusyException {
    byte[] data = connection.send(216);
    return new DataStorageInfo(data[0], data[1], data[2], data[3], data[4]);
  }

  private int readCreationDate() throws IOException, NakException, BusyException {
    final byte[] bytes;
    if ((bytes = connection.sendIfSupported(196, true)) != null) {
      logger.debug("requestCreationDate: " + ByteUtils.bytesToHexSpaced(bytes));
    }
    return 0;
  }

  private int readRomChecksum() throws IOException, NakException, BusyException {
    final byte[] bytes;
    if ((bytes = connection.sendIfSupported(197, true)) != null) {
      logger.debug("calculateRomChecksum: " + ByteUtils.bytesToHexSpaced(bytes));
    }
    return 0;
  }

  private int readLastModificationDate() throws IOException, NakException, BusyException {
    final byte[] bytes;
    if ((bytes = connection.sendIfSupported(195, true)) != null) {
      logger.debug("requestLastModificationDate: " + ByteUtils.bytesToHexSpaced(bytes));
    }
    return 0;
  }

  private int readEncryptionSupport() throws IOException, NakException, BusyException {
    final byte[] bytes;
    // Header 111 with a fixed six-byte payload goes to the default destination with support
    // checking, so silence after the echo yields null rather than an exception.
    if ((bytes = connection.transceive(111, new byte[]{(byte) 0xAA, (byte) 0x55, 0, 0, (byte) 0x55, (byte) 0xaa}, true, null)) != null) {
      logger.debug("requestEncryptionSupport: " + ByteUtils.bytesToHexSpaced(bytes));
    }
    return 0;
  }
}
