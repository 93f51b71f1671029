/*
 * Splits a semicolon-separated string into Contact objects. Text before the first colon of each
 * entry becomes the type and the rest becomes the value; an entry without a colon gets an empty
 * type, and blank entries are dropped.
 */
package ru.torteza.reference;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.reference.point.Contact;

public final class ContactParser {
    /** Разбор строки вида "тип:значение;тип:значение" в список контактов. */
    public static List<Contact> parseContacts(String source) {
        List<Contact> res = new ArrayList<Contact>();
        if (source != null && !source.isEmpty()) {
            String[] cs = source.split(";");
            for (String c : cs) {
                // The limit of 2 keeps later colons in the value, so "tel:+7:123" gives type "tel"
                // and value "+7:123"; only the whole entry is trimmed, not its two parts.
                String[] cs1 = c.trim().split(":", 2);
                Contact cnt = new Contact();
                if (cs1.length == 2) {
                    cnt.setType(cs1[0]);
                    cnt.setValue(cs1[1]);
                    res.add(cnt);
                } else if (cs1.length == 0 || cs1[0].trim().isEmpty()) {} else {
                    cnt.setType("");
                    cnt.setValue(cs1[0]);
                    res.add(cnt);
                }
            }
        }
        return res;
    }

    private ContactParser() {}

}
