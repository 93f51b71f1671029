/*
 * Adds an extended status request, a 0x0C paper cut, density control and a four-byte request–reply
 * handshake to the bidirectional printer. feed switches extended status on, while getStatus tries
 * it and, after any failure, logs, switches it off and uses the superclass status until the next
 * feed. getModel runs performHandshake, whose reply comes from computeResponse, and handshakeDone
 * records a success so that later calls skip it.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public class CustomVkp80Printer extends BidirectionalPrinter {

  private boolean extendedStatus;
  /**
   * Read once at construction from the jam-sensor system property; when true, bit 0x40 of the
   * third status byte also counts as an error.
   */
  private boolean statusEnabled = false;

  public CustomVkp80Printer(BidirectionPort port) {
    super(port);
    // Both feed marks map to empty byte arrays, so these tags send no bytes to this printer.
    tagBytes.put(Tags.MarkFeedBeforePrint, new byte[]{});
    tagBytes.put(Tags.MarkFeedBeforeCut, new byte[]{});
    statusEnabled = ru.torteza.app.configuration.SystemProperties.isPrintJammSensorOn();
  }

  @Override
  public final void feed() throws IOException {
    extendedStatus = true;
    super.feed();
 }

  @Override
  public void reset() throws IOException {
    port.setTimeout(2000);
    log.debug("Cut paper");
    port.write(new byte[]{0xC});
  }

  @Override
  public final void setModel(String model) throws IOException {
    if (handshakeDone) {
      performHandshake();
    }
    super.setModel(model);
  }

  @Override
  public final void setDensity(int density) throws IOException {
    // The cast keeps only the low 8 bits, so a density of 300 is sent as 44.
    port.write(new byte[]{0x1d, 0x65, 0x08, (byte)density});
  }

  @Override
  public String getFirmware() {
    return "Custom";
  }

  @Override
  public String getModel() {
    // Tries the handshake up to twice per call while it has not yet succeeded; the returned value
    // does not depend on the outcome.
    if (!handshakeDone) {
      handshakeDone = performHandshake();
      log.info("Result: " + handshakeDone);
    }
    if (!handshakeDone) {
      handshakeDone = performHandshake();
      log.info("Result: " + handshakeDone);
    }
    return "";
  }

  private boolean handshakeDone;


  /**
   * Scans up to 10 bytes for 0x10, requires 0x0F next, then reads four data bytes. In the first,
   * bit 0 means paper end and bit 2 means near end; bits 0 and 1 of the second, and bit 0 of the
   * third and fourth, mean error. The later setError calls OR in isError, so they never clear an
   * error already found. The catch covers runtime exceptions too.
   */
  @Override
  public final PrinterStatus getStatus() throws IOException {
    if (extendedStatus) {
      try {
        port.setTimeout(1500);
        port.write(new byte[]{0x10, 0x4, 0x14});
        for (int i = 0; i < 10; i++) {
          if (port.readByte() == 0x10) {
            int second = port.readByte();
            if (second != 0x0f) {
              throw new IOException("second byte 0x0f not found, value=" + String.format("",second));
            }
            byte[] buf = port.read(4);
            PrinterStatus status = new PrinterStatus();
            status.setPaperEnd((buf[0] & 1) > 0);
            status.setPaperNearEnd((buf[0] & 4) > 0);
            status.setError((buf[1] & 1) > 0 || (buf[1] & 2) > 0);
            status.setError((buf[2] & 1) > 0 || status.isError());
            status.setError((buf[2] & 1) > 0 || status.isError());
            if (statusEnabled) {
              status.setError((buf[2] & 0x40) > 0 || status.isError());
            }
            status.setError((buf[3] & 1) > 0 || status.isError());
            if (status.isError()) {
              log.error("status bytes: " + ByteUtils2.formatBytes(buf));
            }
            return status;
          }
        }
        throw new IOException("start byte 0x10 not found");
      } catch (Exception e) {
        log.error("Error on get status", e);
        extendedStatus = false;
      }
    }
    return super.getStatus();
  }



  /**
   * Builds a seven-byte reply: a fixed three-byte header, then four bytes mixed from the received
   * ones. Example: input 01 02 03 04 gives FC 05 00 4F; the last byte is (04 ^ 01) | 4B, because ^
   * binds tighter than |.
   */
  private static byte[] computeResponse(byte[] in) {
    byte[] out = new byte[7];
    out[0] = 0x1c;
    out[1] = 0x24;
    out[2] = 0x57;
    out[3] = (byte) ((in[3] & in[1]) | (in[2] ^ 0xFF));
    out[4] = (byte) ((in[0] & 0x4b) ^ in[3]);
    out[5] = (byte) ((in[2] ^ in[1]) & 0xb4);
    out[6] = (byte) (in[3] ^ in[0] | 0x4b);
    return out;
  }

  /**
   * Sends the request, answers the 4 received bytes with the computed response.
   *
   * @return true if the exchange completed without an I/O error
   */
  private boolean performHandshake() {
    try {
      log.info("send req");
      port.write(new byte[]{0x1c, 0x24, 0x52});
      byte[] in = port.read(4);
      log.info("" + ByteUtils.bytesToHexSpaced(in));
      byte[] out = computeResponse(in);
      log.info("" + ByteUtils.bytesToHexSpaced(out));
      port.write(out);
      // The one-byte acknowledgement is only logged and does not affect the result.
      log.info("" + ByteUtils.bytesToHexSpaced(port.read(1)));
      return true;
    } catch (IOException e) {
      return false;
    }
  }

}
