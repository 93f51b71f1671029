/*
 * Shared base for Star drivers built on EscPosPrinter. It blanks the bold, underline and alignment
 * tags, stores null for the small-font tags, and fixes model id 0, firmware "Star" and an empty
 * model. Cut delegates to reset, which sends bytes 27, 100, 1; feed does nothing.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.BasePort;

public abstract class StarPrinterBase<T extends BasePort>
    extends EscPosPrinter<T> {

  public StarPrinterBase(T port) {
    super(port);

    //настройка тегов
    tagBytes.put(Tags.BoldBegin, new byte[]{});
    tagBytes.put(Tags.BoldEnd, new byte[]{});
    tagBytes.put(Tags.UnderLineBegin, new byte[]{});
    tagBytes.put(Tags.UnderLineEnd, new byte[]{});
    tagBytes.put(Tags.AlignCenter, new byte[]{});
    tagBytes.put(Tags.AlignLeft, new byte[]{});
    tagBytes.put(Tags.AlignRight, new byte[]{});
    // The small-font tags are stored as null, unlike the empty arrays above; how a null entry is
    // handled is left to the tag code in EscPosPrinter.
    tagBytes.put(Tags.SmallBegin, null);
    tagBytes.put(Tags.SmallEnd, null);
  }

  @Override
  public final int getModelId() throws IOException {
    return 0;
  }

  @Override
  public final String getFirmware() {
    return "Star";
  }

  @Override
  public final String getModel() {
    return "";
  }

  @Override
  public final void setMode(int scroll)
      throws IOException {
    // Zero or a negative scroll sends nothing. A positive value is narrowed to a byte, so 300 goes
    // out as 44.
    if (scroll > 0) {
      log.debug("Scroll data to " + scroll);
      port.write((byte)27, (byte)97, (byte)scroll);
    }
  }

  @Override
  public final void feed()
      throws IOException {
  }

  @Override
  public final void reset()
      throws IOException {
    port.setTimeout(2000);//2s
    log.debug("Cut paper");
    port.write((byte)27, (byte)100, (byte)1);
  }

  @Override
  public final void cut()
      throws IOException {
    // Because cut calls reset, both send the same bytes under the same two-second timeout.
    reset();
  }

  @Override
  public final void setConfig(PrintOptions options)
      throws IOException {
    port.setTimeout(200);//0.2s
    log.debug("Init printer");
    // Sends ESC '@' first, then bytes 27, 29, 't', 10. The encoding from options is only logged
    // and does not affect the bytes sent.
    port.write((byte)27, (byte)'@');
    log.debug("Set encoding to " + options.getEncoding());
    port.write((byte)27, (byte)29, (byte)'t', (byte)10);
  }

}
