/*
 * Reads and writes the webcam entry of the hardware group as an XML element keyed "webcam". parse
 * takes the enable flag, driver and logical name from the element, and resolution, always-open and
 * mirror from its options. It stores the result as a WcmConfiguration, and generate turns that
 * configuration back into an element. A section made with the no-argument constructor produces
 * nothing until parse succeeds.
 */
package ru.torteza.hdw.dev.webcam;

import java.awt.Dimension;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.BaseSection;
import ru.torteza.config.ParseException;

public class WcmSection extends BaseSection {
    private static final String RESOLUTION = "resolution";
    private static final String ALWAYS_OPEN = "always-open";
    private static final String MIRROR = "mirror";
    private static final String LOGICAL_NAME = "logical-name";
    private WcmConfiguration wcm;

    public WcmSection() {
    }

    public WcmSection(WcmConfiguration wcm) {
        this.wcm = wcm;
    }

    @Override
    public String getKey() {
        return "webcam";
    }

    @Override
    public String getGroup() {
        return "hardware";
    }

    @Override
    public void parse(Element element) throws ParseException {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        String name = getLogicalName(element);

        Map<String,String> opt = readOptions(element);
        // Fallback values when an option is missing: 640x480, not always open, mirrored.
        String resolution = readString(opt, RESOLUTION, "640x480");
        String alwaysOpen = readString(opt, ALWAYS_OPEN, "false");
        String mirror = readString(opt, MIRROR, "true");

        try {
            // Splits on lowercase x: "800x600" gives width 800 and height 600, and "800xabc"
            // becomes a ParseException. "800" or "800X600" yield a single part, so the next line
            // throws ArrayIndexOutOfBoundsException, which is not caught here.
            int width = Integer.parseInt(resolution.split("x")[0]);
            int height = Integer.parseInt(resolution.split("x")[1]);
            wcm = new WcmConfiguration(enable, type,
                    new WcmOptions(new Dimension(width, height),
                    Boolean.parseBoolean(alwaysOpen),
                    Boolean.parseBoolean(mirror)), name);
        }
        catch (NumberFormatException e) {
            throw new ParseException(e);
        }
    }

    @Override
    public Element generate(Document doc) {
        // With no configuration stored, null is returned instead of an element.
        if (wcm != null) {
            Element root = doc.createElement(getKey());
            // The active attribute appears only for a disabled configuration; enabled ones are
            // written without it.
            if (!wcm.isEnable()) root.setAttribute("active", Boolean.toString(wcm.isEnable()));
            root.setAttribute("driver", wcm.getType());
            if (wcm.getLogicalName() != null)
                root.setAttribute(LOGICAL_NAME, wcm.getLogicalName());
            generateOptions(doc, root);
            return root;
        }
        else return null;

    }

    /**
     * Requires wcm to be set, since it dereferences wcm without a check.
     */
    public void generateOptions(Document doc, Element root) {
        WcmOptions wo = wcm.getOptions();
        if (wo != null) {
            if (wo.getResolution() != null)
                writeOption(doc, root, RESOLUTION,
                        (int)wo.getResolution().getWidth() + "x" + (int)wo.getResolution().getHeight());
            // always-open is written only when true; when it is absent, parse falls back to false,
            // so the value survives a round trip.
            if (wo.isAlwaysOpen())
                writeOption(doc, root, ALWAYS_OPEN, "true");
            // Always written, since parse defaults it to true.
            writeOption(doc, root, MIRROR, Boolean.toString(wo.isMirror()));
        }
    }

    protected String getLogicalName(Element element) {
        // A missing attribute gives null rather than an empty string, which generate relies on to
        // skip writing it.
        if (element.hasAttribute(LOGICAL_NAME)) return element.getAttribute(LOGICAL_NAME);
        return null;
    }

    public WcmConfiguration getConfiguration() {
        return wcm;
    }
}
