/*
 * Drives a receipt printer through a KkmDriver, with the same tag stripping, 40-character pieces
 * and blank-line padding as the PayOnline printer, but splitting the text with a regular
 * expression. setConfig takes the keyboard lock, and only cut or reset releases it after cutting,
 * so the lock is held from configuration until the receipt is cut. Device info is read on the
 * first non-empty print and cached in status to decide the padding. getStatus maps flag bits from
 * a status query onto PrinterStatus.
 */
package ru.torteza.hardware.device.print.kkm.shtrih;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.shtihm.KkmDriver;
import ru.torteza.hardware.proto.shtihm.OperationResult2;
import ru.torteza.hardware.proto.shtihm.ShtrihInfo;
import ru.torteza.hardware.proto.shtihm.Status;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public final class ShtrihPrinter extends BasePrinterApi {
  private KkmDriver api;
  private Logger logger;
  private Map<Tags, String> tagTexts;
  /**
   * Cached device info; fetched again on the next print while the driver returns no data.
   */
  private ShtrihInfo status;

  public ShtrihPrinter(SerialPort port) {
    this(new KkmDriver(port));
  }

  public ShtrihPrinter(KkmDriver api) {
    if (null == api)
      throw new IllegalArgumentException("\u041d\u0443\u0436\u0434\u0430\u044e\u0441\u044c \u0432 Api");

    this.api = api;
    this.logger = Logger.getLogger("print");
    this.logger.setAdditivity(false);
    this.tagTexts = new EnumMap<Tags, String>(Tags.class);
    this.tagTexts.put(Tags.BoldBegin, "");
    this.tagTexts.put(Tags.BoldEnd, "");
    this.tagTexts.put(Tags.UnderLineBegin, "");
    this.tagTexts.put(Tags.UnderLineEnd, "");
    this.tagTexts.put(Tags.AlignCenter, "");
    this.tagTexts.put(Tags.AlignLeft, "");
    this.tagTexts.put(Tags.AlignRight, "");
    this.tagTexts.put(Tags.SmallBegin, "");
    this.tagTexts.put(Tags.SmallEnd, "");
    this.tagTexts.put(Tags.Br, "\n");
  }

  @Override
  public final void setConfig(PrintOptions options)
      throws IOException {
    // Takes the keyboard lock and logs the driver's result; the lock is released only in cut or
    // reset.
    this.logger.info("\u0417\u0430\u0445\u0432\u0430\u0442\u0438\u0442\u044c \u0447\u0435\u043a: "
        + this.api.setKeyboardLock(true));
  }

  @Override
  public final void setModel(String text)
      throws IOException {
    printText(text, 0);
  }

  @Override
  public final String getName() {
    return "n/a";
  }

  /**
   * total counts lines printed outside this call and lowers the padding; it must not be negative.
   * Null or empty text does nothing and skips the device query.
   */
  public final void printText(String text, int total)
      throws IOException {
    if (0 > total) {
      throw new IllegalArgumentException("Total \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u043c");
    }
    if ((null != text) && (!text.isEmpty())) {
      if (this.status == null) {
        this.status = this.api.getDeviceInfo().getData();
      }
      for (Tags tag : Tags.values()) {
        String data = this.tagTexts.get(tag);
        text = text.replace(tag.getString(), data == null ? "" : data);
      }
      // text is printed in pieces of at most 40 characters
      Matcher m = Pattern.compile(".{1,40}").matcher(text);
      int i = 0;
      while (m.find()) {
        String prn = m.group(0);
        // Only pieces shorter than 40 are trimmed, so a line's last piece loses its surrounding
        // spaces while full pieces keep theirs, e.g. "  Total 12  " prints as "Total 12".
        if (prn.length() < 40) {
          prn = prn.trim();
        }
        this.logger.info("\u041f\u0435\u0447\u0430\u0442\u044e \u0441\u0442\u0440\u043e\u043a\u0443: " + prn + ", res=" + this.api.printLine(prn, false));
        i++;
      }
      this.logger.info("\u0412\u0441\u0435\u0433\u043e \u043d\u0430\u043f\u0435\u0447\u0430\u0442\u0430\u043d\u043e \u0441\u0442\u0440\u043e\u043a: " + i);
      // model 15 is padded with blank lines up to 22 lines in total
      if ((this.status != null) && (this.status.getModel() == 15)) {
        // Example: 6 pieces with total 2 give 22 - 6 - 2 = 14 blank lines; nothing is added once i
        // + total reaches 22.
        this.logger.info("\u041f\u0440\u043e\u043a\u0440\u0443\u0447\u0438\u0432\u0430\u044e \u043d\u0430 " + (22 - i - total));
        for (int j = 0; j < 22 - i - total; j++)
          this.api.printLine("          ", false);
      }
    }
  }

  @Override
  public final void setMode(int scroll)
      throws IOException {
    this.logger.info("\u041f\u0440\u043e\u043a\u0440\u0443\u0447\u0438\u0432\u0430\u044e \u043d\u0430 " + scroll);
    // Prints one ten-space line per step; zero or negative scroll prints nothing.
    if (0 < scroll)
      for (int i = 0; i < scroll; i++)
        this.api.printLine("          ", false);
  }

  @Override
  public final void feed()
      throws IOException {
  }

  @Override
  public final void reset()
      throws IOException {
    // Passes true to cutPaper, where cut passes false; both wait 700 ms after the cut and only
    // then release the keyboard lock taken by setConfig.
    this.api.cutPaper(true);
    ThreadUtil.sleep(700L);

    this.logger.info("Выдача чека завершилась с результатом: " + this.api.setKeyboardLock(false));
  }

  @Override
  public final void cut()
      throws IOException {
    this.api.cutPaper(false);
    ThreadUtil.sleep(700L);
    this.logger.info("Выдача чека завершилась с результатом: " + this.api.setKeyboardLock(false));
  }

  @Override
  public final PrinterStatus getStatus()
      throws IOException {
      OperationResult2<Status> yr = this.api.getStatus();
      PrinterStatus printerStatus = new PrinterStatus();
      if (yr.isSuccess()) {
        Status status = yr.getData();
        // A clear bit marks the condition: flags 0x80 report paper near end but not paper end.
        printerStatus.setPaperNearEnd((status.getFlags() & 0x2) == 0);
        printerStatus.setPaperEnd((status.getFlags() & 0x80) == 0);
      } else {
        this.logger.error("Получена ошибка при запросе статуса: " + yr.isSuccess());
        // On failure only the error flag is set; the paper fields keep their defaults.
        printerStatus.setError(true);
      } 
      return printerStatus;
  }

  @Override
  public final void setDensity(int steps)
      throws IOException {
  }

  @Override
  public final int getModelId()
      throws IOException {
    return 0;
  }

  @Override
  public final String getFirmware() {
    return "\u0428\u0442\u0440\u0438\u0445-\u041c";
  }

  @Override
  public final String getModel() {
    return "n/a";
  }

  @Override
  public final Port getPort() {
    // Returns the port of the driver, which the SerialPort constructor builds from the given port.
    return this.api.getPort();
  }
}
