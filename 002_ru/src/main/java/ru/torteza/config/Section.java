package ru.torteza.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A configuration section that reads itself through parse; ConfigFile loads it as a ConfigSection.
 */
public interface Section extends ConfigSection {
    String getGroup();

    String getKey();

    void parse(Element element) throws ParseException;

    Node generate(Document doc);

    @Override
    default void read(Element element) throws ParseException {
        parse(element);
    }

}
