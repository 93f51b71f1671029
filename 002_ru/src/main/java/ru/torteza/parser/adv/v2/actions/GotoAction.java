/*
 * Maps a goto element to a Goto action with a target and an optional conditional expression.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.Goto;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "goto")
public class GotoAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        String target = getAttribute(element, "target");
        String exp = getAttribute(element, "expression");
        Goto res = new Goto(target);
        // target-else is read only when an expression is present. Without an expression it is
        // ignored even if set, and the Goto keeps its single target.
        if (exp != null) {
            res.setExpression(exp);
            res.setTargetElse(getAttribute(element, "target-else"));
        }

        return res;
    }
}
