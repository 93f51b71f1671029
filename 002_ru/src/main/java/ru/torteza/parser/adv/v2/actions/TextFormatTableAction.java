/*
 * Maps a text-format-table element onto a TextFormatTable action by copying five attributes one to
 * one: key, template, input-data, filter and default-value.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.TextFormatTable;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name="text-format-table")
public class TextFormatTableAction extends ParseAction {
    @Override
    public ActionElement parse(Element element, ParserContext context)  {
        // No attribute is checked or converted, and the context is not consulted, so a missing
        // attribute passes through as whatever getAttribute returns.
        TextFormatTable tft= new TextFormatTable();
        tft.setKey(getAttribute(element,"key"));
        tft.setTemplate(getAttribute(element,"template"));
        tft.setInputData(getAttribute(element,"input-data"));
        tft.setFilter(getAttribute(element,"filter"));
        tft.setDefaultValue(getAttribute(element,"default-value"));
        return tft;
    }
}
