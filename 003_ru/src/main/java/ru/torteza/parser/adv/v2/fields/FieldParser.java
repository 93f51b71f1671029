/*
 * Base for field parsers. parse returns a list so that one element can yield several fields, and
 * static helpers read id, exist and error-message for subclasses. prefillField applies the
 * attributes that most fields share, and it fails early when the id is bad.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

public abstract class FieldParser extends ElementParser {
    public abstract List<? extends IdentityField> parse(Element context) throws ParseException;

    /**
     * The id is required and must start with an ASCII letter: "amount1" passes, "1amount" throws.
     */
    protected static String getId(Element element) throws ParseException {
        String id = getNotNullAttribute(element, "id", "Field id not set");
        if (!id.matches("^[a-zA-Z].*$")) {
            throw new ParseException("The variable name must begin with an English letter");
        }
        return id;
    }
    
    /**
     * Boolean.valueOf is true only for "true" ignoring case, so an absent attribute gives false.
     */
    protected static boolean isExist(Element element) {
        return Boolean.valueOf(getAttribute(element, "exist"));
    }
    /**
     * Returns the text content of the error-message child, or null when there is no such child.
     */
    protected static String getErrorMessage(Element element) {
        Element help;
        if ((help=getElement(element, "error-message"))==null) {
            return null;
        }
        return help.getTextContent();
    }
    
    @Override
    protected void prefillField(IdentityField f, Element element) throws ParseException {
        f.setHelpSoftwareTypeMap(getHelp(element));
        f.setHelpId(getHelpId(element));
        f.setId(getId(element));
        f.setGroupId(getGroupId(element));
        f.setTitle(getAttribute(element, "title"));
        f.setTitleId(getAttribute(element, "title-id"));
        f.setMessage(getAttribute(element, "message"));
        f.setMessageId(getAttribute(element, "message-id"));
        f.setOnTop(getAttribute(element, "on-top"));
        f.setExist(isExist(element));
        f.setFlags(getFlags(element));
        f.setWidth(getWidth(element));
        f.setIcon(getAttribute(element, "icon"));
    }

}
