/*
 * Reads one status byte from a printer on a two-way port after sending bytes 0x10, 0x04, 1. It
 * checks the reply against fixed bits, turns valid replies into paper and error flags, and throws
 * IOException for the rest.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public final class StarBidirectionalPrinter
    extends StarPrinterBase<BidirectionPort> {

  public StarBidirectionalPrinter(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public final PrinterStatus getStatus()
      throws IOException {
    port.setTimeout(1250);
    port.write(new byte[]{0x10, 0x04, (byte)1});

    int res = port.readByte();
    // OR-ing with 0b01101110 leaves only bits 0, 4 and 7 free, so a valid reply has bit 4 set and
    // bits 0 and 7 clear. For example, 0x12 passes and 0x02 throws.
    if ((res | 0b01101110) == 0b01111110) {
      PrinterStatus status = new PrinterStatus();

      status.setPaperNearEnd((res & 0b100) > 0);
      status.setPaperEnd((res & 0b1000) > 0);
      // Bit 3 (value 8) counts as both paper end and an error; bit 6 (value 64) is an error on its
      // own.
      status.setError((res & 0b1000) > 0 || (res & 0b1000000) > 0);

      return status;
    } else {
      throw new IOException("Неверный формат ответа");
    }
  }

}
