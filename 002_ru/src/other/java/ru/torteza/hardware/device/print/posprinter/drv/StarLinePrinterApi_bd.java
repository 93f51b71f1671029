/*
 * Adds status polling over a bidirectional port to the Star-line base: one query, one reply byte,
 * checked against a bit pattern and then decoded into PrinterStatus flags.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public class StarLinePrinterApi_bd extends StarLinePrinterApi<BidirectionPort>
{

  public StarLinePrinterApi_bd(BidirectionPort bidirectionPort)
  {
    super(bidirectionPort);
  }

  @Override
  public PrinterStatus getStatus() throws IOException
  {
    port.setTimeout(1250);

    port.write((byte)0x10, (byte)0x04, (byte)1);
    int res = port.readByte();

    // OR-ing with 0x6E gives 0x7E only when bit 0x10 is set and bits 0x01 and 0x80 are clear; 0x1C
    // passes, 0x0C throws.
    if ((res | 0x6E) == 0x7E)
    {
      PrinterStatus status = new PrinterStatus();
      status.setPaperNearEnd( (res & 0x04) > 0);
      status.setPaperEnd((res & 0x08) > 0);
      // Bit 0x08 sets both paper end and error.
      status.setError((res & 0x08) > 0 || (res & 0x40) > 0);
      return status;
    }
    throw new IOException("Неверный формат ответа");
  }
}
