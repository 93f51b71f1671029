/*
 * Standalone driver for a bidirectional port that keeps its own port, tag table and fixed 866
 * encoding instead of using the generic driver. print strips every formatting tag, turns Br into a
 * newline, optionally transliterates, and sends the non-empty lines one by one. Status comes from
 * a single reply byte after leftover input is read off. Identification strings are empty, and
 * dispense and reset do nothing.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.Port;
import ru.torteza.system.util.Translit;

public class GeBE extends BasePrinterApi {
  private BidirectionPort port;
  private Logger log;
  private String encoding;
  /**
   * Each formatting tag maps to an empty string and Br maps to a newline. processTags also
   * replaces any tag missing here with an empty string.
   */
  private Map<Tags, String> tags;
  private boolean translit;

  public GeBE(BidirectionPort port, boolean translit) {
    if (port == null) {
      throw new IllegalArgumentException("Нуждаюсь в Port");
    }
    this.port = port;
    this.encoding = "866";
    this.translit = translit;

    log = Logger.getLogger("print");

    tags = new EnumMap<Tags, String>(Tags.class);
    tags.put(Tags.BoldBegin, "");
    tags.put(Tags.BoldEnd, "");
    tags.put(Tags.UnderLineBegin, "");
    tags.put(Tags.UnderLineEnd, "");
    tags.put(Tags.AlignCenter, "");
    tags.put(Tags.AlignLeft, "");
    tags.put(Tags.AlignRight, "");
    tags.put(Tags.SmallBegin, "");
    tags.put(Tags.SmallEnd, "");
    tags.put(Tags.Br, "\n");

  }

  @Override
  public void init(PrintOptions options) throws IOException {
    port.setTimeout(200);
    log.debug("Init printer");
    port.write((byte) 0x1b, (byte) 0x40);
  }

  @Override
  public void print(String text) throws IOException {
    log.debug("Start print, replace tags");
    text = processTags(text);
    if (translit) {
      text = Translit.translit(text);
    }
    log.debug("Send data");

    // The timeout grows with text length: 250 characters give 1000 + 250 * 4 = 2000 ms.
    port.setTimeout(1000 + text.length() * 4);
    port.write(new byte[]{1});
    // Empty lines are skipped, so two Br tags in a row give one line break rather than a blank
    // line.
    Matcher m = Pattern.compile(".+").matcher(text);
    while (m.find()) {
      port.write(m.group(0).getBytes(encoding));
      port.write((byte)0x0a);
    }

    log.debug("Stop print");
  }

  @Override
  public void scroll(int scroll) throws IOException {
    for (int i = 0; i < scroll; i++) {
      // A zero or negative scroll writes nothing. These newlines use the platform default charset,
      // not encoding.
      port.write("\n".getBytes());
    }
  }

  @Override
  public void fullCut() throws IOException {
    port.setTimeout(2000);
    log.debug("Cut paper");
    port.write((byte) 0x1b, (byte) 0x69);
  }

  @Override
  public void partialCut() throws IOException {
    fullCut();
  }

  @Override
  public PrinterStatus getStatus() throws IOException {
    port.setTimeout(50);
    port.tryRead(1000); //Дренируем буфер ввода
    port.setTimeout(1000);
    port.write((byte) 0x18);
    int res = port.readByte();
    PrinterStatus status = new PrinterStatus();
    status.setPaperEnd((res & 0x02) > 0);
    // Paper end (0x02) lies inside the error mask 0x7e, so it also sets error. Bit 0x01 or 0x80
    // alone sets neither flag.
    status.setError((res & 0x7e) > 0);
    return status;
  }

  @Override
  public int getModelId() throws IOException {
    return 0;
  }

  @Override
  public Port getConnection() {
    return port;
  }

  @Override
  public String getVendor() {
    return "";
  }

  @Override
  public String getModel() {
    return "";
  }

  @Override
  public String getFirmware() {
    return "";
  }

  @Override
  public void dispense(int steps) throws IOException {
  }

  private String processTags(String text) {
    for (Tags tag : Tags.values()) {
      String data = tags.get(tag);
      // Replacements run over all Tags values in enum order across the whole text.
      text = text.replace(tag.getString(), (data == null ? "" : data));
    }
    return text;
  }


  @Override
  public void reset() throws IOException {
  }
}
