/*
 * Drives a printer on a two-way port. Reset and cut each set a two-second timeout, then send a
 * line feed followed by ESC (27) and a letter: 'i' for reset, 'm' for cut.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;

public final class BidirectionalCutPrinter
    extends BidirectionalPrinter {

  public BidirectionalCutPrinter(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public final void reset()
      throws IOException {
    port.setTimeout(2000);//2s
    log.debug("Cut paper");
    port.write((byte)'\n', (byte)27, (byte)'i');
  }

  @Override
  public final void cut()
      throws IOException {
    port.setTimeout(2000);//2s
    log.debug("Cut paper");
    port.write((byte)'\n', (byte)27, (byte)'m');
  }

}
