/*
 * Builds the action and field model of a scenario from DOM elements by sending each child element,
 * according to its tag name, to a parser registered in the static maps of ScenarioParserW3C.
 * createActionMap reads the "actions" container: each "action" becomes an Action whose steps come
 * from createActionSequence, and each "goto-action" becomes an Action with a single Goto step.
 * getFieldList uses the same tag-name lookup for field elements and merges what each parser
 * returns into one list. An unregistered tag name stops parsing with ParseException.
 */
package ru.torteza.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.simple.Goto;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.adv.v2.ParserContext;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;
import ru.torteza.parser.adv.v2.actions.ParseAction;
import ru.torteza.parser.adv.v2.fields.FieldParser;

/**
 * Вспомогательный класс парсера сценариев.
 */
public final class ScenarioHelper {
    /**
     * Формирование списка действий.
     */
    public static ActionMap createActionMap(Element parentElement, ParserContext context) throws ParseException {
        // With no "actions" child the caller gets null, not an empty ActionMap.
        Element actionsElement = ParserHelper.getElement(parentElement, "actions");
        if (actionsElement == null) {
            return null;
        }
        List<Element> actionElements = ParserHelper.getElements(actionsElement, "action");
        List<Element> gotoElements = ParserHelper.getElements(actionsElement, "goto-action");
        // An "actions" container that has neither kind of child also gives null.
        if (actionElements.isEmpty() && gotoElements.isEmpty()) {
            return null;
        }
        List<Action> actionList = new ArrayList<Action>();
        for (Element el : actionElements) {
            // The type is lowercased, so "Next" and "next" give the same action type.
            String type = ParserHelper.getAttribute(el, "type").toLowerCase();
            String title = ParserHelper.getAttribute(el, "title");
            String titleId = ParserHelper.getAttribute(el, "title-id");
            Action act = new Action(type, title, titleId);
            act.setSequence(createActionSequence(el, context));
            actionList.add(act);
        }
        // Goto actions are appended only after all plain actions, so the XML order action A, goto
        // G, action B gives the list [A, B, G].
        for (Element el : gotoElements) {
            String type = ParserHelper.getAttribute(el, "type").toLowerCase();
            String title = ParserHelper.getAttribute(el, "title");
            String target = ParserHelper.getAttribute(el, "target");
            String titleId = ParserHelper.getAttribute(el, "title-id");
            Action act = new Action(type, title, titleId);
            List<ActionElement> result = new ArrayList<ActionElement>();
            // The target attribute goes into the Goto without any check, and the sequence always
            // holds exactly this one step.
            result.add(new Goto(target));
            act.setSequence(result);
            actionList.add(act);
        }
        return new ActionMap(actionList);
    }

    /**
     * Формирование последовательности действий.
     */
    public static List<ActionElement> createActionSequence(Element parentElement, ParserContext context) throws ParseException {
        // Each child element becomes one step, in document order.
        List<Element> elements = ParserHelper.getChildElements(parentElement);
        List<ActionElement> result = new ArrayList<ActionElement>();
        for (Element item : elements) {
            // The lookup uses the raw node name, with no lowercasing and including any namespace
            // prefix, so it must match the registered key exactly.
            final ParseAction type = ScenarioParserW3C.getActionsMap().get(item.getNodeName());
            if (type == null) {
                // A single unrecognised child aborts the whole sequence.
                throw new ParseException("Unknown type of item: " + item.getNodeName());
            }
            result.add(type.parse(item, context));
        }
        return result;
    }

    /**
     * Формирование списка полей.
     */
    public static List<IdentityField> getFieldList(Element fieldsElement) throws ParseException {
        List<IdentityField> result = new ArrayList<IdentityField>();
        // getChildNodes also returns text and comment nodes, so only element nodes are sent to a
        // parser.
        NodeList nList = fieldsElement.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
            Node nNode = nList.item(i);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                final FieldParser type = ScenarioParserW3C.getFieldsMap().get(nNode.getNodeName());
                if (type == null) {
                    throw new ParseException("Unknown item type: " + nNode.getNodeName());
                }
                // One field element can yield several fields, and addAll merges them in order.
                result.addAll(type.parse((Element) nNode));
            }
        }
        return result;
    }
}
