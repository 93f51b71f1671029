/*
 * Builds an OpenUrl action from an open-url element. It fills defaults for encoding, target and
 * HTTP method and collects param children into a map.
 */
package ru.torteza.parser.adv.v2.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.OpenUrl;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "open-url")
public class OpenUrlAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        OpenUrl openUrl = new OpenUrl();
        openUrl.setUrl(getAttribute(element, "url"));
        String encoding = getAttribute(element, "encoding");
        // Without an encoding attribute the action uses "UTF-8".
        openUrl.setEncoding(encoding != null ? encoding : "UTF-8");
        String target = getAttribute(element, "target");
        // Target and method are upper-cased before valueOf, so "self" and "SELF" match the same
        // constant; absent values default to SELF and GET.
        if (target != null) {
            OpenUrlTarget openUrlTarget = OpenUrlTarget.valueOf(target.toUpperCase());
            openUrl.setTarget(openUrlTarget);
        } else {
            openUrl.setTarget(OpenUrlTarget.SELF);
        }
        String method = getAttribute(element, "method");
        if (method != null) {
            MethodType methodType = MethodType.valueOf(method.toUpperCase());
            openUrl.setMethodType(methodType);
        } else {
            openUrl.setMethodType(MethodType.GET);
        }

        // Each param child maps its id to its from attribute. With a repeated id the later child
        // overwrites the earlier entry, and an element with no param children gets an empty map.
        Map<String, String> params = new HashMap<>();
        List<Element> elements = getElements(element, "param");
        for (Element elem : elements) {
            params.put(getAttribute(elem, "id"), getAttribute(elem, "from"));
        }
        openUrl.setParams(params);

        return openUrl;
    }
}
