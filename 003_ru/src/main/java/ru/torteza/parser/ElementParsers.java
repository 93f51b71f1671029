package ru.torteza.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.simple.Goto;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.adv.v2.ParserContext;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;
import ru.torteza.parser.adv.v2.actions.ActionParser;
import ru.torteza.parser.adv.v2.fields.FieldParser;

/**
 * Parses the parts shared by the scenario screens: the actions section, an action's sequence of
 * action elements, and a fields section. Each element is handed to the parser registered for its
 * name in ScenarioParserW3C.
 */
public final class ElementParsers extends ElementParser {

    private ElementParsers() {
    }

    /**
     * Reads the "actions" section: its action and goto-action children become the actions of the
     * map, plain actions first. Returns null when the section is absent or holds neither.
     */
    public static ActionMap parseActions(Element parent, ParserContext context) throws ParseException {
        Element actionsElement = getElement(parent, "actions");
        if (actionsElement == null) {
            return null;
        }
        List<Element> actionElements = getElements(actionsElement, "action");
        List<Element> gotoElements = getElements(actionsElement, "goto-action");
        if (actionElements.isEmpty() && gotoElements.isEmpty()) {
            return null;
        }
        List<Action> actions = new ArrayList<Action>();
        for (Element el : actionElements) {
            Action act = new Action(getAttribute(el, "type").toLowerCase(), getAttribute(el, "title"),
                    getAttribute(el, "title-id"));
            act.setSequence(parseActionElements(el, context));
            actions.add(act);
        }
        for (Element el : gotoElements) {
            Action act = new Action(getAttribute(el, "type").toLowerCase(), getAttribute(el, "title"),
                    getAttribute(el, "title-id"));
            List<ActionElement> sequence = new ArrayList<ActionElement>();
            sequence.add(new Goto(getAttribute(el, "target")));
            act.setSequence(sequence);
            actions.add(act);
        }
        return new ActionMap(actions);
    }

    /**
     * Parses the child elements in document order, each by the action parser of its name.
     *
     * @throws ParseException on an element no action parser is registered for
     */
    public static List<ActionElement> parseActionElements(Element parent, ParserContext context) throws ParseException {
        List<ActionElement> result = new ArrayList<ActionElement>();
        for (Element item : getChildElements(parent)) {
            ActionParser parser = ScenarioParserW3C.getActionsMap().get(item.getNodeName());
            if (parser == null) {
                throw new ParseException("Unknown type of item: " + item.getNodeName());
            }
            result.add(parser.parse(item, context));
        }
        return result;
    }

    /**
     * Parses the child elements in document order, each by the field parser of its name; one
     * element may give several fields.
     *
     * @throws ParseException on an element no field parser is registered for
     */
    public static List<IdentityField> parseFields(Element fieldsElement) throws ParseException {
        List<IdentityField> result = new ArrayList<IdentityField>();
        for (Element item : getChildElements(fieldsElement)) {
            FieldParser parser = ScenarioParserW3C.getFieldsMap().get(item.getNodeName());
            if (parser == null) {
                throw new ParseException("Unknown item type: " + item.getNodeName());
            }
            result.addAll(parser.parse(item));
        }
        return result;
    }
}
