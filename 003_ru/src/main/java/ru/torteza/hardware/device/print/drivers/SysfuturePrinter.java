/*
 * Drives a serial printer through EscPosPrinter and sends text line by line, each line ending in
 * CR LF with short pauses. All formatting tags map to null. Status comes from a single ESC 'v'
 * reply, where any bit other than bit 0 means an error. Cut delegates to reset, which sends CR LF
 * then ESC 'i'; scroll and feed do nothing.
 */
package ru.torteza.hardware.device.print.drivers;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.serial.SerialPort;

public final class SysfuturePrinter
    extends EscPosPrinter<SerialPort> {

  public SysfuturePrinter(SerialPort serialPort) {
    super(serialPort);

    //настройка тегов
    tagBytes.put(Tags.BoldBegin, null);
    tagBytes.put(Tags.BoldEnd, null);
    tagBytes.put(Tags.UnderLineBegin, null);
    tagBytes.put(Tags.UnderLineEnd, null);
    tagBytes.put(Tags.AlignCenter, null);
    tagBytes.put(Tags.AlignLeft, null);
    tagBytes.put(Tags.AlignRight, null);
    tagBytes.put(Tags.SmallBegin, null);
    tagBytes.put(Tags.SmallEnd, null);
  }

  @Override
  public final PrinterStatus getStatus()
      throws IOException {
    PrinterStatus status = new PrinterStatus();
    port.setTimeout(1000);

    byte[] req = {0x1b, 'v'}; //ASCII ESC v
    port.write(req);

    int res = port.readByte();
    // The mask 0b11111110 ignores bit 0, so a reply of 1 is not an error while 2 or 3 is.
    status.setError((res & 0b11111110) != 0);
    return status;
  }

  @Override
  public final int getModelId()
      throws IOException {
    return 0;
  }

  @Override
  public final String getFirmware() {
    return "Sysfuture";
  }

  @Override
  public final String getModel() {
    return "";
  }

  @Override
  public final void setMode(int scroll)
      throws IOException {
  }

  @Override
  public final void feed()
      throws IOException {
  }

  @Override
  public final void reset()
      throws IOException {
    port.setTimeout(2000);//2s
    log.info("Cut paper");
    // The leading CR LF ends any partly written line before ESC 'i' is sent.
    port.write((byte)'\r', (byte)'\n', (byte)27, (byte)'i');
  }

  @Override
  public final void cut()
      throws IOException {
    reset();
  }

  @Override
  public final void setConfig(PrintOptions options)
      throws IOException {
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
    log.debug("Start print, replace tags");
    // Tags are replaced before encoding, so the bytes sent already contain the substitutions from
    // the tag map.
    text = replaceTags(text);

    log.debug("Send data");
    port.setTimeout(200);//0.2s
    try {
      // ".+" does not match line terminators, so each match is one non-empty line and empty lines
      // are dropped. For example, "a\n\nb" prints "a" and "b" only.
      Matcher m = Pattern.compile(".+").matcher(text);
      while (m.find()) {
        log.info("Print line: " + m.group(0));
        // Each line is encoded with the inherited encoding field and followed by its own CR LF.
        port.write(m.group(0).getBytes(encoding));
        port.write((byte)'\r', (byte)'\n');
        // Sleeps 30 ms after each line and 100 ms after the last, so ten lines spend at least 400
        // ms sleeping.
        Thread.sleep(30);
      }
      Thread.sleep(100);
    } catch (InterruptedException e) {
      // An interrupt stops the remaining lines from being sent and restores the thread's interrupt
      // flag instead of throwing.
      Thread.currentThread().interrupt();
    }
    log.debug("Stop print");
  }

}
