/*
 * Shared lookups for validator factories. By name, it returns the first descendant with that tag
 * via getElementsByTagName, or null. By index, it casts without a check, so callers test the node
 * type first.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseConcreteFactory implements ValidatorFactory {

    protected Element getElement(Element root, String name){
       NodeList nl;
       if ((nl=root.getElementsByTagName(name)).getLength()>0)
           return (Element)nl.item(0);
       else
           return null;
    }

    protected  Element getElement(NodeList nl, int i){
        return (Element)nl.item(i);
    }

}
