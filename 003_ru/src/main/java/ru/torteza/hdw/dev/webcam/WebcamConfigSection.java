/*
 * Maps the "webcam" element of the hardware group to a WebcamConfiguration and back. read takes
 * the enable flag and driver from the element, the logical name from its attribute, and
 * resolution, always-open and mirror from the option map. generate rebuilds an element from the
 * stored configuration through toElement and writeOptions, so values written there must stay in
 * the format read parses.
 */
package ru.torteza.hdw.dev.webcam;

import java.awt.Dimension;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.OptionSection;
import ru.torteza.config.ParseException;

public final class WebcamConfigSection extends OptionSection {

  private static final String RESOLUTION_KEY = "resolution";
  private static final String ALWAYS_OPEN_KEY = "always-open";
  private static final String MIRROR_KEY = "mirror";
  private static final String LOGICAL_NAME_KEY = "logical-name";

  private WebcamConfiguration configuration;

  public WebcamConfigSection() {

  }

  private WebcamConfigSection(WebcamConfiguration wcm) {
    this.configuration = wcm;
  }

  @Override
  public final String getKey() {
    return "webcam";
  }

  @Override
  public final String getGroup() {
    return "hardware";
  }

  @Override
  public final void read(Element element) throws ParseException {

    boolean enable = getEnable(element);
    String type = getDriver(element);
    String logicalName = readLogicalName(element);

    Map<String, String> opt = readOptions(element);

    // The third arguments are the defaults: 640x480, always-open false and mirror true.
    String resolution = readString(opt, RESOLUTION_KEY, "640x480");
    String alwaysOpen = readString(opt, ALWAYS_OPEN_KEY, "false");
    String mirror = readString(opt, MIRROR_KEY, "true");

    try {
      // Resolution has the form WIDTHxHEIGHT, so "1280x720" splits into "1280" and "720"; only
      // NumberFormatException, as from "1280xabc", is wrapped as ParseException.
      int width = Integer.parseInt(resolution.split("x")[0]);
      int height = Integer.parseInt(resolution.split("x")[1]);

      // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1" read as
      // false.
      this.configuration = new WebcamConfiguration(
          enable, type,
          new WebcamOptions(new Dimension(width, height),
              Boolean.parseBoolean(alwaysOpen), Boolean.parseBoolean(mirror)),
          logicalName);
    } catch (NumberFormatException e) {
      throw new ParseException(e);
    }

  }

  private Element toElement(Document doc) {
    // Returns null when read has not stored a configuration yet, and generate passes that null on.
    if (this.configuration != null) {

      Element root = doc.createElement(getKey());
      // active is written only for a disabled device, with the value "false".
      if (!this.configuration.isEnabled()) {
        root.setAttribute("active", Boolean.toString(this.configuration.isEnabled()));
      }
      root.setAttribute("driver", this.configuration.getType());

      // logical-name is written only when it was present on read, since readLogicalName gives null
      // otherwise.
      if (this.configuration.getLogicalName() != null) root.setAttribute(LOGICAL_NAME_KEY, this.configuration.getLogicalName());

      writeOptions(doc, root);

      return root;
    }
    return null;
  }

  private void writeOptions(Document doc, Element root) {

    WebcamConfigSection section = this;
    WebcamOptions options;
    if ((options = section.configuration.getOptions()) != null) {
      if (options.getResolution() != null) {
        // Dimension reports double sizes; the casts write "1280x720" rather than "1280.0x720.0",
        // matching the integer parse in read.
        section.writeOption(doc, root, RESOLUTION_KEY, (int) options.getResolution().getWidth() + "x" + (int) options.getResolution().getHeight());
      }
      // alwaysOpen is written only when true, and reads back false when absent. mirror is always
      // written, since it reads back true when absent.
      if (options.isAlwaysOpen()) {
        section.writeOption(doc, root, ALWAYS_OPEN_KEY, "true");
      }
      section.writeOption(doc, root, MIRROR_KEY, Boolean.toString(options.isMirror()));
    }
  }

  private static String readLogicalName(Element element) {
    // Checking hasAttribute first makes an absent attribute null rather than whatever getAttribute
    // returns, so toElement then omits it.
    if (element.hasAttribute(LOGICAL_NAME_KEY)) {
      return element.getAttribute(LOGICAL_NAME_KEY);
    }
    return null;
  }

  private WebcamConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public final Node generate(Document document) {
    return this.toElement(document);
  }
}
