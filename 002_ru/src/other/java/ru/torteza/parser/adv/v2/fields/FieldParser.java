/*
 * Shared base for field parsers: subclasses implement parse, and prefillField copies the common
 * attributes from an element into an IdentityField. These cover help, id, group, titles, messages,
 * on-top, exist, flags, width and icon. Of the helpers defined here, getId is the one that throws
 * on bad input.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseException;

public abstract class FieldParser extends BaseElementParser {

    public abstract List<? extends IdentityField> parse(Element element) throws ParseException;

    protected String getId(Element element) throws ParseException {
        String id = getNotNullAttribute(element, "id", "Field id not set");
        // The whole id must match the pattern, so its first character has to be an ASCII letter:
        // "a1" passes, while "1a" and "_a" are rejected.
        if (!id.matches("^[a-zA-Z].*$"))
            throw new ParseException("The variable name must begin with an English letter");
        return id;
    }

    /*поле для проверки наличия ключа в транзакции*/
    protected boolean getExist(Element element) {
        // Boolean.valueOf yields true only for "true" in any letter case. A missing attribute or
        // any other text gives false.
        return Boolean.valueOf(this.getAttribute(element, "exist")).booleanValue();
    }

    protected String getErrorMessage(Element element) {
        Element help = getElement(element, "error-message");
        if (help == null) {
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
        f.setExist(getExist(element));
        f.setFlags(getFlags(element));
        f.setWidth(getWidth(element));
        f.setIcon(getAttribute(element,"icon"));
    }

}
