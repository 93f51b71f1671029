/*
 * Builds one TextField from a text-field element: plain attributes, max length, keyboard, display
 * and data formatters, input filter, validator and a modificator. The parse flags from the
 * package's FormParser feed both the max length and the validator step.
 */
package ru.torteza.parser.uni.elements;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.Validator;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ValueTag;
import ru.torteza.parser.factory.KeyboardFactory;
import ru.torteza.parser.factory.filter.FilterFactory;
import ru.torteza.parser.factory.formatter.FormatterFactory;
import ru.torteza.parser.factory.modificator.ModificatorFactory;
import ru.torteza.parser.factory.validator.ValidatorCreatingException;
import ru.torteza.parser.factory.validator.ValidatorDispatcher;

@ValueTag(name = "text-field")
final class TextFieldParser extends FieldParser {

	@Override
	public final List<? extends IdentityField> parse(ParserContext context, Element element) throws ParseException {
		try {
			TextField tf = new TextField();
			prefillField(tf, element);
			tf.setDefaultValue(getAttribute(element, "default"));
			tf.setExampleValue(getAttribute(element, "example"));
			tf.setPrefix(getAttribute(element, "prefix"));
			tf.setPostfix(getAttribute(element, "postfix"));
			// Runs after prefillField so tf.getId() reflects what that step filled in; the same
			// holds for the validator below.
			tf.setMaxLength(getMaxLen(element, tf.getId(), FormParser.getParams()));
			tf.setSecure(Boolean.parseBoolean(getAttribute(element, "secure")));
			tf.setReadOnly(Boolean.parseBoolean(getAttribute(element, "read-only")));
			tf.setFailRegex(getAttribute(element, "fail-regex"));
			tf.setKeyboard(KeyboardFactory.createKeyboard(element));
			tf.setFlags(getFlags(element));
			tf.setIcon(getAttribute(element, "icon"));
			final Element splitEl = getElement(element, "split");
			final Element splitDataEl = getElement(element, "split-data");
			final Element filterSection = getElement(element, "filter");
			// Formatters are set only when the factory returns one, so otherwise the field keeps
			// what it had; the filter, by contrast, is set even when the factory returns null.
			Formatter frm = FormatterFactory.createFormatter(splitEl);
			if (frm != null) {
				tf.setFormatter(frm);
			}
			frm = FormatterFactory.createFormatter(splitDataEl);
			if (frm != null) {
				tf.setDataFormatter(frm);
			}
			tf.setFilter(FilterFactory.createFilter(filterSection));
			tf.setValidator(createValidator(element, tf.getId()));
			final Element modifEl = getElement(element, "replaces");
			Modificator mod = ModificatorFactory.createModificator(modifEl);
			if (mod != null) {
				tf.setModificator(mod);
			} else {
				tf.setModificator(new VoidModificator());
			}
			return Collections.singletonList(tf);
		} catch (NumberFormatException ex) {
			throw new ParseException(ex);
		}
	}

	/**
	 * Builds the validator from the nested verify element and passes it through checkValidator
	 * with the field name and flags; a ValidatorCreatingException becomes ParseException.
	 */
	private Validator createValidator(Element element, String name) throws ParseException {
		try {
			final Element verify = getElement(element, "verify");
			Validator validator = ValidatorDispatcher.createUniValidator(verify);
			return checkValidator(validator, name, FormParser.getParams());
		} catch (ValidatorCreatingException ex) {
			throw new ParseException(ex);
		}
	}

}
