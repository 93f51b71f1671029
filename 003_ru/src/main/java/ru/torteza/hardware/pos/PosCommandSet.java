/*
 * Turns named printer commands from properties bundles into byte arrays. Each lookup checks the
 * type bundle ru.torteza.hardware.pos.<type>.cmds before the package's default cmds bundle, so a
 * type overrides only the keys it defines. Values are either hex text or comma-separated parts
 * that mix hex, references to other keys, and alias tokens filled from defineAlias. getCommand and
 * getTypedCommand cache per key, and getTags builds its map once on first call, so aliases defined
 * later do not change entries already cached.
 */
package ru.torteza.hardware.pos;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;

import ru.torteza.io.util.ByteUtils;

public class PosCommandSet {
    private static String clearKey = "clear";

    private static String spanKey = "span";
    private static String fontKey = "font";
    private static String resetKey = "reset";
    private static String cutKey = "cut";

    private static String widthKey = "width";
    private static String leftKey = "left";
    private static String scrollKey = "scroll";
    private static String ejectKey = "eject";

    private static String encodingKey = "encoding";

    private static char widthChar = 'w';
    private static char leftChar = 'l';

    /**
     * Keyed by the command name, or by name plus "." plus type; unknown commands are stored as an
     * empty array. A null from parseBytes is also stored but reads back as a miss, so such keys
     * are parsed again on every call.
     */
    private final Map<String, byte[]> byteCache = new HashMap<String, byte[]>();
    private final ResourceBundle defaultBundle =
            ResourceBundle.getBundle(PosCommandSet.class.getPackage().getName() + ".cmds");
    private final ResourceBundle typeBundle;

    /**
     * Maps alias tokens such as "wL" and "wH" to two-digit hex text; defineAlias fills it and
     * parsing applies it.
     */
    private final Map<String, String> aliases = new HashMap<String, String>();

    private Map<String, byte[]> tagCache;

    private Logger log;

