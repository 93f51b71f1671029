/*
 * Static front that hands out the tag-name-to-parser maps for screens, fields and other elements,
 * all served by one StaticElementSearcherEngine created when the class loads.
 */
package ru.torteza.parser.uni.v2;

import java.util.Map;

/**
 * ElementSearcher
 */
class ElementSearcher {

    private static final ElementSearcherEngine IMPL = new StaticElementSearcherEngine();

    public static Map<String, FormScreenParser> getAllFormScreens() {
        return IMPL.getAllFormScreens();
    }

    public static Map<String, FormFieldParser> getAllFormFields() {
        return IMPL.getAllFormFields();
    }

    public static Map<String, FormElementParser> getAllFormElements() {
        return IMPL.getAllFormElements();
    }
}
