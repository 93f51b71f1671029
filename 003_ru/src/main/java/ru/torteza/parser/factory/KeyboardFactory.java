/*
 * Turns the "keyboard" attribute of an element, plus an optional "xbutton" character, into a
 * Keyboard. An empty description or "Digital" gives a digital keyboard; otherwise colon-separated
 * parts give the type, the layouts, the case and a final true/false flag. The lenient path reads
 * four parts with bracketed layouts, while the strict path accepts four or six parts and also bare
 * layout names.
 */
package ru.torteza.parser.factory;

import java.util.Arrays;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

public final class KeyboardFactory extends ElementParser {

    public static Keyboard createKeyboard(Element element) throws ParseException {
        String keyboard = getAttribute(element, "keyboard");
        String xbutton = getAttribute(element, "xbutton");

        // The description is trimmed here, so " Digital " still counts as the digital shortcut.
        return KeyboardFactory.parseKeyboard(keyboard.trim(), xbutton);
    }

    public static Keyboard createKeyboardStrict(Element element) throws ParseException {
        String keyboard = getAttribute(element, "keyboard");
        String xbutton = getAttribute(element, "xbutton");

        return KeyboardFactory.parseKeyboardStrict(keyboard.trim(), xbutton);
    }

    private static Keyboard parseKeyboard(String desc, String xbutton) throws ParseException {
        // Only the first character of xbutton is kept; an empty or null value gives null.
        Character xChars = xbutton != null && !xbutton.isEmpty() ? Character.valueOf(xbutton.charAt(0)) : null;
        if (desc == null || desc.isEmpty() || "Digital".equalsIgnoreCase(desc)) {
            return new Keyboard(KeyboardType.Digital, xChars);
        }

        String[] ps = desc.trim().split(":");
        KeyboardType kt = parseKeyboardType(ps[0]);
        // Letter keyboards are built without the extra button character.
        if (kt == KeyboardType.Letter) {
            xChars = null;
        }

        // Parts are read by fixed index, so fewer than four parts throws
        // ArrayIndexOutOfBoundsException rather than ParseException; type and case are checked
        // before the layout format.
        KeyboardCase keyCase = parseKeyboardCase(ps[2]);
        // Any value other than exactly "false" gives true, including "False".
        boolean ac = !"false".equals(ps[3]);

        String strLayout = ps[1].trim();
        if (!strLayout.isEmpty() && strLayout.startsWith("[") && strLayout.endsWith("]")) {
            // Brackets and spaces are stripped before splitting on commas: "letter:[ru,
            // en]:upper:true" gives layouts ru and en with upper case.
            String[] layouts = strLayout.replace("[", "").replace("]", "").replace(" ", "").split(",");
            return new Keyboard(kt, Arrays.asList(layouts), keyCase, ac, xChars);
        } else {
            throw new ParseException("Invalid description keyboard format");
        }
    }

    private static Keyboard parseKeyboardStrict(String desc, String xbutton) throws ParseException {
        // An empty xbutton here reaches charAt(0) and throws StringIndexOutOfBoundsException.
        Character xChars = xbutton == null ? null : xbutton.charAt(0);
        if (desc == null || desc.isEmpty() || "Digital".equalsIgnoreCase(desc)) {
            return new Keyboard(KeyboardType.Digital, xChars);
        }

        String[] ps = desc.trim().split(":");
        if (ps.length == 6 || ps.length == 4) {
            KeyboardType kt = parseKeyboardType(ps[0]);
            if (kt == KeyboardType.Letter) {
                xChars = null;
            }

            // Six parts put the case and flag at indexes 4 and 5, four parts at 2 and 3:
            // "any:[ru,en]:lower:false" gives Lower and false.
            int pos = ps.length == 6 ? 4 : 2;
            KeyboardCase kc = parseKeyboardCase(ps[pos]);

            boolean ac = !"false".equals(ps[ps.length == 6 ? 5 : 3]);

            String strLayout = ps[1].trim();
            if (strLayout.isEmpty() || !strLayout.startsWith("[") || !strLayout.endsWith("]")) {
                // Without brackets, parts 1 to 3 are taken as layout names as written with six
                // parts, and part 1 alone with four. Example: "any:ru:en:de:lower:true" gives
                // layouts ru, en, de.
                return new Keyboard(kt, ps.length == 6 ? Arrays.asList(ps[1], ps[2], ps[3]) : Arrays.asList(ps[1]), kc, ac, xChars);
            } else {
                // With brackets only part 1 is used, so in a six-part description parts 2 and 3
                // are ignored.
                String[] layouts = ps[1].replace("[", "").replace("]", "").replace(" ", "").split(",");
                return new Keyboard(kt, Arrays.asList(layouts), kc, ac, xChars);
            }
        } else {
            throw new ParseException("Unknown keyboard description: " + desc);
        }
    }

    private static KeyboardType parseKeyboardType(String param) throws ParseException {
        if ("letter".equalsIgnoreCase(param)) {
            return KeyboardType.Letter;
        } else if ("digital".equalsIgnoreCase(param)) {
            return KeyboardType.Digital;
        } else if ("any".equalsIgnoreCase(param)) {
            return KeyboardType.Any;
        }
        throw new ParseException("Unknown keyboard type: " + param);
    }

    /**
     * Unlike the type, the case is matched case-sensitively, so "Lower" throws.
     */
    private static KeyboardCase parseKeyboardCase(String param) throws ParseException {
        if ("lower".equals(param)) {
            return KeyboardCase.Lower;
        } else if ("upper".equals(param)) {
            return KeyboardCase.Upper;
        } else if ("mixed".equals(param)) {
            return KeyboardCase.Mixed;
        }
        throw new ParseException("Unknown case type: " + param);
    }
}
