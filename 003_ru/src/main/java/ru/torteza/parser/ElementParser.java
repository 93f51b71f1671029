/*
 * Provides shared helpers that turn XML DOM elements into input-model values: typed attribute
 * readers, child lookups, flag and software-type masks, help texts, date ranges and prefill maps.
 * Subclasses call these protected methods while walking an element tree, and most lookups go
 * through XmlUtils. Bad input is mostly reported as ParseException. Several methods take a params
 * bitmask, tested with ParserParams.hasFlag. For fields named "id1" and "id2", that mask decides
 * whether an overlong value is cut to 40 characters or rejected, and whether a validator that
 * accepts empty input is made to require a value.
 */
package ru.torteza.parser;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.PrefillItem;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.advanced.configuration.SoftwareType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.date.AbsoluteDateRange;
import ru.torteza.input.model.field.date.DateRange;
import ru.torteza.input.model.field.date.RelativeDateRange;
import ru.torteza.input.model.field.date.RelativeRangeValue;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.text.AndValidator;
import ru.torteza.input.model.field.text.NotEmptyValidator;
import ru.torteza.input.model.field.text.Validator;

public class ElementParser {

    /**
     * Length cap that applies only to fields named "id1" and "id2", in getMaxLen and
     * checkItemStore.
     */
    private static final int MAX_ID_LEN = 40;

    /**
     * Returns null when the attribute is absent. The regex rejects anything but an optional minus
     * followed by digits, such as "+5" or " 5". parseInt can still fail on values outside the int
     * range, such as "3000000000", and that failure becomes a ParseException with the cause
     * attached.
     */
    protected Integer getIntAttribute(Element element, String attr) throws ParseException {
        String value = getAttribute(element, attr);
        if (value == null) {
            return null;
        }
        if (!value.matches("-?\\d+")) {
            throw new ParseException("Attribute " + attr + " wrong value: " + value);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ParseException("Error on parse attribute " + attr, ex);
        }
    }

    /**
     * Follows the same rules as the Integer reader, but for short, so "40000" passes the digit
     * check and then fails in parseShort.
     */
    protected Short getShortAttribute(Element element, String attr) throws ParseException {
        String value = getAttribute(element, attr);
        if (value == null) {
            return null;
        }
        if (!value.matches("-?\\d+")) {
            throw new ParseException("Attribute " + attr + " wrong value: " + value);
        }
        try {
            return Short.parseShort(value);
        } catch (NumberFormatException ex) {
            throw new ParseException("Error on parse attribute " + attr, ex);
        }
    }

    /**
     * The default is used only when the attribute is absent; a present but malformed value still
     * throws.
     */
    protected int getIntAttribute(Element element, String attr, int def) throws ParseException {
        Integer value = getIntAttribute(element, attr);
        return value == null ? def : value;
    }

    /**
     * An absent attribute yields null and skips the range check; a present value must lie within
     * min..max inclusive.
     */
    protected Integer getIntAttribute(Element element, String attr, int min, int max) throws ParseException {
        Integer value = getIntAttribute(element, attr);
        if (value == null) {
            return null;
        }
        if (value < min || value > max) {
            throw new ParseException("Attribute " + attr + " must be in range: [" + min + "," + max + "]");
        }
        return value;
    }

    /**
     * The default is filled in before the range check, so a default outside [min,max] throws even
     * when the attribute is missing.
     */
    protected Integer getIntAttribute(Element element, String attr, int def, int min, int max) throws ParseException {
        int value = getIntAttribute(element, attr, def);
        if (value < min || value > max) {
            throw new ParseException("Attribute " + attr + " must be in range: [" + min + "," + max + "]");
        }
        return value;
    }

    protected static Element getElement(Element element, String name) {
        return XmlUtils.getChild(element, name);
    }

    protected static List<Element> getElements(Element element, String name) {
        return XmlUtils.getChildren(element, name);
    }

    /**
     * errorMessage becomes the ParseException text when no child with that name is found.
     */
    protected static Element getNotNullElement(Element element, String name, String errorMessage) throws ParseException {
        Element child = XmlUtils.getChild(element, name);
        if (child == null) {
            throw new ParseException(errorMessage);
        }
        return child;
    }

    protected static List<Element> getChildElements(Element element) {
        return XmlUtils.getChildElements(element);
    }

    protected static String getAttribute(Element el, String name) {
        return XmlUtils.getAttribute(el, name);
    }

