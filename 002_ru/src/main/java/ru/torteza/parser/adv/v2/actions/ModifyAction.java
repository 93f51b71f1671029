/*
 * Builds a Modify action from a modify element by filling two InputElement objects. The target
 * comes from t-prefixed attributes and the value from v-prefixed ones, and the source key, flags
 * and flags-action are then attached.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.Modify;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "modify")
public class ModifyAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        // The target side reads the key, key title, original value, value and value title, but no
        // title ids.
        final InputElement targetIe = new InputElement();
        targetIe.setKey(getAttribute(element, "t-key"));
        targetIe.setKeyTitle(getAttribute(element, "t-key-title"));
        targetIe.setOriginalValue(getAttribute(element, "t-original-value"));
        targetIe.setValue(getAttribute(element, "t-value"));
        targetIe.setValueTitle(getAttribute(element, "t-value-title"));
        // The value side also reads v-key-title-id and v-value-title-id, so title ids are set only
        // on the value element.
        final InputElement valueIe = new InputElement();
        valueIe.setKey(getAttribute(element, "v-key"));
        valueIe.setKeyTitle(getAttribute(element, "v-key-title"));
        valueIe.setKeyTitleId(getAttribute(element, "v-key-title-id"));
        valueIe.setOriginalValue(getAttribute(element, "v-original-value"));
        valueIe.setValue(getAttribute(element, "v-value"));
        valueIe.setValueTitle(getAttribute(element, "v-value-title"));
        valueIe.setValueTitleId(getAttribute(element, "v-value-title-id"));

        final Modify modify = new Modify();
        modify.setSrcKey(getAttribute(element, "src-key"));
        modify.setTarget(targetIe);
        modify.setValue(valueIe);
        // Flags come from the inherited getFlags, while flags-action is stored as raw text with no
        // validation here.
        modify.setFlags(getFlags(element));
        modify.setFlagAction(getAttribute(element, "flags-action"));

        return modify;
    }
}
