/*
 * Drives a receipt printer through a PayonlineKkmDriver, turning tagged receipt text into driver
 * calls for text lines, QR codes, blank lines and paper cuts. printText strips or converts the
 * formatting tags, splits the text into lines of at most 40 characters and sends each one, and
 * setModel reuses it. The device info is fetched on the first non-empty print and cached in
 * status, where its model decides whether the receipt is padded to a fixed length. getStatus reads
 * paper flags from a separate query, and several interface methods do nothing or return fixed
 * values.
 */
package ru.torteza.hardware.device.print.kkm.payonline;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.connection.BasePrinterApi;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.proto.payonline.DeviceStatus2;
import ru.torteza.hardware.proto.payonline.OperationResult2;
import ru.torteza.hardware.proto.payonline.PayonlineKkmDriver;
import ru.torteza.hardware.proto.shtihm.ShtrihInfo;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public final class PayOnlinePrinter extends BasePrinterApi {
  private PayonlineKkmDriver api;
  private Logger             logger;
  private Map<Tags, String>  tagTexts;
  /**
   * Device info cached by the first non-empty printText; it stays null, and is fetched again on
   * the next print, while the driver returns no data.
   */
  private ShtrihInfo         status;

  private PayOnlinePrinter(SerialPort port) {
    this(new PayonlineKkmDriver(port));
  }

  /**
   * Rejects a null driver at once, because every print, cut and status call goes through it. Each
   * tag except Br maps to empty text, so formatting is dropped and Br becomes a line break.
   */
  public PayOnlinePrinter(PayonlineKkmDriver api) {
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
  }

  @Override
  public final void setModel(String text)
      throws IOException {
    // Passes total 0, so on model 15 the padding counts only the lines printed from this text.
    printText(text, 0);
  }

  @Override
  public final String getName() {
    return "n/a";
  }

  /**
   * total is the number of lines printed outside this call; it lowers the padding and must not be
   * negative. Null or empty text prints nothing and skips the device query.
   */
  public final void printText(String text, int total)
      throws IOException {
    if (0 > total) {
      throw new IllegalArgumentException("Total \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u043e\u0442\u0440\u0438\u0446\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u043c");
    }
    this.logger.info("\u041f\u0435\u0447\u0430\u0442\u0430\u044e \u0442\u0435\u043a\u0441\u0442");
    if ((null != text) && (!text.isEmpty())) {
      if (this.status == null) {
        this.status = this.api.readDeviceInfo().getData();
      }
      // Every tag is replaced, with empty text where the map has no entry, so no tag markup
      // reaches the driver.
      for (Tags tag : Tags.values()) {
        String data = this.tagTexts.get(tag);
        text = text.replace(tag.getString(), data == null ? "" : data);
      }
      int j = 0;
      // split drops trailing empty strings, and an empty line yields zero pieces, so blank lines
      // are neither printed nor counted in j.
      for (String line : text.split("\n")) {
        // The rest of a line starting with "@qr " is sent as QR data, and the line counts as one
        // printed line.
        if (line.startsWith("@qr ")) {
          String qr = line.substring(4);
          this.logger.info("Print QR = " + qr);
          this.logger.info("Print QR status = " + this.api.loadQrCode(qr));
          j++;
        }
        else {
          // lines longer than 40 characters are printed in 40-character pieces
          for (int i1 = 0; i1 < line.length() / 40 + (0 == line.length() % 40 ? 0 : 1); i1++) {
            // For a 95-character line the loop runs 95/40 + 1 = 3 times, taking characters 0-40,
            // 40-80 and 80-95; Math.min keeps the last piece inside the line.
            String pie = line.substring(i1 * 40, Math.min(line.length(), (i1 + 1) * 40));
            this.logger.info("\u041f\u0435\u0447\u0430\u0442\u044e \u0441\u0442\u0440\u043e\u043a\u0443: " + pie + ", res=" + this.api.printText(pie, false));
            j++;
          }
        }
      }
      this.logger.info("\u0412\u0441\u0435\u0433\u043e \u043d\u0430\u043f\u0435\u0447\u0430\u0442\u0430\u043d\u043e \u0441\u0442\u0440\u043e\u043a: " + j);
      // model 15 is padded with blank lines up to 22 lines in total
      if ((this.status != null) && (this.status.getModel() == 15)) {
        // Example: 5 lines printed with total 3 give 22 - 5 - 3 = 14 blank lines; once j + total
        // reaches 22 the loop runs zero times.
        this.logger.info("\u041f\u0440\u043e\u043a\u0440\u0443\u0447\u0438\u0432\u0430\u044e \u043d\u0430 " + (22 - j - total));
        for (int i1 = 0; i1 < 22 - j - total; i1++)
          this.api.printText("          ", false);
      }
    }
  }

  @Override
  public final void setMode(int scroll)
      throws IOException {
    this.logger.info("\u041f\u0440\u043e\u043a\u0440\u0443\u0447\u0438\u0432\u0430\u044e \u043d\u0430 " + scroll);
    // Prints one line of ten spaces per step; zero or negative scroll does nothing.
    if (0 < scroll)
      for (int i = 0; i < scroll; i++)
        this.api.printText("          ", false);
  }

  @Override
  public final void feed()
      throws IOException {
  }

  @Override
  public final void reset()
      throws IOException {
    // Passes true to cutPaper, where cut passes false; both block the caller for 700 ms after the
    // request.
    this.api.cutPaper(true);
    ThreadUtil.sleep(700L);
  }

  @Override
  public final void cut()
      throws IOException {
    this.api.cutPaper(false);
    ThreadUtil.sleep(700L);
  }

  @Override
  public final PrinterStatus getStatus()
      throws IOException {
    OperationResult2<DeviceStatus2> yr = this.api.readKkmInfo();
    PrinterStatus printerStatus = new PrinterStatus();
    if (yr.isSuccess()) {
      DeviceStatus2 status = yr.getData();

      // A clear bit marks the condition, so flags 0x82 report neither state and flags 0x00 report
      // both paper near end and paper end.
      printerStatus.setPaperNearEnd((status.getFlags() & 0x2) == 0);
      printerStatus.setPaperEnd((status.getFlags() & 0x80) == 0);
    }
    else {
      this.logger.error("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0435 \u0441\u0442\u0430\u0442\u0443\u0441\u0430: " + yr.isSuccess());
      // On a failed query only the error flag is set; the paper fields keep their PrinterStatus
      // defaults.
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
    // Returns the port of the driver given to the constructor.
    return this.api.getPort();
  }
}