    public PosCommandSet(String type, Logger log) {
        if (type == null) {
            throw new NullPointerException("Type is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        
        // getBundle throws MissingResourceException when no bundle exists for the type, so
        // construction fails for an unknown type.
        typeBundle = ResourceBundle.getBundle("ru.torteza.hardware.pos." + type + ".cmds");
        System.out.println(">>" + "ru.torteza.hardware.pos." + type + ".cmds");
        System.out.println(">>" + typeBundle.getKeys());
        this.log = log;
    }

    /**
     * Only "tag." keys present in the default bundle are included; a type bundle can override
     * their values but cannot add new tags. The same cached map instance is returned on every
     * call.
     */
    public final Map<String, byte[]> getTags() {
        if (tagCache == null) {
            tagCache = new HashMap<String, byte[]>();

            for (Enumeration<String> keys = defaultBundle.getKeys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                if (key.startsWith("tag.")) {
                    String tag = key.substring(4);
                    tagCache.put(
                            tag,
                            typeBundle.containsKey(key) ?
                                    parseBytes(typeBundle.getString(key))
                                    : parseBytes(defaultBundle.getString(key))
                    );
                }
            }
        }
        return tagCache;
    }

    public final byte[] getCommand(String cmd) {

        byte[] res = byteCache.get(cmd);
        if (res == null) {
            res = loadCommand(cmd);
            byteCache.put(cmd, res);
        }
        return res;
    }

    public final byte[] getTypedCommand(String cmd, int type) {
        log.debug("Cmd: " + cmd);

        // getTypedCommand("cut", 1) looks up cmd.cut.1 and caches the bytes under "cut.1".
        String key = cmd + "." + type;
        byte[] res = byteCache.get(key);
        if (res == null) {
            res = loadCommand(key);
            byteCache.put(key, res);
        }
        log.debug("    <<<" + ByteUtils.bytesToHexSpaced(res));
        return res;
    }

    /**
     * The value is split into a low and a high byte, so 300 gives bL "2C" and bH "01 " with a
     * trailing space. These replace the bL and bH placeholders in cmd.<cmd> before aliases and hex
     * decoding. Nothing is cached, and a missing key yields empty text.
     */
    public final byte[] getCommandWithValue(String cmd, int val) {
        int bL = val & 0xFF;
        int bH = (val >> 8) & 0xFF;

        String res = lookupString("cmd." + cmd);
        res = res.replaceAll("bL", String.format("%02X", bL));
        res = res.replaceAll("bH", String.format("%02X ", bH));


        return ByteUtils.hexToBytes(applyAliases(res));
    }

    /**
     * defineAlias('w', 640) stores wL=80 and wH=02, so a template "AA wL wH" becomes "AA 80 02".
     */
    public final void defineAlias(char alias, int value) {
        int bL = value & 0xFF;
        int bH = (value >> 8) & 0xFF;

        aliases.put(alias + "L", String.format("%02X", bL));
        aliases.put(alias + "H", String.format("%02X", bH));
    }

    private byte[] loadCommand(String cmd) {
        // If the key is in neither bundle, an empty array is returned rather than an exception.
        String key = "cmd." + cmd;
        log.info("Cmd, key:" + key + ", " + typeBundle.containsKey(key));
        if (typeBundle.containsKey(key)) {
            return parseBytes(typeBundle.getString(key));
        } else if (defaultBundle.containsKey(key)) {
            return parseBytes(defaultBundle.getString(key));
        } else {
            return new byte[0];
        }
    }

    private byte[] loadTag(String tag) {
        return typeBundle.containsKey(tag) ? parseBytes(typeBundle.getString(tag)) : parseBytes(defaultBundle.getString(tag));
    }

    /**
     * Checks the type bundle, then the default bundle, and returns empty text if neither has the
     * key; isHex treats that empty text as valid hex.
     */
    private String lookupString(String cmd) {
        if (typeBundle.containsKey(cmd)) {
            return typeBundle.getString(cmd);
        } else if (defaultBundle.containsKey(cmd)) {
            return defaultBundle.getString(cmd);
        } else {
            return "";
        }
    }

    /**
     * A value that is entirely hex is decoded directly. Otherwise each comma part is appended with
     * no separator: hex as is, a lower-case "word.word" reference looked up and alias-expanded
     * without further parsing, and anything else alias-expanded.
     */
    private byte[] parseBytes(String val) {
        if (isHex(val)) {
            return ByteUtils.hexToBytes(val);
        } else {
            log.info("Process: " + val);

            // comma-separated parts: hex, references to other keys ("a.b") or alias templates
            String rs = "";
            for (String str : val.split(",")) {
                if (isHex(str)) {
                    rs += str;
                } else if (isReference(str)) {
                    rs += applyAliases(lookupString(str));
                } else {
                    rs += applyAliases(str);
                }
                log.info("   >>" + rs);
            }

            // If the joined text still holds non-hex characters, such as an alias token that was
            // never defined, null is returned instead of bytes.
            if (rs.isEmpty() || isHex(rs)) {
                return ByteUtils.hexToBytes(rs);
            } else {
                log.error("Can't parse byte sequence: " + rs);
                return null;
            }
        }
    }

    /**
     * Each defined alias whose token appears is replaced everywhere in the text; tokens without a
     * definition stay and later make the text fail the hex check.
     */
    private String applyAliases(String str) {
        String pStr = str;

        log.debug("Aliases: " + str);
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            if (str.contains(entry.getKey())) {
                pStr = pStr.replace(entry.getKey(), entry.getValue());
            }
        }
        log.debug("Res: " + pStr);
        return pStr;
    }

    private static boolean isHex(String val) {
        // The empty string counts as hex, and spaces are allowed, so "1B 40" passes; matches tests
        // the whole string.
        if (val.isEmpty() || val.matches("[a-fA-F0-9 ]+")) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isReference(String val) {
        // Only lower-case letters on both sides of a single dot qualify, so "cmd.cut" is a
        // reference but "cmd.cut.1" is not.
        return val.matches("[a-z]+\\.[a-z]+");
    }
}
