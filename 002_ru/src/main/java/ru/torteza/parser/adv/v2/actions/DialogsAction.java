/*
 * Builds a DialogAction from a dialog element by collecting message parameter keys, the nested
 * actions section and the display attributes. The nested actions are parsed through ElementParsers
 * with the same context, and parsing stops if they are absent.
 */
package ru.torteza.parser.adv.v2.actions;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ElementParsers;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "dialog")
public class DialogsAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) throws ParseException {

        List<String> keys = new ArrayList<>();

        // The DOM getAttribute returns an empty string for a missing attribute, so an absent
        // mess-params skips the loop.
        String params = element.getAttribute("mess-params");
        if (!params.isEmpty()) {
            String[] arr = params.split(",");

            // Each comma-separated entry is trimmed and blank entries are dropped, e.g. " a, ,b "
            // yields [a, b].
            for (String key : arr) {
                String trim = key.trim();
                if (!trim.isEmpty()) {
                    keys.add(trim);
                }
            }
        }
        ActionMap actionMap = ElementParsers.parseActions(element, context);
        // A dialog without an actions section cannot be built; this is the only explicit check in
        // the method.
        if (actionMap == null) {
            throw new ParseException("Dialog. Section 'actions' not found");
        }
        // type, title, title-id, timeout and default are read straight from the DOM, while
        // message-id goes through the inherited helper; the first constructor argument is always
        // null.
        return new DialogAction(
                null,
                DialogType.valueOf(element.getAttribute("type")),
                element.getAttribute("title"),
                element.getAttribute("title-id"),
                getMessage(element),
                getAttribute(element, "message-id"),
                keys,
                Integer.parseInt(element.getAttribute("timeout")),
                element.getAttribute("default"),
                actionMap
        );
    }
}
