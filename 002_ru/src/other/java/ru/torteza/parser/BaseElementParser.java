/*
 * Shared helpers that turn attributes and child nodes of DOM elements into input-model values.
 * Element and attribute access is delegated to ParserHelper, and the typed readers build on
 * getAttribute: integer and short parsing with optional default and inclusive range, flag masks,
 * help texts per SoftwareType, relative or absolute date ranges and prefill maps. prefillField
 * combines several of these readers to fill an IdentityField. Fields named id1 and id2 get extra
 * limits in checkValidator, getMaxLen and checkItemStore, switched on by bits of the params value
 * through ParserParams.hasFlag. The class holds no state of its own beyond the MAX_ID_LEN
 * constant.
 */
package ru.torteza.parser;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import ru.torteza.input.model.advanced.configuration.RuntimeConfiguration;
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

public class BaseElementParser {
    /**
     * Upper bound of 40 characters applied only to the fields named id1 and id2 by getMaxLen and
     * checkItemStore.
     */
    private static final int MAX_ID_LEN = 40;

    /**
     * @param element
     *            - xml элемент
     * @param attr
     *            - имя атрибута
     * @return Integer attribute
     * @throws ParseException
     *             - если задан неславильный формат атрибута или содержищий нечисловые символы
     */
    protected Integer getIntAttribute(Element element, String attr) throws ParseException {
        String value = getAttribute(element, attr);

        if (value == null) {
            return null;
        }

        // The pattern accepts only an optional minus sign followed by digits, so spaces, a plus
        // sign or hex text are rejected here with ParseException.
        if (!value.matches("-?\\d+")) {
            throw new ParseException("Attribute " + attr + " wrong value: " + value);
        }

        // Digits that pass the pattern can still overflow int, e.g. "2147483648", which lands in
        // the catch and is rethrown as ParseException carrying the cause.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ParseException("Error on parse attribute " + attr, ex);
        }
    }

    /**
     * Same checks as getIntAttribute but bounded to short, so "40000" passes the digit pattern and
     * then fails Short.parseShort, becoming a ParseException; a missing attribute gives null.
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
     * 
     * @param element
     *            - xml элемент
     * @param attr
     *            - имя атрибута
     * @param def
     *            - значение по-умолчанию
     * @return integer attribute
     * @throws ParseException
     *             - если задан неславильный формат атрибута или содержищий нечисловые символы
     */
    protected int getIntAttribute(Element element, String attr, int def) throws ParseException {
        // Only a missing attribute yields def; a present but malformed value still throws.
        Integer value = getIntAttribute(element, attr);
        return value == null ? def : value.intValue();
    }

    /**
     * @param element
     *            - xml элемент
     * @param attr
     *            - имя атрибута
     * @param min
     *            - минимальное допустимое значение аттрибута
     * @param max
     *            - максимально допустимое значение аттрибута
     * @return integer attribute
     * @throws ParseException
     *             - если задан неславильный формат атрибута или содержищий нечисловые символы
     */
    protected Integer getIntAttribute(Element element, String attr, int min, int max) throws ParseException {
        Integer value = getIntAttribute(element, attr);
        if (value == null) {
            return null;
        }
        // A missing attribute returns null without a range check; both bounds are inclusive, so
        // with min 1 and max 10 the values 1 and 10 pass and 11 throws.
        if (value >= min && value <= max) {
            return value;
        } else {
            throw new ParseException("Attribute " + attr + " must be in range: [" + min + "," + max + "]");
        }
    }

    /**
     * @param element
     *            - xml элемент
     * @param attr
     *            - имя атрибута
     * @param def
     *            - значение по-умолчанию
     * @param min
     *            - минимальное допустимое значение аттрибута
     * @param max
     *            - максимально допустимое значение аттрибута
     * @return integer attribute
     * @throws ParseException
     *             - если задан неславильный формат атрибута или содержищий нечисловые символы
     */
    protected Integer getIntAttribute(Element element, String attr, int def, int min, int max) throws ParseException {

        // Unlike the four-argument overload, the default itself goes through the range check, so a
        // def outside [min, max] throws whenever the attribute is missing.
        int value = getIntAttribute(element, attr, def);

        if (value >= min && value <= max) {
            return value;
        } else {
            throw new ParseException("Attribute " + attr + " must be in range: [" + min + "," + max + "]");
        }
    }

    /**
     * These element and attribute lookups forward unchanged to ParserHelper, so their null and
     * error behaviour is whatever ParserHelper defines.
     */
    protected static Element getElement(Element element, String name) {
        return ParserHelper.getElement(element, name);
    }

    protected static List<Element> getElements(Element element, String name) {
        return ParserHelper.getElements(element, name);
    }

    protected static Element getNotNullElement(Element element, String name, String errorMessage) throws ParseException {
        return ParserHelper.getNotNullElement(element, name, errorMessage);
    }

    protected static List<Element> getChildElements(Element element) {
        return ParserHelper.getChildElements(element);
    }

    protected static String getAttribute(Element el, String name) {
        return ParserHelper.getAttribute(el, name);
    }

    protected static String getNotNullAttribute(Element el, String name, String msg) throws ParseException {
        return ParserHelper.getNotNullAttribute(el, name, msg);
    }

    protected String getMessage(Element element) {
        return getAttribute(element, "message");
    }

    protected List<InputElement> parseInputElements(Element element, String childName) {
        List<InputElement> lie = new LinkedList<InputElement>();

        for (Element el : getElements(element, childName)) {
            lie.add(createIeFromElement(el));
        }

        return lie;
    }

    /**
     * Builds the InputElement from the key, key-title, value, value-title and flags attributes,
     * then sets both title ids; absent attributes are passed on as getAttribute returns them.
     */
    protected InputElement createIeFromElement(Element el) {
        InputElement ie = new InputElement(getAttribute(el, "key"), getAttribute(el, "key-title"), getAttribute(el,
                "value"), getAttribute(el, "value-title"), getFlags(el));

        ie.setKeyTitleId(getAttribute(el, "key-title-id"));
        ie.setValueTitleId(getAttribute(el, "value-title-id"));

        return ie;
    }

    protected int getFlags(Element element) {
        String fl = getAttribute(element, "flags");
        if (fl == null)
            return 0;
        int flagsMask = 0;

        // Flags come either as one hexadecimal number, optionally prefixed 0x, or as |-separated
        // names; e.g. "0x202" gives 514, while "HIDE_ON_PRINT | MASKED" gives 0x2 | 0x800 = 0x802.
        String[] strFlagArray = fl.split("\\|");

        // Only a single token is tried as hex, so plain "10" is read as 16, not decimal ten; a
        // token that is not valid hex falls through to the name loop.
        if (strFlagArray.length == 1) {
            try {
                if (fl.startsWith("0x") || fl.startsWith("0X"))
                    fl = fl.substring(2);
                return Integer.parseInt(fl, 16);

            } catch (NumberFormatException e) {
                // Пытаемся распарсить строкой
            }
        }

        // Names match case-insensitively after trimming and unknown names are ignored; MASKED and
        // FLAG_MASK_IN_LOGS both set 0x800, and USE_CONTACTS and FLAG_USE_CONTACTS both set 0x10.
        for (String strFlag : strFlagArray) {
            String code = strFlag.trim();
            if ("HIDE_ON_CONFIRM".equalsIgnoreCase(code))
                flagsMask |= 0x1;
            else if ("HIDE_ON_PRINT".equalsIgnoreCase(code))
                flagsMask |= 0x2;
            else if ("HIDE_ON_SERVER".equalsIgnoreCase(code))
                flagsMask |= 0x4;
            else if ("USE_CONTACTS".equalsIgnoreCase(code))
                flagsMask |= 0x10;
            else if ("VALIDATE_BY_CAPACITY".equalsIgnoreCase(code))
                flagsMask |= 0x20;
            else if ("HIDE_FROM_EXTERNAL".equalsIgnoreCase(code))
                flagsMask |= 0x100;
            else if ("HIDE_ON_FRONTEND".equalsIgnoreCase(code))
                flagsMask |= 0x200;
            else if ("MASKED".equalsIgnoreCase(code))
                flagsMask |= 0x800;
            else if ("FLAG_VALUE_IS_UNCHANGED".equalsIgnoreCase(code))
                flagsMask |= 0x400;
            else if ("FLAG_MASK_IN_LOGS".equalsIgnoreCase(code))
                flagsMask |= 0x800;
            else if ("FLAG_IMAGE_URL".equalsIgnoreCase(code))
                flagsMask |= 0x1000;
            else if ("FLAG_EXTERNAL_URL".equalsIgnoreCase(code))
                flagsMask |= 0x2000;
            else if ("FLAG_USE_CONTACTS".equalsIgnoreCase(code))
                flagsMask |= 0x10;
        }

        return flagsMask;
    }

    protected String getTitle(Element element) {
        String title = getAttribute(element, "title");
        // Falls back to the message attribute when no title attribute is present.
        return title != null ? title : getMessage(element);
    }

    public static String processPaths(String source) {

        String result = source;
        // Matches a double-quoted path beginning with $terminal_home/, allowing spaces just inside
        // the quotes; group 1 is the whole token and group 2 the part after $terminal_home.
        String regex = "\\\"\\s*(\\$terminal_home(\\/[^\\\"]*))\\s*\\\"";
        // The matcher walks the original source while replacements go into result, so reassigning
        // result does not disturb find().
        Matcher m = Pattern.compile(regex).matcher(result);

        String homePath = RuntimeConfiguration.getInstance().getHomePath();
        while (m.find()) {
            // Example: with home /opt/t, "$terminal_home/img/a.png" becomes the file URI of
            // /opt/t/img/a.png, such as file:/opt/t/img/a.png; the quotes stay, and String.replace
            // rewrites every occurrence of that token at once.
            result = result.replace(m.group(1), new File(homePath + m.group(2)).toURI().toString());
        }

        return result;
    }

    protected Map<SoftwareType, String> getHelp(Element element) {
        return getHelp(element, "help");
    }

    protected Map<SoftwareType, String> getHelp(Element element, String attrName) {
        List<Element> helps = getElements(element, attrName);
        // TODO Проверить, что типы не пересекаются?
        Map<SoftwareType, String> map = new EnumMap<SoftwareType, String>(SoftwareType.class);

        for (Element help : helps) {
            String strTypes = getAttribute(help, "types");
            String text = help.getTextContent().trim();
            // After trimming, a literal backslash-n is first turned into a newline and then every
            // newline and tab is removed, so both an escaped and a real line break vanish and
            // "a\nb" ends up as "ab".
            text = text.replace("\\n", "\n").replaceAll("\n|\t", "");

            // Help with a types attribute is stored under each parsed type, help without it under
            // SoftwareType.Any; a later help element for the same type overwrites an earlier one,
            // since the EnumMap keeps one text per type.
            if (strTypes != null) {
                List<SoftwareType> types = parseTypes(strTypes);
                for (SoftwareType type : types) {
                    map.put(type, BaseElementParser.processPaths(text));
                }
            } else {
                map.put(SoftwareType.Any, BaseElementParser.processPaths(text));
            }
        }

        return map;
    }

    /**
     * True when any bit of mask is set in value.
     */
    private boolean hasBit(int value, int mask) {
        return (value & mask) > 0;
    }

    private List<SoftwareType> parseTypes(String strTypes) {
        List<SoftwareType> types = new ArrayList<SoftwareType>();

        if (strTypes == null)
            return types;

        String[] strTypesArray = strTypes.split("\\|");

        // A single token is first read as a hex bit mask and only the first matching bit in the
        // chain counts, so "05" yields just Terminal; a mask with no listed bit, e.g. "2", returns
        // an empty list without trying names.
        if (strTypesArray.length == 1) {
            try {
                int intType = Integer.parseInt(strTypes, 16);
                if (hasBit(intType, 0x01)) {
                    types.add(SoftwareType.Terminal);
                } else if (hasBit(intType, 0x04)) {
                    types.add(SoftwareType.Keeper);
                } else if (hasBit(intType, 0x08)) {
                    types.add(SoftwareType.Keeper_Android);
                } else if (hasBit(intType, 0x10)) {
                    types.add(SoftwareType.Keeper_Ios);
                } else if (hasBit(intType, 0x20)) {
                    types.add(SoftwareType.Keeper_Web);
                } else if (hasBit(intType, 0x40)) {
                    types.add(SoftwareType.Mobile_Android);
                } else if (hasBit(intType, 0x80)) {
                    types.add(SoftwareType.Mobile_Ios);
                }
                return types;
            } catch (NumberFormatException e) {
                // Пытаемся распарсить строковыми значениями
            }
        }

        // Names are |-separated and case-insensitive; RMA can only be reached by name, and unknown
        // names are skipped.
        for (String strType : strTypesArray) {
            String code = strType.trim();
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
     * Reads the id attribute of the help child returned by getElement.
     */
    protected String getHelpId(Element element) {
        Element help = getElement(element, "help");
        return getAttribute(help, "id");
    }

    protected int getGroupId(Element element) {
        String strid = getAttribute(element, "group-id");
        // A missing group-id gives 0, while a non-numeric one throws the unchecked
        // NumberFormatException rather than ParseException.
        return strid != null ? Integer.parseInt(strid) : 0;
    }

    protected int getWidth(Element element) {
        String strid = getAttribute(element, "width");
        // Same rule as getGroupId: missing width gives 0, a non-numeric value throws
        // NumberFormatException.
        return strid != null ? Integer.parseInt(strid) : 0;
    }

    protected void prefillField(IdentityField f, Element element) throws ParseException {

        // Fills the common IdentityField properties from the element: help texts and help id, name
        // as the id, title with message fallback, title and message ids, on-top, group and width.
        f.setHelpSoftwareTypeMap(getHelp(element));
        f.setHelpId(getHelpId(element));

        f.setId(getAttribute(element, "name"));
        f.setTitle(getTitle(element));
        f.setTitleId(getAttribute(element, "title-id"));
        f.setMessage(getMessage(element));
        f.setMessageId(getAttribute(element, "message-id"));
        f.setOnTop(getAttribute(element, "on-top"));

        f.setGroupId(getGroupId(element)); // преобразовать в частичную? и
                                           // назначить сразу
        f.setWidth(getWidth(element));
    }

    protected Validator checkValidator(Validator validator, String name, int params) {
        if (validator == null) {
            return null;
        }

        // Flag 16 applies only to the field named id1 and flag 32 only to id2; for any other name,
        // or without the matching flag, the validator is returned untouched.
        boolean changeId1 = ParserParams.hasFlag(params, 16) && "id1".equals(name);
        boolean changeId2 = ParserParams.hasFlag(params, 32) && "id2".equals(name);

        if (!(changeId1 || changeId2)) {
            return validator;
        }

        // Probes the validator with the empty string: if it accepts "", it is wrapped in an
        // AndValidator together with a NotEmptyValidator; a validator that already rejects "" is
        // returned as is.
        if (validator.validate("")) {
            return new AndValidator(new NotEmptyValidator(), validator);
        }

        return validator;
    }

    protected int getMaxLen(Element element, String name, int params) throws ParseException {

        // max-len is read with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException instead of ParseException.
        int len = Integer.parseInt(getAttribute(element, "max-len"));
        if (len <= MAX_ID_LEN) {
            return len;
        }

        // For id1 and id2 a length above 40 either fails, when flag 64 (id1) or 128 (id2) is set,
        // or is clamped; e.g. max-len 55 on id1 without flag 64 returns 40. Other names keep any
        // length.
        if ("id1".equals(name)) {
            if (ParserParams.hasFlag(params, 64)) {
                throw new ParseException("Value 'id1' > 40 symbols");
            }
            return MAX_ID_LEN;
        } else if ("id2".equals(name)) {
            if (ParserParams.hasFlag(params, 128)) {
                throw new ParseException("Value 'id2' > 40 symbols");
            }
            return MAX_ID_LEN;
        } else {
            return len;
        }
    }

    protected void checkItemStore(ItemsStore sds, String name, int params) throws ParseException {
        // TODO это надо делать более обобщенно
        if (!("id1".equals(name) || "id2".equals(name))) {
            return;
        }

        // Each selector value longer than 40 characters is cut to its first 40 in place, or
        // rejected with ParseException when flag 64 (id1) or 128 (id2) is set.
        for (SelectorItem item : sds.getItems()) {
            String value = item.getValue();
            if (value.length() > MAX_ID_LEN) {
                if ("id1".equals(name)) {
                    if (ParserParams.hasFlag(params, 64)) {
                        throw new ParseException("Selector item value > 40 symbols");
                    }
                    item.setValue(value.substring(0, MAX_ID_LEN));
                }
                if ("id2".equals(name)) {
                    if (ParserParams.hasFlag(params, 128)) {
                        throw new ParseException("Selector item value > 40 symbols");
                    }
                    item.setValue(value.substring(0, MAX_ID_LEN));
                }
            }
        }
    }

    protected DateRange createDateRange(String from, String to, String def, String format) throws java.text.ParseException {
        // All three bounds must look relative, with null counting as relative, to build a
        // RelativeDateRange; otherwise all are parsed with the given SimpleDateFormat pattern, so
        // mixing "5d" with a date can make sdf.parse throw java.text.ParseException.
        if (checkIntValue(from) && checkIntValue(to) && checkIntValue(def)) {
            return new RelativeDateRange(getIntValue(from), getIntValue(to), getIntValue(def));
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return new AbsoluteDateRange(getDateValue(from, sdf), getDateValue(to, sdf), getDateValue(def, sdf));
    }

    private RelativeRangeValue getIntValue(String value) {
        if (value != null) {
            // Suffix m gives unit code 2, y gives 1, and d or no suffix gives 5; e.g. "-3M"
            // lowercases to "-3m" and becomes RelativeRangeValue(-3, 2). A null value stays null.
            String lowerValue = value.toLowerCase();
            if (lowerValue.endsWith("m")) {
                String intValue = lowerValue.substring(0, lowerValue.length() - 1);
                int month = Integer.parseInt(intValue);

                return new RelativeRangeValue(month, 2);
            } else if (lowerValue.endsWith("y")) {
                String intValue = lowerValue.substring(0, lowerValue.length() - 1);
                int year = Integer.parseInt(intValue);

                return new RelativeRangeValue(year, 1);
            } else {
                // TODO добавить null в значение с суффиксом "d"
                if (lowerValue.endsWith("d"))
                    lowerValue = lowerValue.substring(0, lowerValue.length() - 1);
                int day = Integer.parseInt(lowerValue);

                return new RelativeRangeValue(day, 5);
            }
        }
        return null;
    }

    /**
     * Accepts an optional minus, one to three digits and an optional d, m or y in either case,
     * e.g. "-30d" or "12"; "1000" fails the three-digit limit.
     */
    private boolean checkIntValue(String value) {
        return value == null || value.matches("-?\\d{1,3}(d|m|y|D|M|Y)?");
    }

    private Date getDateValue(String value, SimpleDateFormat sdf) throws java.text.ParseException {
        return value == null ? null : sdf.parse(value);
    }

    protected Map<String, PrefillItem> loadPrefillItems(Element element) {
        Element pr = getElement(element, "prefill-items");
        // Returns null rather than an empty map when there is no prefill-items child; items are
        // keyed by their from attribute, so a repeated from keeps the last item.
        Map<String, PrefillItem> prefill = null;
        if (pr != null) {
            prefill = new HashMap<String, PrefillItem>();

            for (Element item : getElements(pr, "item")) {
                // Atributes: flags, key-title-id, title, from, to
                prefill.put(getAttribute(item, "from"),
                        new PrefillItem(getAttribute(item, "to"), getAttribute(item, "title"), getAttribute(item,
                                "key-title-id"), getFlags(item)));
            }
        }
        return prefill;
    }

    protected int getOrientation(Element element) {

        String attribute = getAttribute(element, "orientation");

        // Case-insensitive: PORTRAIT gives 1, LANDSCAPE gives 2, and any other value or a missing
        // attribute gives 0.
        if ("PORTRAIT".equalsIgnoreCase(attribute)) {
            return 1;

        } else if ("LANDSCAPE".equalsIgnoreCase(attribute)) {
            return 2;

        }
        return 0;
    }

    /**
     * Печатает часть дерева в виде xml в консоль.
     * 
     * Трудно поддается тестированию одинакового результата.
     * 
     * @param el
     */
    protected static void toString(Node el) {
        // Serializes the node with a default Transformer into a string and prints it to standard
        // output; a transform error prints only its message, and nothing is returned.
        DOMSource domSource = new DOMSource(el);
        StringWriter sw = null;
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
