/*
 * Turns the child elements of a form node into model objects by looking up a parser for each tag
 * name in the maps from ElementSearcher. parceLayer walks the children in order, skips ignored
 * tags, tries a screen parser first and falls back to an element parser, then groups both kinds
 * into one ScreenSequence; FormParserW3C reads send-request on its own when it builds the Form.
 */
package ru.torteza.parser.uni.v2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseException;

public final class FormParserHelper extends BaseElementParser {

    /**
     * Exact, case-sensitive tag names that parceLayer passes over; filled once in the static block
     * below.
     */
    private static final List<String> ignoreList = new ArrayList<String>();

    static {
        ignoreList.add("prefill-items");
        ignoreList.add("send-request");
    }

    /**
     * The tag must have a registered field parser: the map lookup result is called without a null
     * check.
     */
    public static List<? extends IdentityField> getFieldByName(FormParserContext parserContext, Element field) throws ParseException {
        String name = field.getTagName();
        FormFieldParser fieldParser = ElementSearcher.getAllFormFields().get(name);
        return fieldParser.parse(parserContext, field);
    }

    public static ScreenDescription getScreenByName(FormParserContext parserContext, Element field) throws ParseException {
        String name = field.getTagName();
        FormScreenParser screenParser = ElementSearcher.getAllFormScreens().get(name);
        // Null tells parceLayer the tag is not a screen, so it goes on to the element parsers.
        if (screenParser == null)
            return null;
        return screenParser.parse(parserContext, field);
    }

    public static InputElement getElementByName(FormParserContext parserContext, Element field) throws ParseException {
        String name = field.getTagName();
        FormElementParser elemParser = ElementSearcher.getAllFormElements().get(name);
        if (elemParser == null)
            return null;
        return elemParser.parse(parserContext, field);
    }

    public static ScreenSequence parceLayer(FormParserContext parserContext, Element list) throws ParseException {
        List<ScreenDescription> result = new LinkedList<ScreenDescription>();
        List<InputElement> elements = new LinkedList<InputElement>();
        for (Element field : getChildElements(list)) {
            if (containedInIgnoreList(field))
                continue;

            ScreenDescription screenByName = getScreenByName(parserContext, field);
            if (screenByName != null) {
                result.add(screenByName);
            } else {
                InputElement ie = getElementByName(parserContext, field);
                // A tag that neither a screen parser nor an element parser knows stops the whole
                // layer with a ParseException.
                if (ie == null)
                    throw new ParseException("Unknown element: " + field.getTagName());
                elements.add(ie);
            }
        }
        // Screens and elements keep their own order but not their interleaving; a node whose
        // children are only send-request and prefill-items yields null rather than an empty
        // sequence.
        if (result.isEmpty() && elements.isEmpty())
        {
            return null;
        }
        return new ScreenSequence(result, elements);
    }

    private static boolean containedInIgnoreList(Element field) {
        return ignoreList.contains(field.getTagName());
    }
}
