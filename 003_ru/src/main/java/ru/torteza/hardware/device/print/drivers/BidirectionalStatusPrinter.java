/*
 * Builds a PrinterStatus by polling four status registers over a two-way port, one request and one
 * reply per register, and mapping chosen bits to offline, error, paper-near-end and paper-end
 * flags. The alignment tags are blanked in the constructor. The raw reply bytes are collected so
 * they can be logged when the resulting status is not ready.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.BidirectionPort;

public final class BidirectionalStatusPrinter
    extends EscPosPrinter<BidirectionPort> {

  public BidirectionalStatusPrinter(BidirectionPort port) {
    super(port);
    //настройка тегов
    tagBytes.put(Tags.AlignCenter, new byte[]{});
    tagBytes.put(Tags.AlignLeft, new byte[]{});
    tagBytes.put(Tags.AlignRight, new byte[]{});
  }

  @Override
  public final PrinterStatus getStatus()
      throws IOException {
    // The 1.5 s timeout is set once and covers all four reads below.
    port.setTimeout(1500);
    PrinterStatus status = new PrinterStatus();
    List<Byte> bts = new LinkedList<Byte>();
    // Register 1: bit 3 (value 8) marks the printer offline; a clear bit leaves the online flag at
    // the PrinterStatus default.
    int data = queryStatusRegister((byte)1);
    bts.add((byte)data);
    log.debug("status 1=" + data);
    //проверка принтер off-line
    if ((data & 0b1000) > 0) {
      status.setOnline(false);
    }
    data = queryStatusRegister((byte)2);
    bts.add((byte)data);
    log.debug("status 2=" + data);
    // Register 2: any of bits 2, 3 or 6 (values 4, 8, 64) marks an error. For example, 72 = 64 + 8
    // matches two checks, and the flag is simply set true.
    if ((data & 0b100) > 0) {
      status.setError(true);
    }
    if ((data & 0b1000) > 0) {
      status.setError(true);
    }
    //проверка ошибок
    if ((data & 0b1000000) > 0) {
      status.setError(true);
    }
    data = queryStatusRegister((byte)3);
    bts.add((byte)data);
    log.debug("status 3=" + data);
    // Register 3 flags an error on bits 2, 3, 5 or 6 (values 4, 8, 32, 64).
    if ((data & 0b100) > 0) {
      status.setError(true);
    }
    if ((data & 0b1000) > 0) {
      status.setError(true);
    }
    if ((data & 0b100000) > 0) {
      status.setError(true);
    }
    if ((data & 0b1000000) > 0) {
      status.setError(true);
    }
    data = queryStatusRegister((byte)4);
    bts.add((byte)data);
    log.debug("status 4=" + data);
    // Either bit of 0b1100 (4 or 8) sets paper near end, and either bit of 0b1100000 (32 or 64)
    // sets paper end, so both flags can be set together.
    if ((data & 0b1100) > 0) {
      status.setPaperNearEnd(true);
    }
    if ((data & 0b1100000) > 0) {
      status.setPaperEnd(true);
    }
    // isReady is computed by PrinterStatus. When it is false, the four raw bytes are logged in
    // query order.
    if (!status.isReady()) {
      log.error("status bytes: " + ByteUtils2.listToString(bts));
    }
    return status;
  }

  /**
   * Sends DLE EOT n (bytes 16, 4, n) and returns the one reply byte. Calls run in sequence, so
   * each reply pairs with its own request.
   */
  private int queryStatusRegister(byte n) throws IOException {
    port.write((byte)16, (byte)4, n);
    return port.readByte();
  }

}