    /**
     * Reads straight from the DOM rather than through XmlUtils. DOM getAttribute returns an empty
     * string for a missing attribute, so a missing attribute and an empty one both raise msg.
     */
    protected static String getNotNullAttribute(Element el, String name, String msg) throws ParseException {
        String attribute = el.getAttribute(name);
        if (attribute.isEmpty()) {
            throw new ParseException(msg);
        }
        return attribute;
    }

    protected String getMessage(Element element) {
        return getAttribute(element, "message");
    }

    /**
     * Builds one InputElement for each child named childName, in document order; if no child
     * matches, the list is empty.
     */
    protected List<InputElement> parseInputElements(Element element, String childName) {
        List<InputElement> lie = new LinkedList<InputElement>();
        for (Element el : getElements(element, childName)) {
            lie.add(createIeFromElement(el));
        }
        return lie;
    }

    /**
     * The two title ids are set after construction because the constructor takes only key, titles,
     * value and flags.
     */
    protected InputElement createIeFromElement(Element el) {
        InputElement ie = new InputElement(getAttribute(el, "key"), getAttribute(el, "key-title"), getAttribute(el, "value"), getAttribute(el, "value-title"), getFlags(el));
        ie.setKeyTitleId(getAttribute(el, "key-title-id"));
        ie.setValueTitleId(getAttribute(el, "value-title-id"));
        return ie;
    }
    
    /**
     * Accepts either a single hex number, with or without a 0x prefix, or a pipe-separated list of
     * flag names. For example, "0x30" gives 48 and "HIDE_ON_PRINT | MASKED" gives 2|0x800 = 0x802.
     * A missing attribute gives 0.
     */
    protected int getFlags(Element element) {
        String fl = getAttribute(element, "flags");
        if (fl == null) {
            return 0;
        }
        String[] strFlagArray = fl.split("\\|");
        int flagsMask = 0;
        // Only a single token is tried as hex, so "1|2" goes to name matching, where digits match
        // no name and add nothing.
        if (strFlagArray.length == 1) {
            // Try hex parse
            try {
                if (fl.startsWith("0x") || fl.startsWith("0X")) {
                    fl = fl.substring(2);
                }
                // A single unknown name such as "FOO" fails hex parsing here and falls through to
                // the name loop, which ignores it and returns 0.
                return Integer.parseInt(fl, 16);
            } catch (NumberFormatException e) {
                // Not a hex mask, parse flag names
            }
        }
        // Names are trimmed and matched case-insensitively. Unknown names are skipped, and a
        // repeated name just sets the same bit again.
        for (String rawFlag : strFlagArray) {
            String code = rawFlag.trim();
            if ("HIDE_ON_CONFIRM".equalsIgnoreCase(code)) {
                flagsMask |= 1;
            } else if ("HIDE_ON_PRINT".equalsIgnoreCase(code)) {
                flagsMask |= 2;
            } else if ("HIDE_ON_SERVER".equalsIgnoreCase(code)) {
                flagsMask |= 4;
            } else if ("USE_CONTACTS".equalsIgnoreCase(code)) {
                flagsMask |= 0x10;
            } else if ("VALIDATE_BY_CAPACITY".equalsIgnoreCase(code)) {
                flagsMask |= 0x20;
            } else if ("HIDE_FROM_EXTERNAL".equalsIgnoreCase(code)) {
                flagsMask |= 0x100;
            } else if ("HIDE_ON_FRONTEND".equalsIgnoreCase(code)) {
                flagsMask |= 0x200;
            } else if ("MASKED".equalsIgnoreCase(code)) {
                // MASKED and FLAG_MASK_IN_LOGS set the same 0x800 bit, just as USE_CONTACTS and
                // FLAG_USE_CONTACTS both set 0x10.
                flagsMask |= 0x800;
            } else if ("FLAG_VALUE_IS_UNCHANGED".equalsIgnoreCase(code)) {
                flagsMask |= 0x400;
            } else if ("FLAG_MASK_IN_LOGS".equalsIgnoreCase(code)) {
                flagsMask |= 0x800;
            } else if ("FLAG_IMAGE_URL".equalsIgnoreCase(code)) {
                flagsMask |= 0x1000;
            } else if ("FLAG_EXTERNAL_URL".equalsIgnoreCase(code)) {
                flagsMask |= 0x2000;
            } else if ("FLAG_USE_CONTACTS".equalsIgnoreCase(code)) {
                flagsMask |= 0x10;
            }
        }
        return flagsMask;
    }

    /**
     * Falls back to the message attribute when title is absent.
     */
    protected String getTitle(Element element) {
        String title = getAttribute(element, "title");
        if (title == null) {
            return getMessage(element);
        }
        return title;
    }

