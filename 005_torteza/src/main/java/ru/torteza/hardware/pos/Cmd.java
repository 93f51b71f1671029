/*
 * Turns printer command names into byte sequences by looking up hex-string values in two resource
 * bundles, a per-type one that overrides a common one. getCmd and getTags parse a value as plain
 * hex or as comma-separated parts, where a part may name another key or use aliases set by
 * setAlias, and cache the result. Because of the cache, aliases must be set before the first
 * lookup that uses them. getParamCmd reads uncached and substitutes its own value.
 */
package ru.torteza.hardware.pos;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;

public class Cmd {

	//predefined commands
	public static final String CMD_CLEAR = "clear", CMD_SPAN = "span", CMD_FONT = "font",
			CMD_RESET = "reset", CMD_CUT = "cut", CMD_WIDTH = "width",
			CMD_LEFTMARGIN = "left", CMD_SCROLL = "scroll", CMD_EJECT = "eject",
			CMD_ENCODING = "encoding";
	//aliaces for some params
	public static final char ALIAS_WIDTH = 'w', ALIAS_LEFT_MARGIN = 'l';
	//cmds from resource pro
	private final Map<String, byte[]> cmds = new HashMap<>();
	private final ResourceBundle common;
	/**
	 * Checked before common for every key.
	 */
	private final ResourceBundle specific;
	//aliaces for parameter commands
	private final Map<String, String> aliaces = new HashMap<>();
	//tags
	private Map<String, byte[]> tags;
	private Logger log;

	public Cmd(String type, Logger log) {
		common = ResourceBundle.getBundle(Cmd.class.getPackage().getName() + ".cmds");
        if(type == null)
            throw new NullPointerException("Type is null");
        if(log == null)
            throw new NullPointerException("Logger is null");
		specific = ResourceBundle.getBundle("ru.torteza.hardware.pos."+type+".cmds");
        System.out.println(">>ru.torteza.hardware.pos."+type+".cmds");
        System.out.println(">>"+specific.getKeys());
        this.log = log;
	}

	@SuppressWarnings("unchecked")
	public Map<String, byte[]> getTags() {
		// Built once from the common bundle's "tag." keys, e.g. "tag.b" becomes tag "b".
		if (tags == null) {
			tags = new HashMap<>();
			for (Enumeration keys = common.getKeys(); keys.hasMoreElements(); ) {
				String key = (String) keys.nextElement();
				if (key.startsWith("tag.")) {
					String tag = key.substring(4);
					tags.put(tag, readTag(key));
				}
			}
		}
		return tags;
	}

	public byte[] getCmd(String cmd) {
		byte[] res = cmds.get(cmd);
		if (res == null) {
			res = readCmd(cmd);
			// Missing keys cache an empty array; an unparsable value caches null and is reparsed
			// on each call.
			cmds.put(cmd, res);
		}
		return res;
	}

	public byte[] getCmd(String cmd, int type) {
        log.debug("Cmd: "+cmd);
        // getCmd("cut", 1) reads key "cmd.cut.1".
        String key = cmd + "." + type;
		byte[] res = cmds.get(key);
		if (res == null) {
			res = readCmd(key);
			cmds.put(key, res);
		}
        log.debug("    <<<"+ByteUtils.bytesToHexSpaced(res));
        return res;
	}

	public byte[] getParamCmd(String cmd, int val) {
		// Worked: val 300 (0x12C) gives bL "2C" and bH "01".
		int bL = val & 0x00FF, bH = (val >> 8) & 0x0FF;
		String res = readRawCmd("cmd." + cmd);
		res = res.replaceAll("bL", String.format("%02X", bL)).replaceAll("bH", String.format("%02X ", bH));
		return ByteUtils.hexToBytes(processAliaces(res));
	}

	public void setAlias(char alias, int value) {
		// Worked: setAlias('w', 640) stores "wL" as "80" and "wH" as "02", since 640 is 0x280.
		int bL = value & 0x00FF, bH = (value >> 8) & 0x0FF;
		aliaces.put(alias + "L", String.format("%02X", bL));
		aliaces.put(alias + "H", String.format("%02X", bH));
	}

	private byte[] readCmd(String cmd) {
		String key = "cmd." + cmd;
        log.info("Cmd, key:"+key+", "+specific.containsKey(key));
		if (specific.containsKey(key)) {
			return processCmd(specific.getString(key));
		} else if (common.containsKey(key)) {
			return processCmd(common.getString(key));
		} else {
			return new byte[0];
		}
	}

	private byte[] readTag(String tag) {
		if (specific.containsKey(tag)) {
			return processCmd(specific.getString(tag));
		} else {
			return processCmd(common.getString(tag));
		}
	}

	private String readRawCmd(String cmd) {
		if (specific.containsKey(cmd)) {
			return specific.getString(cmd);
		} else if (common.containsKey(cmd)) {
			return common.getString(cmd);
		} else {
			return "";
		}
	}

	private byte[] processCmd(String val) {
		if (isByteArray(val)) {
			return ByteUtils.hexToBytes(val);
		} else {
            log.info("Process: "+val);
			String rs = "";
			for (String str : val.split(",")) {
				if (isByteArray(str)) {
					rs += str;
				} else if (isResource(str)) {
					rs += processAliaces(readRawCmd(str));
				} else {
					rs += processAliaces(str);
				}
                log.info("   >>" + rs);
			}
			// Any non-hex character left, such as an alias never set, yields null.
			if (!rs.isEmpty() && !isByteArray(rs)) {
				log.error("Can't parse byte sequence: " + rs);
				return null;
			} else {
				return ByteUtils.hexToBytes(rs);
			}
		}
	}

	private String processAliaces(String str) {
        String pStr = str;
		log.debug("Aliaces: " + str);
		for (Map.Entry<String, String> entry : aliaces.entrySet()) {
			if (str.contains(entry.getKey())) {
				pStr = pStr.replace(entry.getKey(), entry.getValue());
			}
		}
		log.debug("Res: " + str);
		return pStr;
	}

	private boolean isByteArray(String val) {
		// Empty counts as hex, so an empty value decodes rather than failing.
		return val.isEmpty() || val.matches("[a-fA-F0-9 ]+");
	}

	private boolean isResource(String val) {
		// Only two lowercase words joined by one dot match, so "cmd.cut.1" is handled as alias
		// text.
		return val.matches("[a-z]+\\.[a-z]+");
	}

}
