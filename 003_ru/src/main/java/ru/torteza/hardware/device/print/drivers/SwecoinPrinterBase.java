/*
 * Shared base for Swecoin drivers built on EscPosPrinter. It blanks the bold, underline and
 * alignment tags, stores null for the small-font tags, and chooses the text encoding first from
 * system properties and then from print options. Scrolling writes newlines and cut delegates to
 * reset. setModel calls the inherited setModel and then writes ESC 'p'.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.Port;

public abstract class SwecoinPrinterBase<T extends Port>
    extends EscPosPrinter<T> {

  public SwecoinPrinterBase(T port) {
    super(port);
    //настройка тегов
    tagBytes.put(Tags.BoldBegin, new byte[]{});
    tagBytes.put(Tags.BoldEnd, new byte[]{});
    tagBytes.put(Tags.UnderLineBegin, new byte[]{});
    tagBytes.put(Tags.UnderLineEnd, new byte[]{});
    tagBytes.put(Tags.AlignCenter, new byte[]{});
    tagBytes.put(Tags.AlignLeft, new byte[]{});
    tagBytes.put(Tags.AlignRight, new byte[]{});
    tagBytes.put(Tags.SmallBegin, null);
    tagBytes.put(Tags.SmallEnd, null);
    // The encoding starts empty and is replaced only by a non-null, non-empty system property.
    encoding = "";
    String pEnc;
    if ((pEnc = SystemProperties.getPrinterEncoding()) != null && !pEnc.isEmpty()) {
      encoding = pEnc;
    }
  }

  @Override
  public final void setMode(int scroll)
      throws IOException {
    // Writes one newline per unit of scroll, so 3 writes three separate newlines and zero or a
    // negative value writes none.
    for (int i = 0; i < scroll; i++) {
      port.write("\n".getBytes());
    }
  }

  @Override
  public final int getModelId() throws IOException {
    return 0;
  }

  @Override
  public final String getFirmware() {
    return "Swecoin";
  }

  @Override
  public final String getModel() {
    return "";
  }

  @Override
  public final Port getPort() {
    return port;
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
    // Sends bytes 30, 27, 'p' under a two-second timeout; cut reuses this sequence.
    port.write((byte)30, (byte)27, (byte)'p');
  }

  @Override
  public final void cut()
      throws IOException {
    reset();
  }

  @Override
  public final void setConfig(PrintOptions options)
      throws IOException {
    // A non-empty encoding in the options replaces the one from system properties; otherwise the
    // earlier value is kept.
    if (options.getEncoding() != null && !options.getEncoding().isEmpty()) {
      encoding = options.getEncoding();
    }
    // The three tag writes that follow send the empty arrays set in the constructor.
    port.setTimeout(500);//0.5s
    //выравнивание LEFT
    port.write(tagBytes.get(Tags.AlignLeft));
    //Отключение BOLD
    port.write(tagBytes.get(Tags.BoldEnd));
    //Отключение UNDERLINE
    port.write(tagBytes.get(Tags.UnderLineEnd));
  }

  @Override
  public final void setModel(String text)
      throws IOException {
    super.setModel(text);
    // Written after the inherited setModel returns, so these bytes follow whatever it sent.
    port.write((byte)27, (byte)'p');
  }

}