    /**
     * Replaces each quoted path that starts with $terminal_home with a file URI under the
     * configured home path. For a home of /opt/app, "$terminal_home/img/a.png" in quotes becomes
     * file:/opt/app/img/a.png, still in quotes, because only the unquoted group is replaced.
     */
    public static String processPaths(String source) {
        String result = source;
        // Group 1 is the whole $terminal_home path without the quotes or surrounding spaces; group
        // 2 is the part from the first slash up to the closing quote.
        String regex = "\\\"\\s*(\\$terminal_home(\\/[^\\\"]*))\\s*\\\"";
        Matcher m = Pattern.compile(regex).matcher(result);
        String homePath = AppConfiguration.getInstance().getHomePath();
        // The matcher scans the original text while replacements build up in result.
        // String.replace swaps every occurrence at once, so a repeated path is handled on its
        // first match, and later matches find nothing left to replace.
        while (m.find()) {
            result = result.replace(m.group(1), new File(homePath + m.group(2)).toURI().toString());
        }
        return result;
    }

    protected Map<SoftwareType, String> getHelp(Element element) {
        return getHelp(element, "help");
    }
    
    /**
     * Builds a map from software type to help text using every child named attrName. Children
     * without a types attribute are stored under SoftwareType.Any, and a later child for the same
     * type overwrites an earlier one.
     */
    protected Map<SoftwareType, String> getHelp(Element element, String attrName) {
        List<Element> helps = getElements(element, attrName);
        Map<SoftwareType, String> map = new EnumMap<SoftwareType, String>(SoftwareType.class);
        for (Element help : helps) {
            String strTypes = getAttribute(help, "types");
            String text = help.getTextContent().trim();

            // Literal backslash-n sequences are first turned into newlines, and then every newline
            // and tab is removed, so neither remains in the stored text.
            text = text
                    .replace("\\n", "\n")
                    .replaceAll("\n|\t", "");

            if (strTypes != null) {
                for (SoftwareType type : parseTypes(strTypes)) {
                    map.put(type, processPaths(text));
                }
            } else {
                map.put(SoftwareType.Any, processPaths(text));
            }
        }
        return map;
    }

