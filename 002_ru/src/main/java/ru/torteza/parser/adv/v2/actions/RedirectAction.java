/*
 * Maps a redirect element to a Redirect action with a target and an optional list of parameter
 * names.
 */
package ru.torteza.parser.adv.v2.actions;

import java.util.Arrays;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.Redirect;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "redirect")
public class RedirectAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {

        Redirect redirect = new Redirect(getAttribute(element, "target"));
        String params = getAttribute(element, "params");
        // params is split on commas without trimming, so "a,,b" gives [a, "", b] and trailing
        // empty entries are dropped by split. An absent attribute leaves the list unset.
        if (params != null) {
            redirect.setParams(Arrays.asList(params.split(",")));
        }

        return redirect;
    }
}
