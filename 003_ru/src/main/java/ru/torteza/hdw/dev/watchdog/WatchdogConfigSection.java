/*
 * Reads and writes the "watchdog" section of the hardware configuration. read turns the element's
 * enable flag, driver type and serial port into a WatchdogConfiguration kept in config, and
 * generate serializes that stored value through the inherited generate helper. generate therefore
 * writes whatever the last read stored.
 */
package ru.torteza.hdw.dev.watchdog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

public final class WatchdogConfigSection extends HardwareSection {

  private WatchdogConfiguration config;

  public WatchdogConfigSection() {

  }

  private WatchdogConfigSection(WatchdogConfiguration wdt) {
    this.config = wdt;
  }

  @Override
  public final String getKey() {
    return "watchdog";
  }

  @Override
  public final void read(Element element) {

    boolean enable = getEnable(element);
    String type = getDriver(element);
    SerialPort port = getSerialPort(element);
    this.config = new WatchdogConfiguration(enable, type, port);
  }

  private Element generateElement(Document doc) {
    return this.generate(doc, this.config);
  }

  /**
   * Adds nothing to root; this section writes no options of its own.
   */
  @Override
  public final void generateOptions(Document doc, Element root) {

  }

  private WatchdogConfiguration getConfig() {
    return config;
  }

  @Override
  public final Node generate(Document document) {
    return this.generate(document, this.config);
  }
}
