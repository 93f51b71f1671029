/*
 * Builds one text field. prefillField first sets the shared attributes, including the id, which
 * getMaxLen and the validator check then use with the global scenario parameters. Optional
 * formatter, filter, data-formatter and modificator children go to their factories, with the void
 * filter and void modificator as fallbacks.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.Validator;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;
import ru.torteza.parser.factory.KeyboardFactory;
import ru.torteza.parser.factory.filter.FilterFactory;
import ru.torteza.parser.factory.formatter.FormatterFactory;
import ru.torteza.parser.factory.modificator.ModificatorFactory;
import ru.torteza.parser.factory.validator.ValidatorCreatingException;
import ru.torteza.parser.factory.validator.ValidatorDispatcher;

@FieldComponent(name = "text-field")
public final class TextFieldParser extends FieldParser {
    /**
     * Takes the validator child and lets ValidatorDispatcher build it, then has checkValidator vet
     * the result against the field name and the scenario parameters. Creation failures are
     * rewrapped as ParseException.
     */
    private Validator parseValidator(Element element, String name) throws ParseException {
        try {
            Element verify = getElement(element, "validator");
            Validator validator = ValidatorDispatcher.createAdvValidator(verify);
            return checkValidator(validator, name, ScenarioParserW3C.getParams());
        } catch (ValidatorCreatingException ex) {
            throw new ParseException(ex);
        }
    }

    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        TextField tf = new TextField();
        
        prefillField(tf, field);
        tf.setFlags(getFlags(field));

        tf.setDefaultValue(getAttribute(field, "default"));
        tf.setExampleValue(getAttribute(field, "example"));
        tf.setErrorMessage(getErrorMessage(field));
        
        tf.setPrefix(getAttribute(field, "prefix"));
        tf.setPostfix(getAttribute(field, "postfix"));
        
        // This call needs the id that prefillField set above, so it must come after it.
        tf.setMaxLength(getMaxLen(field, tf.getId(), ScenarioParserW3C.getParams()));
        tf.setKeyboard(KeyboardFactory.createKeyboardStrict(field));
        
        // Boolean.parseBoolean is true only for "true" ignoring case; an absent attribute gives
        // false.
        tf.setSecure(Boolean.parseBoolean(getAttribute(field, "secure")));
        tf.setReadOnly(Boolean.parseBoolean(getAttribute(field, "read-only")));
        tf.setFailRegex(getAttribute(field, "fail-regex"));
        tf.setExist(isExist(field));
        
        // The void filter is the default and is replaced below only when a filter child exists.
        tf.setFilter(new VoidFilter());
        
        // The optional sections are looked up first, and each is null when absent.
        Element fmtEl = getElement(field, "formatter");
        Element filterEl = getElement(field, "filter");
        Element dataFmtEl = getElement(field, "data-formatter");
        // The validator is built before the modificator and formatters, so a validator error stops
        // parsing before those factories run.
        tf.setValidator(parseValidator(field, tf.getId()));
        Element modifSection = getElement(field, "modificator");
        Modificator modificator = ModificatorFactory.createModificatorByType(modifSection);
        // A null from the factory falls back to the void modificator, so the field never carries a
        // null modificator.
        if (modificator != null) {
            tf.setModificator(modificator);
        } else {
            tf.setModificator(new VoidModificator());
        }
        // The formatter is optional and stays unset when its element is absent; without a
        // data-formatter element the factory gives the default of adv.formatter.default, if any.
        if (fmtEl != null) {
            tf.setFormatter(FormatterFactory.createFormatterByType(fmtEl));
        }
        if (filterEl != null) {
            tf.setFilter(FilterFactory.createFilterAlt(filterEl));
        }
        tf.setDataFormatter(FormatterFactory.createFormatterByType(dataFmtEl));
        return Collections.singletonList(tf);
    }
}
