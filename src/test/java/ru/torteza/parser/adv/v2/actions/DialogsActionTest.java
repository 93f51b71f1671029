/*
 * Checks that DialogsAction turns a dialog element into a DialogAction. Each test builds a DOM
 * element from an XML string through parse and passes it with a fresh ParserContext to
 * DialogsAction.parse. One test reads the type, message parameters, timeout and action map of a
 * full dialog. The other expects a ParseException when the actions child is absent.
 */
package ru.torteza.parser.adv.v2.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ParserContext;

class DialogsActionTest {

    /**
     * Encodes the text as UTF-8 bytes, parses it with the JDK's default DOM builder and returns
     * the root element, the same Element type a parsed file would give.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void readsTheDialogWithItsTrimmedMessageParamsAndActions() throws Exception {
        // The mess-params value " a, ,b " has padding and a blank middle entry. The expected list
        // ["a", "b"] shows that each entry is trimmed and blank entries are dropped.
        Element el = parse("<dialog type=\"Info\" title=\"T\" message=\"Hi {0}\" mess-params=\" a, ,b \""
                + " timeout=\"15\" default=\"ok\"><actions><action type=\"OK\" title=\"Ok\"/></actions></dialog>");
        DialogAction action = (DialogAction) new DialogsAction().parse(el, new ParserContext());
        assertEquals(DialogType.Info, action.getType());
        assertEquals(Arrays.asList("a", "b"), action.getMessParams());
        assertEquals(15, action.getTimeout());
        assertNotNull(action.getActionMap());
    }

    @Test
    void aDialogWithoutActionsIsRefused() throws Exception {
        Element el = parse("<dialog type=\"Info\" message=\"m\" timeout=\"5\"/>");
        // It has the same kind of attributes as the first test but no actions child, which is what
        // the refusal depends on.
        assertThrows(ParseException.class, () -> new DialogsAction().parse(el, new ParserContext()));
    }
}
