/*
 * Builds a BarcodeScanner from the "barcode-scanner" child of a configuration element. It reads
 * the display flags, then requires a "barcode-parser" child whose type attribute selects a block,
 * regex or fixed ERC parser. Block and regex rules come from "rule" elements under "rules", in
 * document order. A missing parser or unknown type raises ParseException, while malformed numbers
 * raise NumberFormatException.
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
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.factory.modificator.ModificatorFactory;

public final class BarcodeScannerFactory extends ElementParser {

    /**
     * Compared with equals against the type attribute, so matching is case-sensitive and "Regex"
     * is rejected.
     */
    private static String REGEX_TYPE = "regex";
    private static String BLOCK_TYPE = "block";
    private static String MURMANSK_ERC_TYPE = "murmansk-erc";

    /**
     * Returns null when the root or its "barcode-scanner" child is absent, rather than throwing.
     */
    public static BarcodeScanner createScanner(final Element root) throws ParseException {
        if (root == null) {
            return null;
        }
        Element barcodeScanEl = getElement(root, "barcode-scanner");
        if (barcodeScanEl == null) {
            return null;
        }
        BarcodeScanner scanner = new BarcodeScanner();
        scanner.setOnSuccess(getAttribute(barcodeScanEl, "on-success"));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other value means false.
        boolean showError = Boolean.parseBoolean(getAttribute(barcodeScanEl, "show-error"));
        scanner.setShowError(showError);
        boolean disableButtonNext = Boolean.parseBoolean(getAttribute(barcodeScanEl, "disable-next"));
        scanner.setDisableButtonNext(disableButtonNext);
        Element parserRoot = getNotNullElement(barcodeScanEl, "barcode-parser", "Barcode parser is not defined");
        String typeParser = getAttribute(parserRoot, "type");
        // setRegexParser is an instance method, and getFlags is called through this instance.
        BarcodeScannerFactory barcodeFactory = new BarcodeScannerFactory();
        if (BLOCK_TYPE.equals(typeParser)) {
            Element rulesElement = getElement(parserRoot, "rules");
            // Without a "rules" element the block branch sets no parser, and the scanner is
            // returned as built so far.
            if (rulesElement != null) {
                List<Element> ruleElements = getElements(rulesElement, "rule");
                List<BlockRule> rules = new LinkedList<>();
                for (Element rule : ruleElements) {
                    String key = getAttribute(rule, "key");
                    String title = getAttribute(rule, "title");
                    String titleId = getAttribute(rule, "title-id");
                    // A missing or non-numeric begin or end throws NumberFormatException out of
                    // this method.
                    int begin = Integer.parseInt(getAttribute(rule, "begin"));
                    int end = Integer.parseInt(getAttribute(rule, "end"));
                    int flags = barcodeFactory.getFlags(rule);
                    rules.add(new BlockRule(key, title, flags, begin, end, titleId));
                }
                BlockInit blockInit = new BlockInit(rules.toArray(new BlockRule[rules.size()]));
                BlockParser blockParser = new BlockParser(blockInit);
                scanner.setParser(blockParser);
            }
        } else if (REGEX_TYPE.equals(typeParser)) {
            barcodeFactory.setRegexParser(scanner, parserRoot);
        } else if (MURMANSK_ERC_TYPE.equals(typeParser)) {
            setErcParser(scanner);
        } else {
            // Any other type, including a missing one, ends parsing here.
            throw new ParseException("Barcode parser type is not defined");
        }
        return scanner;
    }

    /**
     * Builds one RegexRule per rule element, then a RegexInit from the rules element's "validate"
     * attribute and those rules in document order.
     */
    private void setRegexParser(final BarcodeScanner scanner, Element parserRoot) {
        List<RegexRule> rulesArr = new LinkedList<>();
        Element rules = getElement(parserRoot, "rules");
        List<Element> ruleList = getElements(rules, "rule");
        for (Element rule : ruleList) {
            String key = getAttribute(rule, "key");
            String title = getAttribute(rule, "title");
            String titleId = getAttribute(rule, "title-id");
            String regex = getAttribute(rule, "regex");
            int flags = getFlags(rule);
            RegexRule rRule = new RegexRule(key, title, titleId, regex, flags);
            // The DOM getAttribute returns an empty string for a missing attribute, so is-bind
            // defaults to false and convert-from and convert-to are set only when present.
            boolean isBind = Boolean.parseBoolean(rule.getAttribute("is-bind"));
            rRule.setBind(isBind);
            String convertFrom = rule.getAttribute("convert-from");
            String convertTo = rule.getAttribute("convert-to");
            if (!convertFrom.isEmpty()) {
                // A present but non-numeric value throws NumberFormatException.
                rRule.setConvertFrom(Integer.parseInt(convertFrom));
            }
            if (!convertTo.isEmpty()) {
                rRule.setConvertTo(Integer.parseInt(convertTo));
            }
            Element modifEl = getElement(rule, "modificator");
            // A null result gets a VoidModificator instead, so every rule carries some
            // modificator.
            if (ModificatorFactory.createModificator(modifEl) != null) {
                rRule.setModificator(ModificatorFactory.createModificator(modifEl));
            } else {
                rRule.setModificator(new VoidModificator());
            }
            rulesArr.add(rRule);
        }
        RegexInit regexInit = new RegexInit(rules.getAttribute("validate"),
                rulesArr.toArray(new RegexRule[rulesArr.size()]));
        RegexParser regexParser = new RegexParser(regexInit);
        scanner.setParser(regexParser);
    }

    /**
     * Builds the same BlockParser as the block branch of createScanner; without a "rules" element
     * the scanner is left unchanged.
     */
    private void setBlockParser(final BarcodeScanner scanner, Element parserRoot) {
        Element rules = getElement(parserRoot, "rules");
        if (rules != null) {
            List<Element> rulesList = getElements(rules, "rule");
            List<BlockRule> blockRules = new LinkedList<>();
            for (Element rule : rulesList) {
                String key = getAttribute(rule, "key");
                String title = getAttribute(rule, "title");
                String titleId = getAttribute(rule, "title-id");
                int begin = Integer.parseInt(getAttribute(rule, "begin"));
                int end = Integer.parseInt(getAttribute(rule, "end"));
                int flags = getFlags(rule);
                blockRules.add(new BlockRule(key, title, flags, begin, end, titleId));
            }
            BlockInit blockInit = new BlockInit(blockRules.toArray(new BlockRule[blockRules.size()]));
            BlockParser blockParser = new BlockParser(blockInit);
            scanner.setParser(blockParser);
        }
    }

    /**
     * The ERC parser takes no configuration, so any rules under the parser element are not read
     * for this type.
     */
    private static void setErcParser(BarcodeScanner scanner) {
        scanner.setParser(new ERCParser());
    }
}
