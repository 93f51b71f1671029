/*
 * Builds a Hash action from a hash element by copying the source and target keys and resolving the
 * method attribute to a Hash.Algorithm.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.Hash;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "hash")
public class HashAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        String src = getAttribute(element, "src-key");
        String target = getAttribute(element, "target-key");
        String strAlgorithm = getAttribute(element, "method");
        // The method text is passed to getByNameIgnoreCase, and its result is stored as returned,
        // with no check in this method.
        Hash.Algorithm algorithm = Hash.Algorithm.getByNameIgnoreCase(strAlgorithm);

        Hash hash = new Hash();
        hash.setSrcKey(src);
        hash.setTargetKey(target);
        hash.setMethod(algorithm);

        return hash;
    }
}
