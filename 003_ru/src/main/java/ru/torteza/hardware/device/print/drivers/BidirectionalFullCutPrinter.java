/*
 * Drives a printer on a two-way port. Reset sets a two-second timeout, then sends a line feed and
 * GS 'V' 1 (bytes 29, 86, 1); everything else is inherited.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;

public final class BidirectionalFullCutPrinter
    extends BidirectionalPrinter {

  public BidirectionalFullCutPrinter(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public final void reset()
      throws IOException {
    port.setTimeout(2000);//2s
    log.debug("Cut paper");
    port.write((byte)'\n', (byte)29, (byte)86, (byte)1);
  }

}
