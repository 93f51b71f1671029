/*
 * Builds a barcode scanner model from an XML configuration element. createScanner finds the
 * barcode-scanner section and copies its flags onto the scanner. It then reads the barcode-parser
 * child and, by its type attribute, hands off to a builder that sets the scanner's parser. Three
 * types are handled: regex rules, fixed block positions, and a parser with no configuration. A
 * missing element or section yields null, while a missing parser section or an unknown type raises
 * ParseException.
 */
package ru.torteza.parser.factory;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.field.barcode.BlockInit;
import ru.torteza.input.model.field.barcode.BlockParser;
import ru.torteza.input.model.field.barcode.BlockRule;
import ru.torteza.input.model.field.barcode.RegexInit;
import ru.torteza.input.model.field.barcode.RegexParser;
import ru.torteza.input.model.field.barcode.RegexRule;
import ru.torteza.input.model.field.barcode.mur.ERCParser;
import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.factory.modificator.ModificatorFactory;

public class BarcodeFactory extends BaseElementParser {

    /**
     * Values of the barcode-parser type attribute that createScanner switches on.
     */
    public static final String REGEX = "regex";
    public static final String BLOCK = "block";
    public static final String MURMANSK_ERC = "murmansk-erc";

    /**
     * Returns null rather than failing when there is no element or no barcode-scanner section, so
     * callers must treat null as no scanner.
     */
    public static BarcodeScanner createScanner(Element element) throws ParseException {
        if (element == null) {
            return null;
        }
        Element section = getElement(element, "barcode-scanner");
        if (section == null) {
            return null;
        }
        BarcodeScanner scanner = new BarcodeScanner();
        scanner.setOnSuccess(getAttribute(section, "on-success"));
        // Boolean.parseBoolean gives true only for a case-insensitive "true"; any other text, or
        // null, yields false.
        scanner.setShowError(Boolean.parseBoolean(getAttribute(section, "show-error")));
        scanner.setDisableButtonNext(Boolean.parseBoolean(getAttribute(section, "disable-next")));

        Element parserSection = getNotNullElement(section, "barcode-parser", "Barcode parser is not defined");
        String type = getAttribute(parserSection, "type");

        // An instance is created because the per-type builders are instance methods; it holds no
        // state of its own between calls.
        BarcodeFactory barcodeFactory = new BarcodeFactory();
        if (BLOCK.equals(type)) {
            barcodeFactory.createBlock(scanner, parserSection);
        } else if (REGEX.equals(type)) {
            barcodeFactory.createRegex(scanner, parserSection);
        } else if (MURMANSK_ERC.equals(type)) {
            barcodeFactory.createMurmanskErc(scanner);
        } else {
            throw new ParseException("Barcode parser type is not defined");
        }

        return scanner;
    }

    /**
     * Each rule becomes a RegexRule with its key, titles, regex and flags, kept in document order;
     * the validate attribute of the rules element goes to RegexInit together with the rules.
     */
    private void createRegex(BarcodeScanner scanner, Element parserSection) {
        List<RegexRule> regexRules = new LinkedList<RegexRule>();
        Element rules = getElement(parserSection, "rules");
        List<Element> ruleList = getElements(rules, "rule");
        for (Element rule : ruleList) {
            String key = getAttribute(rule, "key");
            String title = getAttribute(rule, "title");
            String titleId = getAttribute(rule, "title-id");
            String regex = getAttribute(rule, "regex");

            RegexRule rRule = new RegexRule(key, title, titleId, regex, getFlags(rule));
            rRule.setBind(Boolean.parseBoolean(rule.getAttribute("is-bind")));

            // These use the DOM getAttribute directly, which returns an empty string for an absent
            // attribute, so the isEmpty checks skip unset conversions; non-numeric text makes
            // parseInt throw NumberFormatException.
            String convertFrom = rule.getAttribute("convert-from");
            String convertTo = rule.getAttribute("convert-to");

            if (!convertFrom.isEmpty()) {
                rRule.setConvertFrom(Integer.parseInt(convertFrom));
            }

            if (!convertTo.isEmpty()) {
                rRule.setConvertTo(Integer.parseInt(convertTo));
            }

            Element modifEl = getElement(rule, "modificator");
            Modificator modificator = ModificatorFactory.createUni(modifEl);
            // A rule with no modificator element content gets a VoidModificator, so every rule
            // ends up holding a modificator.
            if (modificator != null) {
                rRule.setModificator(ModificatorFactory.createUni(modifEl));
            } else {
                rRule.setModificator(new VoidModificator());
            }
            regexRules.add(rRule);
        }

        RegexInit ri = new RegexInit(rules.getAttribute("validate"),
                regexRules.toArray(new RegexRule[regexRules.size()]));
        scanner.setParser(new RegexParser(ri));
    }

    /**
     * Unlike createRegex, a missing rules element is tolerated here: the scanner is then left
     * without a parser.
     */
    private void createBlock(BarcodeScanner scanner, Element parserSection) {
        Element rules = getElement(parserSection, "rules");
        if (rules != null) {
            List<Element> rulesList = getElements(rules, "rule");

            List<BlockRule> blockRules = new LinkedList<BlockRule>();
            for (Element rule : rulesList) {
                String key = getAttribute(rule, "key");
                String title = getAttribute(rule, "title");
                String titleId = getAttribute(rule, "title-id");
                // begin and end must parse as integers, otherwise NumberFormatException escapes
                // this method.
                int begin = Integer.parseInt(getAttribute(rule, "begin"));
                int end = Integer.parseInt(getAttribute(rule, "end"));

                blockRules.add(new BlockRule(key, title, getFlags(rule), begin, end, titleId));
            }
            BlockInit bi = new BlockInit(blockRules.toArray(new BlockRule[blockRules.size()]));
            BlockParser bp = new BlockParser(bi);
            scanner.setParser(bp);
        }
    }

    private void createMurmanskErc(BarcodeScanner scanner) {
        scanner.setParser(new ERCParser());
    }
}