    private boolean hasBit(int value, int mask) {
        if ((value & mask) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Works like getFlags: a single token is first tried as a hex mask, and otherwise
     * pipe-separated names are matched case-insensitively.
     */
    private List<SoftwareType> parseTypes(String strTypes) {
        List<SoftwareType> types = new ArrayList<SoftwareType>();
        if (strTypes == null) {
            return types;
        }
        String[] strTypesArray = strTypes.split("\\|");
        if (strTypesArray.length == 1) {
            // Try to parse int
            try {
                int intType = Integer.parseInt(strTypes, 16);
                // Only the first matching bit in this order counts, so the hex form gives at most
                // one type. For example, "5" (bits 1 and 4) gives only Terminal, and "2" matches
                // no listed bit and gives an empty list. RMA has no bit here and can only be
                // chosen by name.
                if (hasBit(intType, 1)) {
                    types.add(SoftwareType.Terminal);
                } else if (hasBit(intType, 4)) {
                    types.add(SoftwareType.Keeper);
                } else if (hasBit(intType, 8)) {
                    types.add(SoftwareType.Keeper_Android);
                } else if (hasBit(intType, 16)) {
                    types.add(SoftwareType.Keeper_Ios);
                } else if (hasBit(intType, 32)) {
                    types.add(SoftwareType.Keeper_Web);
                } else if (hasBit(intType, 64)) {
                    types.add(SoftwareType.Mobile_Android);
                } else if (hasBit(intType, 128)) {
                    types.add(SoftwareType.Mobile_Ios);
                }
                return types;
            } catch (NumberFormatException e) {
                // Not a hex mask, parse type names
            }
        }
        // Unknown names are ignored, and a duplicate name is added twice, which only rewrites the
        // same EnumMap entry.
        for (String rawType : strTypesArray) {
            String code = rawType.trim();
            if ("TERMINAL".equalsIgnoreCase(code)) {
                types.add(SoftwareType.Terminal);
            } else if ("KEEPER".equalsIgnoreCase(code)) {
                types.add(SoftwareType.Keeper);
            } else if ("RMA".equalsIgnoreCase(code)) {
                types.add(SoftwareType.RMA);
            } else if ("KEEPER-IOS".equalsIgnoreCase(code)) {
                types.add(SoftwareType.Keeper_Ios);
            } else if ("KEEPER-ANDROID".equalsIgnoreCase(code)) {
                types.add(SoftwareType.Keeper_Android);
            } else if ("KEEPER-WEB".equalsIgnoreCase(code)) {
                types.add(SoftwareType.Keeper_Web);
            } else if ("MOBILE-ANDROID".equalsIgnoreCase(code)) {
                types.add(SoftwareType.Mobile_Android);
            } else if ("MOBILE-IOS".equalsIgnoreCase(code)) {
                types.add(SoftwareType.Mobile_Ios);
            }
        }
        return types;
    }

    /**
     * Reads the id from the one help child found by getElement, whereas getHelp collects text from
     * all help children.
     */
    protected String getHelpId(Element element) {
        Element help = getElement(element, "help");
        return getAttribute(help, "id");
    }

    /**
     * An absent group-id gives 0; a present value goes straight to Integer.parseInt, so it must be
     * a decimal int.
     */
    protected int getGroupId(Element element) {
        String strid = getAttribute(element, "group-id");
        if (strid != null) {
            return Integer.parseInt(strid);
        }
        return 0;
    }

    /**
     * Same rule as getGroupId: an absent width gives 0, and a present one must parse as a decimal
     * int.
     */
    protected int getWidth(Element element) {
        String strid = getAttribute(element, "width");
        if (strid != null) {
            return Integer.parseInt(strid);
        }
        return 0;
    }

    /**
     * The field id comes from the name attribute, and the title falls back to message when there
     * is no title attribute.
     */
    protected void prefillField(IdentityField f, Element element) throws ParseException {
        f.setHelpSoftwareTypeMap(getHelp(element));
        f.setHelpId(getHelpId(element));
        f.setId(getAttribute(element, "name"));
        f.setTitle(getTitle(element));
        f.setTitleId(getAttribute(element, "title-id"));
        f.setMessage(getMessage(element));
        f.setMessageId(getAttribute(element, "message-id"));
        f.setOnTop(getAttribute(element, "on-top"));
        f.setGroupId(getGroupId(element));
        f.setWidth(getWidth(element));
    }

    /**
     * For a field named id1 with params flag 16, or id2 with flag 32, a validator that accepts the
     * empty string is wrapped so that a non-empty value is also required. Other validators and
     * other names pass through unchanged, and null returns null.
     */
    protected Validator checkValidator(Validator validator, String name, int params) {
        if (validator == null) {
            return null;
        }
        boolean changeId1 = ParserParams.hasFlag(params, 16) && "id1".equals(name);
        boolean changeId2 = ParserParams.hasFlag(params, 32) && "id2".equals(name);
        if (changeId1 || changeId2) {
            // Testing with "" shows whether the validator already rejects empty input; if it does,
            // wrapping is not needed.
            if (validator.validate("")) {
                return new AndValidator(new NotEmptyValidator(), validator);
            }
        }
        return validator;
    }

    /**
     * Expects max-len to be present and numeric. Values up to 40 are returned as they are. Above
     * 40, an id1 field is capped at 40, or rejected when params has flag 64; id2 follows the same
     * rule with flag 128. For example, max-len 60 on id1 without flag 64 returns 40. Other names
     * keep any length.
     */
    protected int getMaxLen(Element element, String name, int params) throws ParseException {
        int len = Integer.parseInt(getAttribute(element, "max-len"));
        if (len <= MAX_ID_LEN) {
            return len;
        }
        if ("id1".equals(name)) {
            if (ParserParams.hasFlag(params, 64)) {
                throw new ParseException("Value 'id1' > 40 symbols");
            } else {
                return MAX_ID_LEN;
            }
        }
        if ("id2".equals(name)) {
            if (ParserParams.hasFlag(params, 128)) {
                throw new ParseException("Value 'id2' > 40 symbols");
            } else {
                return MAX_ID_LEN;
            }
        }
        return len;
    }

    /**
     * Applies the 40-character rule to each selector item of an id1 or id2 field. With flag 64
     * (id1) or 128 (id2), an overlong value throws; otherwise it is cut in place to its first 40
     * characters through setValue, which changes the caller's store.
     */
    protected void checkItemStore(ItemsStore sds, String name, int params) throws ParseException {
        if (!"id1".equals(name) && !"id2".equals(name)) {
            return;
        }
        for (SelectorItem current : sds.getItems()) {
            String value = current.getValue();
            if (value.length() > MAX_ID_LEN) {
                if ("id1".equals(name)) {
                    if (ParserParams.hasFlag(params, 64)) {
                        throw new ParseException("Selector item value > 40 symbols");
                    } else {
                        current.setValue(value.substring(0, MAX_ID_LEN));
                    }
                }
                if ("id2".equals(name)) {
                    if (ParserParams.hasFlag(params, 128)) {
                        throw new ParseException("Selector item value > 40 symbols");
                    } else {
                        current.setValue(value.substring(0, MAX_ID_LEN));
                    }
                }
            }
        }
    }

    /**
     * If from, to and def all look like short relative offsets, or are null, a RelativeDateRange
     * is built; otherwise all three go to date parsing with the given pattern. For example, from
     * "-1y", to "0" and def "-7d" give a relative range of minus one year, zero days and minus
     * seven days.
     */
    protected DateRange createDateRange(String from, String to, String def, String format) throws java.text.ParseException {

        if (checkIntValue(from) && checkIntValue(to) && checkIntValue(def)) {
            return new RelativeDateRange(getIntValue(from),
                    getIntValue(to), getIntValue(def));
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return new AbsoluteDateRange(getDateValue(from, sdf),
                getDateValue(to, sdf), getDateValue(def, sdf));

    }

    /**
     * A suffix of m means months and y means years; d or no suffix means days. So "-3M" gives -3
     * with Calendar.MONTH, and "10" gives 10 with Calendar.DATE. Null returns null for that bound.
     */
    private RelativeRangeValue getIntValue(String value) {
        if (value != null) {
            String lowerValue = value.toLowerCase();
            if (lowerValue.endsWith("m")) {
                int month = Integer.parseInt(lowerValue.substring(0, lowerValue.length() - 1));
                return new RelativeRangeValue(month, Calendar.MONTH);
            } else if (lowerValue.endsWith("y")) {
                int year = Integer.parseInt(lowerValue.substring(0, lowerValue.length() - 1));
                return new RelativeRangeValue(year, Calendar.YEAR);
            } else {
                if (lowerValue.endsWith("d")) {
                    lowerValue = lowerValue.substring(0, lowerValue.length() - 1);
                }
                int day = Integer.parseInt(lowerValue);
                return new RelativeRangeValue(day, Calendar.DATE);
            }
        }
        return null;
    }

    /**
     * Null counts as valid, so a missing bound does not force absolute parsing. Otherwise the
     * value needs an optional minus, one to three digits and an optional d, m or y suffix in
     * either case, so "1000" and "+5" are rejected.
     */
    private boolean checkIntValue(String value) {
        if (value == null) {
            return true;
        } else if (!value.matches("-?\\d{1,3}(d|m|y|D|M|Y)?")) {
            return false;
        }
        return true;
    }

    /**
     * Null stays null; parse failures are thrown as java.text.ParseException, not as the package's
     * own ParseException.
     */
    private Date getDateValue(String value, SimpleDateFormat sdf) throws java.text.ParseException {
        if (value == null) {
            return null;
        } else {
            return sdf.parse(value);
        }
    }

    /**
     * Returns null when there is no prefill-items child, and an empty map when that child has no
     * items. Items are keyed by their from attribute, so a repeated from keeps only the last item.
     */
    protected Map<String, PrefillItem> loadPrefillItems(Element element) {
        Element pr = getElement(element, "prefill-items");
        Map<String, PrefillItem> prefill = null;
        if (pr != null) {
            prefill = new HashMap<String, PrefillItem>();
            for (Element item : getElements(pr, "item")) {
                prefill.put(getAttribute(item, "from"),
                        new PrefillItem(getAttribute(item, "to"),
                        getAttribute(item, "title"),
                        getAttribute(item, "key-title-id"),
                        getFlags(item)));
            }
        }
        return prefill;
    }

    /**
     * Maps PORTRAIT to 1 and LANDSCAPE to 2, ignoring case; a missing or any other value gives 0.
     */
    protected int getOrientation(Element element) {
        String attribute = getAttribute(element, "orientation");
        if ("PORTRAIT".equalsIgnoreCase(attribute)) {
            return 1;
        } else if ("LANDSCAPE".equalsIgnoreCase(attribute)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Returns nothing. It serializes the node with a default identity transformer and prints the
     * XML to standard output, or prints the exception message if the transformation fails.
     */
    protected static void toString(Node el) {
        DOMSource domSource = new DOMSource(el);
        StringWriter sw;
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(domSource, sr);
            System.out.println(sw.toString());
        } catch (TransformerException ex) {
            System.out.println(ex.getMessage());
        }
    }
}
