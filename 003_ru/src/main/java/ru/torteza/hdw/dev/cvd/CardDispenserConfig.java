/*
 * Reads and writes the card-dispenser section, keyed card-disp, of the hardware XML configuration.
 * read gathers the enable flag, driver, serial port and option map into a CvdConfiguration.
 * generateOptions writes those options back, and generate hands the stored configuration to the
 * inherited generate(Document, config). Both writers need the configuration to be set first, by
 * read or by the private constructor.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.config.ParseException;
import ru.torteza.io.serial.SerialPort;

public final class CardDispenserConfig extends HardwareSection {

  /**
   * Option names shared by read and generateOptions, so a written file reads back under the same
   * keys.
   */
  private static String main = "main-capacity",
      reject = "reject-capacity",
      timeout = "timeout",
      checkBarcode = "check-barcode",
      barcodeScanner = "has-barcode-scanner";

  private CvdConfiguration configuration;

  public CardDispenserConfig() {
  }

  private CardDispenserConfig(CvdConfiguration config) {
    this.configuration = config;
  }

  @Override
  public String getKey() {
    return "card-disp";
  }

  @Override
  public void read(Element element) throws ParseException {
    boolean enable = getEnable(element);
    String type = getDriver(element);
    SerialPort port = getSerialPort(element);
    Map<String, String> opt = readOptions(element);
    // main-capacity and timeout are read without a default, reject-capacity defaults to 0, and
    // both flags default to false.
    configuration = new CvdConfiguration(enable, type, port, new CvdOptions(
        readInt(opt, main),
        readInt(opt, reject, 0),
        readInt(opt, timeout),
        readBoolean(opt, barcodeScanner, false),
        readBoolean(opt, checkBarcode, false)
    ));
  }

  @Override
  public void generateOptions(Document document, Element root) {
    CvdOptions options = configuration.getOptions();
    if(options != null) {
      writeOption(document, root, main, Integer.toString(options.getMainBoxCapacity()));
      // Values equal to the read defaults are left out; a reject capacity of 0, or a negative one,
      // reads back as 0.
      if(options.getRejectBoxCapacity() > 0) {
        writeOption(document, root, reject, Integer.toString(options.getRejectBoxCapacity()));
      }
      writeOption(document, root, timeout, Integer.toString(options.getRejectTimeout()));
      if(options.isCheckBarcode()) {
        writeOption(document, root, checkBarcode, Boolean.toString(options.isCheckBarcode()));
      }
      if(options.hasBarcodeScanner()) {
        writeOption(document, root, barcodeScanner, Boolean.toString(options.hasBarcodeScanner()));
      }
    }
  }

  private Element toElement(Document document) {
    return generate(document, configuration);
  }

  private CvdConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public Node generate(Document document) {
    return toElement(document);
  }
}
