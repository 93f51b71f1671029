/*
 * Builds a hardware request action from an hdw-request element. The type attribute picks one of
 * five request classes, and each receives the function name, the comma-separated params and the
 * nested actions parsed with the same context. Each recognised type also records its own distinct
 * feature value on the ParserContext before its request is built. An unknown or missing type fails
 * with ParseException.
 */
package ru.torteza.parser.adv.v2.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.hdw.CardDispenserRequest;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderRequest;
import ru.torteza.input.model.advanced.actions.hdw.LockerRequest;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardRequest;
import ru.torteza.input.model.advanced.actions.hdw.WebcamRequest;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ElementParsers;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "hdw-request")
public class HdwRequestAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) throws ParseException {
        String function = getAttribute(element, "function");
        String type = getAttribute(element, "type");
        String params = getAttribute(element, "params");
        List<String> paramValue = null;

        // Entries are split on commas without trimming, so "a, b" gives "a" and " b". The list
        // from Arrays.asList is fixed-size, while the no-params branch yields an empty ArrayList.
        if (params != null) {
            paramValue = Arrays.asList(params.split(","));
        } else {
            paramValue = new ArrayList<>();
        }

        // Nested actions are parsed before the type is checked, so an unknown type still walks the
        // actions section before the exception is thrown.
        ActionMap actionMap = ElementParsers.parseActions(element, context);

        // Type names are compared exactly and case-sensitively, and addFeature runs before the
        // request object is created.
        if ("smart-card".equals(type)) {
            context.addFeature(4);
            return new SmartCardRequest(function, paramValue, actionMap);
        } else if ("card-reader".equals(type)) {
            context.addFeature(1);
            return new CardReaderRequest(function, paramValue, actionMap);
        } else if ("card-dispenser".equals(type)) {
            context.addFeature(2);
            return new CardDispenserRequest(function, paramValue, actionMap);
        } else if ("webcam".equals(type)) {
            context.addFeature(8);
            return new WebcamRequest(function, paramValue, actionMap);
        } else if ("locker".equals(type)) {
            context.addFeature(16);
            return new LockerRequest(function, paramValue, actionMap);
        } else {
            // A null type also lands here and gives a message ending in "null".
            throw new ParseException("HdwRequest.Unknown type of request:" + type);
        }
    }
}
