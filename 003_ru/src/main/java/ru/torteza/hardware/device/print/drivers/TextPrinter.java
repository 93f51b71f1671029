/*
 * Prints plain text over a bidirectional port. setModel replaces markup tags, optionally
 * transliterates the text and writes it line by line in the configured encoding, while setConfig,
 * reset and getStatus each send a single control command. The identity, model id and density calls
 * return fixed answers or do nothing, and cut is the same as reset.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.system.util.Transliterator;

public final class TextPrinter extends BasePrinterApi {

  private BidirectionPort port;
  private Logger logger;
  private Map<Tags,String> tagReplacements;
  private String encoding;
  private boolean translit;

  /**
   * A null port is rejected at once, and encoding is set to 866 here and changed by no other
   * method. Each formatting tag gets a fixed replacement, with Br becoming a newline.
   */
  public TextPrinter(BidirectionPort port, boolean translit) {
    if (port == null) {
      throw new IllegalArgumentException("Нуждаюсь в Port");
    }
    this.port = port;
    this.encoding = "866";
    this.translit = translit;
    logger = Logger.getLogger("print");
    tagReplacements = new EnumMap<Tags,String>(Tags.class);
    tagReplacements.put(Tags.BoldBegin,"");
    tagReplacements.put(Tags.BoldEnd,"");
    tagReplacements.put(Tags.UnderLineBegin,"");
    tagReplacements.put(Tags.UnderLineEnd,"");
    tagReplacements.put(Tags.AlignCenter,"");
    tagReplacements.put(Tags.AlignLeft,"");
    tagReplacements.put(Tags.AlignRight,"");
    tagReplacements.put(Tags.SmallBegin,"");
    tagReplacements.put(Tags.SmallEnd,"");
    tagReplacements.put(Tags.Br,"\n");
  }

  /**
   * The options are ignored; only ESC @ (0x1B 0x40) is sent.
   */
  @Override
  public final void setConfig(PrintOptions config) throws IOException {
    port.setTimeout(200);
    logger.debug("Init printer");
    port.write(new byte[]{0x1B, 0x40});
  }

  @Override
  public final void setModel(String model) throws IOException {
    logger.debug("Start print, replace tags");
    String data = replaceTags(model);
    if (translit) {
      data = Transliterator.transliterate(data);
    }
    logger.debug("Send data");
    // The timeout grows by 4 ms per character, so 250 characters give 1000 + 1000 = 2000 ms.
    port.setTimeout(1000 + (data.length() << 2));
    port.write(new byte[]{0x1});
    // Without DOTALL, . does not match line terminators, so each find yields one non-empty line.
    // Empty lines are dropped, and every printed line ends with a single 0x0A.
    Matcher matcher = Pattern.compile(".+").matcher(data);
    while (matcher.find()) {
      // An unsupported charset name makes getBytes throw UnsupportedEncodingException, an
      // IOException, partway through the job.
      port.write(matcher.group(0).getBytes(encoding));
      port.write((byte) 0xA);
    }
    logger.debug("Stop print");
  }

  @Override
  public final void setMode(int option) throws IOException {
    // Zero or a negative option writes nothing.
    for (int i = 0; i < option; i++) {
      port.write("\n".getBytes());
    }
  }

  @Override
  public final void feed() throws IOException {
  }

  @Override
  public final void reset() throws IOException {
    port.setTimeout(2000);
    logger.debug("Cut paper");
    port.write(new byte[]{0x1B, 0x69});
  }

  @Override
  public final void cut() throws IOException {
    reset();
  }

  /**
   * Получить статус-байт
   */
  @Override
  public final PrinterStatus getStatus() throws IOException {
    // The tryRead under a 50 ms timeout runs before the request, and its result is discarded. Then
    // 0x18 is sent and one byte is read: bit 0x02 means paper end and any bit of 0x7E means error,
    // so 0x02 sets both flags while 0x01 or 0x80 sets neither.
    port.setTimeout(50);
    port.tryRead(1000);
    port.setTimeout(1000);
    port.write(new byte[]{24});
    int res = port.readByte();
    PrinterStatus status = new PrinterStatus();
    status.setPaperEnd((res & 2) > 0);
    status.setError((res & 0x7E) > 0);
    return status;
  }

  @Override
  public final int getModelId() throws IOException {
    return 0;
  }

  @Override
  public final void setDensity(int density) throws IOException {
  }

  @Override
  public final ru.torteza.io.Port getPort() {
    return port;

  }

  @Override
  public final String getFirmware() {
    return "";
  }

  @Override
  public final String getModel() {
    return "";
  }

  /**
   * Loops over every Tags value, not only the mapped ones, and gives unmapped tags a fixed
   * default, so every tag string in the text is replaced.
   */
  private String replaceTags(String model) {
    for (Tags t : Tags.values()) {
      String data = tagReplacements.get(t);
      if (data == null) {
        data = "";
      }
      model = model.replace(t.getString(), data);
    }
    return model;
  }

  @Override
  public final String getName() {
    return "";
  }

}
