/*
 * Builds one checkbox field. prefillField sets the shared attributes, and the parser then adds the
 * default value, the off-state message and help, the text, and the required and read-only flags.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;

@FieldComponent(name = "checkbox-field")
public final class CheckBoxFieldParser extends FieldParser {
    /**
     * Returns the id attribute of the help-off child, or null when that child is absent, so a
     * missing section is not an error.
     */
    private static String getHelpOffId(Element element) {
        Element helpOff=getElement(element,"help-off");
        if (helpOff==null) {
            return null;
        }
        return getAttribute(helpOff,"id");
    }

    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        CheckBoxField cbf = new CheckBoxField();
        prefillField(cbf,field);
        cbf.setFlags(getFlags(field));

        String defaultValue = getAttribute(field, "default");
        cbf.setDefaultValue(defaultValue);

        cbf.setMessageOff(getAttribute(field,"message-off"));
        cbf.setMessageOffId(getAttribute(field,"message-off-id"));
        cbf.setText(getAttribute(field,"text"));

        cbf.setHelpOff(getHelp(field, "help-off"));
        cbf.setHelpOffId(getHelpOffId(field));

        String reqAttr= getAttribute(field,"required");
        // Any value other than "false", in any case, counts as required: "False" gives false, but
        // "no" gives true.
        cbf.setRequired(!"false".equalsIgnoreCase(reqAttr)); //undefined is true

        // Boolean.parseBoolean is true only for "true" ignoring case.
        cbf.setReadOnly(Boolean.parseBoolean(getAttribute(field,"read-only")));
        cbf.setExist(isExist(field));
        return Collections.singletonList(cbf);
    }
}
