/*
 * Turns a calc-income element into a CalcIncome action. It copies the source, result key and
 * result title attributes and resolves an optional rounding mode.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.CalcIncome;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "calc-income")
public class CalcIncomeAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        String from = getAttribute(element, "from");
        String key = getAttribute(element, "result-key");
        String title = getAttribute(element, "result-title");
        String roundingStr = getAttribute(element, "rounding");
        // A missing rounding attribute gives Rounding.NONE. Otherwise the text must match an enum
        // constant name exactly, because valueOf is case-sensitive.
        Rounding rounding = roundingStr != null ? Rounding.valueOf(roundingStr) : Rounding.NONE;

        return new CalcIncome(from, key, title, rounding);
    }
}
