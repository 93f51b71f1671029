/*
 * Central dispatcher that maps a validator element's type attribute to a concrete validator. Regex
 * (also the default when type is absent), gin2s, range, or, and, js and custom each go to a
 * factory with separate universal and advanced methods. The remaining types need no configuration
 * and are built by getGenericValidator for both formats. AndFactory calls back into these methods
 * for its children, so nested definitions recurse through here.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.CbcValidator;
import ru.torteza.input.model.field.text.EmptyValidator;
import ru.torteza.input.model.field.text.IbanIso7064Validator;
import ru.torteza.input.model.field.text.LuhnValidator;
import ru.torteza.input.model.field.text.Mod11Validator;
import ru.torteza.input.model.field.text.Mod11v2Validator;
import ru.torteza.input.model.field.text.Validator;
import ru.torteza.input.model.field.text.VoucherValidator;
import ru.torteza.parser.BaseElementParser;

public class ValidatorFactory extends BaseElementParser {

    /**
     * Type names are compared with equals, so matching is case-sensitive: "Regex" matches nothing
     * and ends in the unknown-type exception.
     */
    public static final String REGEX = "regex";
    public static final String GIN2S = "gin2s";
    public static final String LUHN = "luhn";
    public static final String RANGE = "range";
    public static final String OR = "or";
    public static final String AND = "and";
    public static final String CBC = "cbc";
    public static final String VOUCHER = "voucher";
    public static final String JS = "js";
    public static final String EMPTY = "empty";
    public static final String CUSTOM = "custom";
    public static final String MOD11 = "mod11";
    public static final String MOD11v2 = "mod11v2";
    public static final String IBAN = "ibaniso7064";

    public static Validator createUni(Element element) throws ValidatorCreatingException {
        String type = getValidatorType(element);

        // An element without a type attribute is treated as regex, so plain regex definitions need
        // no type.
        if (type == null || REGEX.equals(type)) {
            return new RegexFactory().createUni(element);
        }

        if (GIN2S.equals(type)) {
            return new Gin2sFactory().createUni(element);
        }
        if (RANGE.equals(type)) {
            return new RangeFactory().createUni(element);
        }
        if (OR.equals(type)) {
            return new OrFactory().createUni(element);
        }
        if (AND.equals(type)) {
            return new AndFactory().createUni(element);
        }
        if (JS.equals(type)) {
            return new JsFactory().createUni(element);
        }
        if (CUSTOM.equals(type)) {
            return new CustomFactory().createUni(element);
        }
        // Types not handled above fall through to the validators that take no parameters, or fail
        // there.
        return getGenericValidator(type);
    }

    public static Validator createAdv(Element element) throws ValidatorCreatingException {
        String type = getValidatorType(element);

        // The order matches createUni, so a type resolves to the same factory in both formats;
        // only the element layout that is read differs.
        if (type == null || REGEX.equals(type)) {
            return new RegexFactory().createAdv(element);
        }

        if (GIN2S.equals(type)) {
            return new Gin2sFactory().createAdv(element);
        }
        if (RANGE.equals(type)) {
            return new RangeFactory().createAdv(element);
        }
        if (OR.equals(type)) {
            return new OrFactory().createAdv(element);
        }
        if (AND.equals(type)) {
            return new AndFactory().createAdv(element);
        }
        if (JS.equals(type)) {
            return new JsFactory().createAdv(element);
        }
        if (CUSTOM.equals(type)) {
            return new CustomFactory().createAdv(element);
        }
        return getGenericValidator(type);
    }

    /**
     * Builds validators that read nothing from the element, so the same validator class serves
     * both formats; type "luhn" gives a new LuhnValidator.
     */
    private static Validator getGenericValidator(String type) throws ValidatorCreatingException {
        if (EMPTY.equals(type)) {
            return new EmptyValidator();
        }
        if (CBC.equals(type)) {
            return new CbcValidator();
        }
        if (LUHN.equals(type)) {
            return new LuhnValidator();
        }
        if (IBAN.equals(type)) {
            return new IbanIso7064Validator();
        }
        if (MOD11.equals(type)) {
            return new Mod11Validator();
        }
        if (MOD11v2.equals(type)) {
            return new Mod11v2Validator();
        }
        if (VOUCHER.equals(type)) {
            return new VoucherValidator();
        }

        // The message carries the unmatched type, such as "Unknown validator type: mod10".
        throw new ValidatorCreatingException("Unknown validator type: " + type);
    }

    /**
     * Rejects a null element with ValidatorCreatingException, so both entry points report a
     * missing definition as the same checked failure.
     */
    private static String getValidatorType(Element element) throws ValidatorCreatingException {
        if (element == null) {
            throw new ValidatorCreatingException("Validator is not set");
        }
        return getAttribute(element, "type");
    }
}
