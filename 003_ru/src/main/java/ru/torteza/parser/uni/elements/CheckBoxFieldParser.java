/*
 * Builds one CheckBoxField from a checkbox-field element, including its off-state message and help
 * texts.
 */
package ru.torteza.parser.uni.elements;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ValueTag;

@ValueTag(name = "checkbox-field")
public final class CheckBoxFieldParser extends FieldParser {

	@Override
	public final List<? extends IdentityField> parse(ParserContext context, Element element) throws ParseException {
		CheckBoxField cbf = new CheckBoxField();
		prefillField(cbf, element);
		cbf.setDefaultValue(getAttribute(element, "default"));
		cbf.setReadOnly(Boolean.parseBoolean(getAttribute(element, "read-only")));
		cbf.setMessageOff(getAttribute(element, "message-off"));
		cbf.setMessageOffId(getAttribute(element, "message-off-id"));
		cbf.setText(getAttribute(element, "text"));
		cbf.setHelpOff(getHelp(element, "help-off"));
		cbf.setHelpOffId(getHelpOffId(element));
		// Required unless the attribute is "false" in any case, so a missing attribute means
		// required.
		cbf.setRequired(!"false".equalsIgnoreCase(getAttribute(element, "required")));
		cbf.setFlags(getFlags(element));
		return Collections.singletonList(cbf);
	}

	/**
	 * Returns the id attribute of the nested help-off element, or null when there is no such
	 * element.
	 */
	private static String getHelpOffId(Element element) {
		final Element help = getElement(element, "help-off");
		if (help != null) {
			return getAttribute(help, "id");
		}
		return null;
	}

}
