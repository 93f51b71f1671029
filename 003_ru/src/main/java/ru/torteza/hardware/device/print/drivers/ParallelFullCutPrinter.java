/*
 * Drives a printer on a parallel port. Reset sets a two-second timeout, then feeds a line and
 * sends GS 'V' 1 (bytes 29, 86, 1); all other behaviour comes from ParallelPrinter.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.io.parallel.ParallelPort;

public final class ParallelFullCutPrinter
    extends ParallelPrinter {

  public ParallelFullCutPrinter(ParallelPort port) {
    super(port);
  }

  @Override
  public final void reset()
      throws IOException {
    port.setTimeout(2000);//2s
    log.debug("Cut paper");
    port.write((byte)'\n', (byte)29, (byte)86, (byte)1);
  }

}
