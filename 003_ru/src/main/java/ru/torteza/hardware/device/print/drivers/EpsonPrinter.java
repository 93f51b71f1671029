/*
 * Drives a parallel-port printer. After the superclass configuration it sends 0x1C 0x2E unless a
 * system property disables this, it reports fixed firmware and model strings, and it cuts with a
 * line feed followed by GS V 1 under a 2000 ms timeout.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.parallel.ParallelPort;

public final class EpsonPrinter extends ParallelPrinter {

  public EpsonPrinter(ParallelPort port) {
    super(port);
  }

  @Override
  public final void setConfig(PrintOptions config) throws IOException {
    super.setConfig(config);
    if (!ru.torteza.app.configuration.SystemProperties.isEpsonKanjiDisabled()){
      port.write(new byte[]{0x1c, 0x2e});
    }
  }

  @Override
  public final String getFirmware() {
    return "Epson";
  }

  @Override
  public final String getModel() {
    return "";
  }

  @Override
  public final void reset() throws IOException {
    port.setTimeout(2000);
    log.debug("Cut paper");
    port.write(new byte[]{0xA, 0x1D, 0x56, 0x01});
  }
}
