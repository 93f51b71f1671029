/*
 * Printer on a two-way port that reports "Citizen" as firmware and an empty model. Its status
 * comes from two registers read one at a time: register 3 bits drive the error flag and register 4
 * bits drive the paper flags. The online flag is left at its default.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public final class CitizenStatusPrinter
    extends BidirectionalPrinter {

  public CitizenStatusPrinter(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public final PrinterStatus getStatus()
      throws IOException {
    port.setTimeout(1500);
    PrinterStatus status = new PrinterStatus();
    // An error is flagged if any of bits 2, 3, 5 or 6 (values 4, 8, 32, 64) is set in register 3.
    int data = readStatusByte((byte)3);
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
    data = readStatusByte((byte)4);
    // Paper near end is set on bit 2 or 3 (values 4, 8); paper end is set on bit 6 (value 64)
    // only.
    if ((data & 0b1100) > 0) {
      status.setPaperNearEnd(true);
    }
    if ((data & 0b1000000) > 0) {
      status.setPaperEnd(true);
    }
    return status;
  }

  /**
   * Writes DLE EOT n and reads back one byte, within the 1.5 s timeout that getStatus set.
   */
  private int readStatusByte(byte n) throws IOException {
    port.write((byte)16, (byte)4, n);
    return port.readByte();
  }

  @Override
  public final String getFirmware() {
    return "Citizen";
  }

  @Override
  public final String getModel() {
    return "";
  }

}
