/*
 * Builds printer status from two single-byte replies, requested with status numbers 3 and 4, and
 * maps their bits onto a PrinterStatus. Vendor and model are fixed strings.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public class CitizenPpu232_bd extends GenericPrinterApi2_bd {
  public CitizenPpu232_bd(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public PrinterStatus getStatus() throws IOException {
    port.setTimeout(1500);
    PrinterStatus status = new PrinterStatus();
    // Any of bits 0x04, 0x08, 0x20 or 0x40 in this reply marks an error; for example, 0x48 does.
    int data = getLocalStatusByOne((byte) 3);
    if ((data & 0x04) > 0) {
      status.setError(true);
    }
    if ((data & 0x08) > 0) {
      status.setError(true);
    }
    if ((data & 0x20) > 0) {
      status.setError(true);
    }
    if ((data & 0x40) > 0) {
      status.setError(true);
    }
    data = getLocalStatusByOne((byte) 4);
    // Either bit of 0x0c means paper near end, and bit 0x40 means paper end.
    if ((data & 0x0c) > 0) {
      status.setPaperNearEnd(true);
    }
    if ((data & 0x40) > 0) {
      status.setPaperEnd(true);
    }
    return status;
  }

  private int getLocalStatusByOne(byte n) throws IOException {
    port.write(new byte[]{0x10, 0x04, n});
    // The reply byte is returned without any check; the 1.5 s timeout set in getStatus covers both
    // reads.
    int res = (int) port.readByte();
    return res;
  }

  @Override
  public String getVendor() {
    return "Citizen";
  }

  @Override
  public String getModel() {
    return "";
  }
}
