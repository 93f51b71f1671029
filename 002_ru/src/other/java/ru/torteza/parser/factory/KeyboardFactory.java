/*
 * Builds a Keyboard model from the keyboard and xbutton attributes of an XML element. Both entry
 * points read the same attributes: createUni needs a bracketed four-field colon-separated
 * description, while createAdv also accepts six fields and unbracketed layouts. An empty or
 * "Digital" description gives a plain digital keyboard, and the first character of xbutton becomes
 * an extra key except on letter keyboards.
 */
package ru.torteza.parser.factory;

import java.util.Arrays;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseException;

public class KeyboardFactory extends BaseElementParser {

    public static Keyboard createUni(Element elmnt) throws ParseException {
        String desc = getAttribute(elmnt, "keyboard");
        String xbutton = getAttribute(elmnt, "xbutton");
        return loadKeyboardUni(desc.trim(), xbutton);
    }

    public static Keyboard createAdv(Element elmnt) throws ParseException {
        String desc = getAttribute(elmnt, "keyboard");
        String xbutton = getAttribute(elmnt, "xbutton");
        return loadKeyboardAdv(desc.trim(), xbutton);
    }

    /**
     * Expects type:[layouts]:case:flag; for example, "letter:[ru, en]:upper:true" gives a Letter
     * keyboard with layouts ru and en, upper case and the flag true. Fewer than four fields ends
     * in an array index exception, and the flag is true unless it is exactly "false".
     */
    protected static Keyboard loadKeyboardUni(String desc, String xbutton) throws ParseException {
        Character extra = xbutton == null || xbutton.isEmpty() ? null : xbutton.charAt(0);
        if (desc == null || desc.isEmpty() || "Digital".equalsIgnoreCase(desc)) {
            return new Keyboard(KeyboardType.Digital, extra);
        }

        String[] ps = desc.trim().split(":");
        KeyboardType kt = getKeyboardType(ps[0]);
        if (kt == KeyboardType.Letter) {
            extra = null;
        }
        KeyboardCase keyCase = getKeyboardCase(ps[2]);
        boolean ac = !"false".equals(ps[3]);
        String strLayout = ps[1].trim();
        // Layouts must be bracketed here; the brackets and spaces are stripped and the rest is
        // split on commas.
        if (strLayout.isEmpty() || !strLayout.startsWith("[") || !strLayout.endsWith("]")) {
            throw new ParseException("Invalid description keyboard format");
        }
        String[] layouts = strLayout.replace("[", "").replace("]", "").replace(" ", "").split(",");

        return new Keyboard(kt, Arrays.asList(layouts), keyCase, ac, extra);
    }

    private static Keyboard loadKeyboardAdv(String desc, String xbutton) throws ParseException {
        Character extra = (xbutton == null || xbutton.isEmpty()) ? null : xbutton.charAt(0);
        if (desc == null || desc.isEmpty() || "Digital".equalsIgnoreCase(desc)) {
            return new Keyboard(KeyboardType.Digital, extra);
        }

        String[] ps = desc.trim().split(":");
        // Only four or six fields are accepted; with six, case and flag move to fields 4 and 5, so
        // "any:ru:en:de:mixed:false" gives layouts ru, en and de, Mixed case and the flag false.
        if (ps.length != 6 && ps.length != 4) {
            throw new ParseException("Unknown keyboard description: " + desc);
        }

        KeyboardType kt = getKeyboardType(ps[0]);
        if (kt == KeyboardType.Letter) {
            extra = null;
        }
        int pos = (ps.length == 6) ? 4 : 2;
        KeyboardCase kc = getKeyboardCase(ps[pos]);
        boolean ac = !"false".equals(ps[(ps.length == 6) ? 5 : 3]);
        String strLayout = ps[1].trim();
        // Without brackets, fields 1 to 3 are taken as three layouts as they stand with six
        // fields, and field 1 alone is the layout with four.
        if (strLayout.isEmpty() || !strLayout.startsWith("[") || !strLayout.endsWith("]")) {
            return new Keyboard(kt, ps.length == 6 ? Arrays.asList(ps[1], ps[2], ps[3]) : Arrays.asList(ps[1]), kc, ac, extra);
        }
        // The bracketed form reads the layout list from field 1 only, as createUni does.
        String[] layouts = ps[1].replace("[", "").replace("]", "").replace(" ", "").split(",");

        return new Keyboard(kt, Arrays.asList(layouts), kc, ac, extra);
    }


    /**
     * Type names are matched ignoring case, whereas getKeyboardCase needs exact lowercase names.
     */
    private static KeyboardType getKeyboardType(String param) throws ParseException {
        if ("letter".equalsIgnoreCase(param)) {
            return KeyboardType.Letter;
        } else if ("digital".equalsIgnoreCase(param)) {
            return KeyboardType.Digital;
        } else if ("any".equalsIgnoreCase(param)) {
            return KeyboardType.Any;
        } else {
            throw new ParseException("Unknown keyboard type: " + param);
        }
    }

    private static KeyboardCase getKeyboardCase(String param) throws ParseException {
        if ("lower".equals(param)) {
            return KeyboardCase.Lower;
        } else if ("upper".equals(param)) {
            return KeyboardCase.Upper;
        } else if ("mixed".equals(param)) {
            return KeyboardCase.Mixed;
        } else {
            throw new ParseException("Unknown case type: " + param);
        }
    }
}
