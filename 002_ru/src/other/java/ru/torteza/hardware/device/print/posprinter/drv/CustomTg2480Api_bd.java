/*
 * Extends the Vkp80 driver. After the inherited init it sends one extra command for the 866 or 858
 * encodings only. It cuts with a two-byte command instead of one byte.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.io.BidirectionPort;

public class CustomTg2480Api_bd extends CustomVkp80Api_bd {
  public CustomTg2480Api_bd(BidirectionPort bidirectionPort) {
    super(bidirectionPort);
  }

  @Override
  public void init(PosPrinterOptions options) throws IOException {
    super.init(options);
    if ("866".equals(encoding)) {
      port.write((byte) 0x1b, (byte) 0x74, (byte) 0x11);
    } else if ("858".equals(encoding)) {
      port.write((byte) 0x1b, (byte) 0x74, (byte) 0x13);
    }
  }

  @Override
  public void fullCut() throws IOException {
    port.setTimeout(2000);
    log.debug("Cut paper");
    port.write((byte) 0x1b, (byte) 0x69);
  }

  @Override
  public String getVendor() {
    return "Custom";
  }

  /**
   * This override bypasses the Vkp80 getModel, the only place useSecurity is set, so print never
   * runs the exchange for this model.
   */
  @Override
  public String getModel() {
    return "";
  }
}
