/*
 * Parallel-port driver with a fixed vendor name and an empty model. A full cut sends a line feed
 * and the same cut bytes the Cbm1000 drivers use.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.parallel.ParallelPort;

public class Epson500Api_lpt extends GenericPrinterApi2_lpt {

  public Epson500Api_lpt(ParallelPort parallelPort) {
    super(parallelPort);
  }

  @Override
  public void init(PrintOptions options) throws IOException {
    super.init(options);
    // Unless SystemProp disables kanji symbols, one extra two-byte command follows the inherited
    // setup.
    if(!SystemProp.isDisableKanjiSymbols()) {
      port.write((byte)0x1c, (byte)0x2E);
    }
  }

  @Override
  public String getVendor() {
    return "Epson";
  }

  @Override
  public String getModel() {
    return "";
  }

  @Override
  public void fullCut() throws IOException {
    port.setTimeout(2000);
    log.debug("Cut paper");
    port.write((byte)0x0a, (byte)0x1D, (byte)0x56, (byte)0x01);
  }
}
