/*
 * Extends the VKP80 driver: it selects a code table after configuration, cuts with 0x1B 0x69
 * instead of 0x0C, and returns fixed firmware and model strings without any port exchange, so
 * getModel here never runs the parent's handshake.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.BidirectionPort;

public final class CustomTg2480Printer extends CustomVkp80Printer {

  public CustomTg2480Printer(BidirectionPort port) {
    super(port);
  }

  @Override
  public final void setConfig(PrintOptions config) throws IOException {
    super.setConfig(config);
    // Sends ESC t with table 0x11 for encoding 866 or 0x13 for 858; any other encoding sends
    // nothing.
    if ("866".equals(encoding)) {
      port.write(new byte[]{0x1B, 0x74, 0x11});
    } else if ("858".equals(encoding)) {
      port.write(new byte[]{0x1B, 0x74, 0x13});
    }
  }

  @Override
  public final void reset() throws IOException {
    port.setTimeout(2000);
    log.debug("Cut paper");
    port.write(new byte[]{0x1B, 0x69});
  }

  @Override
  public final String getFirmware() {
    return "Custom";
  }

  @Override
  public final String getModel() {
    return "";
  }
}
