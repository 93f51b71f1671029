/*
 * Walks a form's child elements and turns each one into either a screen description or an input
 * element, looking its tag up in ParserHolder's registries, and gathers the results into a
 * ScreenSequence. parseFields does the same tag lookup among field parsers, for group and popup
 * screens that parse their own children.
 */
package ru.torteza.parser.uni.elements;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

/**
 * Parsers for form elements and all their children, except 'form' itself
 */
public final class ElementParsers extends ElementParser {

    /**
     * Tags that parseSequence passes over instead of rejecting; FormParser.parseForm reads the
     * send-request message straight from the form element.
     */
    private static final List<String> skippedTags;
    static {
        skippedTags = new ArrayList<String>();
        skippedTags.add("prefill-items");
        skippedTags.add("send-request");
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ElementParsers() {
    }

    /**
     * The field parser is chosen by the exact tag name of el; group and popup screens call this
     * for each of their children that is not a barcode scanner.
     */
    public static List<? extends IdentityField> parseFields(ParserContext context, Element el) throws ParseException {
        String tagName = el.getTagName();
        FieldParser fieldParser = ParserHolder.fieldParsers().get(tagName);
        return fieldParser.parse(context, el);
    }

    private static ScreenDescription parseScreen(ParserContext context, Element el) throws ParseException {
        String tagName = el.getTagName();
        ScreenParser2 screenParser = ParserHolder.screenParsers().get(tagName);
        if (screenParser == null) {
            return null;
        }
        return screenParser.parseScreen(context, el);
    }

    /**
     * Same lookup as parseScreen, but in the element-parser registry; a null result leaves
     * parseSequence nothing else to try, so it rejects the tag.
     */
    private static InputElement parseElement(ParserContext context, Element el) throws ParseException {
        String tagName = el.getTagName();
        ScreenParser screenParser = ParserHolder.elementParsers().get(tagName);
        if (screenParser == null) {
            return null;
        }
        return screenParser.createElement(el);
    }

    private static boolean isSkipped(Element el) {
        return skippedTags.contains(el.getTagName());
    }

    public static ScreenSequence parseSequence(ParserContext context, Element form) throws ParseException {

        List<ScreenDescription> screenSequence = new LinkedList<ScreenDescription>();
        List<InputElement> elementSequence = new LinkedList<InputElement>();

        for (Element child : getChildElements(form)) {
            if (isSkipped(child)) {
                continue;
            }
            // Screen parsers are tried first, so a tag known to both registries always becomes a
            // screen.
            ScreenDescription screen = parseScreen(context, child);
            if (screen != null) {
                screenSequence.add(screen);
                continue;
            }

            InputElement element = parseElement(context, child);
            if (element != null) {
                elementSequence.add(element);
                continue;
            }

            throw new ParseException("Unknown element: " + child.getTagName());
        }

        // A form with neither screens nor elements gives null rather than an empty sequence.
        if (screenSequence.isEmpty() && elementSequence.isEmpty()) {
            return null;
        } else {
            return new ScreenSequence(screenSequence, elementSequence);
        }
    }
}
