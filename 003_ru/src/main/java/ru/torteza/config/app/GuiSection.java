/*
 * Stores GUI settings as option elements inside a "gui" element under the "various" group. read
 * replaces the whole GuiConfig from the options, with a default for each missing one. generate
 * always writes all three options, so even a section that was never read produces an element.
 */
package ru.torteza.config.app;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.OptionSection;

/**
 * Настройки графического интерфейса
 *
 */
public final class GuiSection extends OptionSection {

    private static final String SIZE = "size";
    private static final String ON_TOP = "on-top";
    private static final String CURSOR = "cursor";

    private GuiConfig configuration;

    public GuiSection() {
        // Starts with defaults so generate works before any read.
        configuration = new GuiConfig("", false, true);
    }

    private GuiSection(GuiConfig conf) {
        if (conf == null) {
            throw new NullPointerException("GuiConfiguration is null");
        }
        configuration = conf;
    }

    @Override
    public final String getKey() {
        return "gui";
    }

    @Override
    public final void read(Element element) {
        Map<String, String> opts = readOptions(element);
        // A missing option keeps its default; a present flag is true only for "true" in any case,
        // so on-top "yes" turns it off.
        this.configuration = new GuiConfig(
                readString(opts, SIZE, ""),
                readBoolean(opts, CURSOR, false),
                readBoolean(opts, ON_TOP, true)
        );
    }

    private Element toElement(Document doc) {
        Element root = doc.createElement(getKey());
        writeOption(doc, root, SIZE, configuration.getSize());
        writeOption(doc, root, ON_TOP, Boolean.toString(configuration.isOnTop()));
        writeOption(doc, root, CURSOR, Boolean.toString(configuration.isShowCursor()));
        return root;
    }

    private GuiConfig getConfiguration() {
        return configuration;
    }

    @Override
    public final String getGroup() {
        return "various";
    }

    @Override
    public final Node generate(Document document) {
        return toElement(document);
    }
}
