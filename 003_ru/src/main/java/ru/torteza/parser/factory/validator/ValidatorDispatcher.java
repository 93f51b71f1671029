/*
 * Maps a validator element's type attribute to a Validator. Both public methods share one mapping
 * and differ only in calling createUni or createAdv on the chosen factory. A null type and the
 * types regex, gin2s, range, or, and, js and custom go to a factory that reads the element. Every
 * other type falls through to createByType, which builds a fixed validator without looking at the
 * element. Composite factories call back into these methods for their children, so the recursion
 * ends at leaf types, and a null element is rejected before any lookup.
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
import ru.torteza.parser.ElementParser;

public final class ValidatorDispatcher extends ElementParser {

    /**
     * Type names are compared with equals against the type attribute, so matching is
     * case-sensitive.
     */
    private static String regexType = "regex";
    private static String gin2sType = "gin2s";
    private static String luhnType = "luhn";
    private static String rangeType = "range";
    private static String orType = "or";
    private static String andType = "and";
    private static String cbcType = "cbc";
    private static String voucherType = "voucher";
    private static String jsType = "js";
    private static String emptyType = "empty";
    private static String customType = "custom";
    private static String mod11Type = "mod11";
    private static String mod11v2Type = "mod11v2";
    private static String ibanIso7064Type = "ibaniso7064";

    public static Validator createUniValidator(Element element) throws ValidatorCreatingException {
        String type;
        // Example: type="luhn" matches none of these branches and reaches createByType, which
        // returns a new LuhnValidator; when getAttribute yields null, the element is parsed as
        // regex.
        if ((type = getType(element)) == null || regexType.equals(type)) {
            return new RegexFactory().createUni(element);
        } else if (gin2sType.equals(type)) {
            return new Gin2sFactory().createUni(element);
        } else if (rangeType.equals(type)) {
            return new RangeFactory().createUni(element);
        } else if (orType.equals(type)) {
            return new OrFactory().createUni(element);
        } else if (andType.equals(type)) {
            return new AndFactory().createUni(element);
        } else if (jsType.equals(type)) {
            return new JsFactory().createUni(element);
        } else if (customType.equals(type)) {
            return new CustomFactory().createUni(element);
        } else {
            return createByType(type);
        }
    }

    public static Validator createAdvValidator(Element element) throws ValidatorCreatingException {
        String type;
        if ((type = getType(element)) == null || regexType.equals(type)) {
            return new RegexFactory().createAdv(element);
        } else if (gin2sType.equals(type)) {
            return new Gin2sFactory().createAdv(element);
        } else if (rangeType.equals(type)) {
            return new RangeFactory().createAdv(element);
        } else if (orType.equals(type)) {
            return new OrFactory().createAdv(element);
        } else if (andType.equals(type)) {
            return new AndFactory().createAdv(element);
        } else if (jsType.equals(type)) {
            return new JsFactory().createAdv(element);
        } else if (customType.equals(type)) {
            return new CustomFactory().createAdv(element);
        } else {
            return createByType(type);
        }
    }

    /**
     * Builds validators that need no configuration from the element. Example: type="foo" matches
     * nothing and throws "Unknown validator type: foo"; a null type never reaches here, because
     * both callers route it to regex.
     */
    private static Validator createByType(String type) throws ValidatorCreatingException {
        if (emptyType.equals(type)) {
            return new EmptyValidator();
        } else if (cbcType.equals(type)) {
            return new CbcValidator();
        } else if (luhnType.equals(type)) {
            return new LuhnValidator();
        } else if (ibanIso7064Type.equals(type)) {
            return new IbanIso7064Validator();
        } else if (mod11Type.equals(type)) {
            return new Mod11Validator();
        } else if (mod11v2Type.equals(type)) {
            return new Mod11v2Validator();
        }else if (voucherType.equals(type)) {
            return new VoucherValidator();
        } else {
            throw new ValidatorCreatingException("Unknown validator type: "+type);
        }
    }

    /**
     * A null element ends with ValidatorCreatingException before any attribute is read.
     */
    private static String getType(Element element) throws ValidatorCreatingException{
        if (element == null){
            throw new ValidatorCreatingException("Validator is not set");
        }
        return getAttribute(element, "type");
    }

}
