/*
 * Base for ccTalk devices: the constructor wraps one serial port in a CcTalkConnection and hands
 * that same connection to a CcTalkDiagnostics, so device queries and diagnostics share one link
 * and its retry logic. open and close act on the port directly. Each query sends one header
 * through the connection and turns the reply's data bytes into a value. Subclasses reach the
 * connection and logger through the protected fields and build one- or two-byte payloads with
 * encodeByte and encodePair.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.SerialPort;

public class CcTalkDevice {

  /**
   * Serial port for communication with device
   */
  private SerialPort port;

  protected Logger logger;

  private int address;

  protected CcTalkConnection connection;

  private CcTalkDiagnostics diagnostics;

  /**
   * A null port or logger fails with NullPointerException; dest is the ccTalk address that
   * connection requests go to by default.
   */
  public CcTalkDevice(SerialPort port, Logger log, int dest) {
    if (port == null) {
      throw new NullPointerException("SerialPort");
    } else if (log == null) {
      throw new NullPointerException("Logger");
    }
    this.port = port;
    this.logger = log;
    this.connection = new CcTalkConnection(port, dest);
    this.diagnostics = new CcTalkDiagnostics(connection, log);
  }

  public final void open() throws IOException {
    port.open();
  }

  public final void close() {
    port.close();
  }

  private void reset() throws IOException, NakException, BusyException {
    connection.send(254);
  }

  /**
   * The reply bytes are decoded with the platform default charset, as are the other string queries
   * below.
   */
  public final String getManufacturer() throws IOException, NakException, BusyException {
    return new String(connection.send(246));
  }

  public final String getEquipmentCategory() throws IOException, NakException, BusyException {
    return new String(connection.send(245));
  }

  public final String getProductCode() throws IOException, NakException, BusyException {
    return new String(connection.send(244));
  }

  public final String getBuildCode() throws IOException, NakException, BusyException {
    return new String(connection.send(192));
  }

  public final CcTalkDiagnostics getDiagnostics() {
    return diagnostics;
  }

  /**
   * Sends header 215 with the block number as a one-byte payload.
   */
  private byte[] requestBlock(int blockNo) throws IOException, NakException, BusyException {
    return connection.send(215, encodeByte(blockNo));
  }

  //<editor-fold desc="Helper static methods" defaultstate="collapsed">
  protected static byte[] encodeByte(int param) {
    // Keeps only the low 8 bits: 300 becomes 44.
    return new byte[]{(byte) param};
  }

  /**
   * Each argument is truncated to its low byte and placed in argument order.
   */
  protected static byte[] encodePair(int param1, int param2) {
    return new byte[]{(byte) param1, (byte) param2};
  }
  //</editor-fold>
}
