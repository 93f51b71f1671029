package ru.torteza.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface Section {
    String getGroup();

    String getKey();

    void parse(Element element) throws ParseException;

    Node generate(Document doc);

}
