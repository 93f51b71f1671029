/*
 * Inspects the Windows registry for serial-port virtualisation and sniffing drivers. It walks
 * every service key under HKLM, matches names, image paths and display names against known
 * patterns, records matches as Service entries, and sets a flag bit for each kind of match. It
 * then reads the serial device map into a sorted port table. String values pass through getValue
 * and fix before use.
 */
package ru.torteza.security;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class WindowsSystemChecker implements SystemCheckerImpl {

    private static final String REG_SERVICES = "SYSTEM\\CurrentControlSet\\services";
    private static final String REG_SERIALS  = "HARDWARE\\DEVICEMAP\\\\SERIALCOMM";

    private static final String IMAGE_PATH   = "ImagePath";
    private static final String DISPLAY_NAME = "DisplayName";

    /**
     * Regexes tested with String.matches against the lowercased key name, so they must match the
     * whole name: "vsbc7" matches, but "vsbc7x" does not.
     */
    private static final String[] SRV_NAMES = new String[] {"^com0com$", "vsbc\\d"};
    /**
     * Substrings searched in the lowercased image path and display name, so
     * "C:\Drivers\EVSBC7.SYS" matches "evsbc7.sys".
     */
    private static final String[] SRV_KEYWORD = new String[] {"eltima", "evsbc7.sys", "evsbc9.sys", "evsbc8.sys", "com0com.sys"};

    @Override
    public RiskFactors getRiskFactors() {

        int factors = 0;

        String windir = System.getenv("WINDIR");

        // 1. Поиск сервисов с драйверами
        List<Service> res = new LinkedList<>();

        if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REG_SERVICES)) {
            for(String name : Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, REG_SERVICES)) {

                Map<String, Object> params = Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, REG_SERVICES +"\\" + name);

                String ip = getValue(params.get(IMAGE_PATH));
                String dn = getValue(params.get(DISPLAY_NAME));

                // A service counts if either its key name matches a regex or either of its two
                // values contains a keyword.
                if (isMatch(name) || hasKeyWord(ip) || hasKeyWord(dn)) {

                    res.add(new Service(name, dn, getFile(windir, ip)));

                    // A key name containing "sniff" sets the sniffer bit; every other match sets
                    // the virtual-port bit, so the bits accumulate across services.
                    if (name.toLowerCase().contains("sniff"))
                        factors |= RiskFactors.FACTOR_HAS_SERIAL_SNIFFERS;
                    else
                        factors |= RiskFactors.FACTOR_HAS_SERIAL_VIRTUAL_PORTS;

                }

            }
        }

        // 2. Поиск последовательных портов

        Map<String, String> ports = new TreeMap<String, String>();

        if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REG_SERIALS)) {
            for (Map.Entry<String, Object> entry : Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, REG_SERIALS).entrySet()) {
                // The map is inverted: the registry data (the port name) becomes the key and the
                // registry value name becomes the value. Because it is a TreeMap, ports come out
                // sorted by name.
                ports.put(fix(getValue(entry.getValue())), fix(entry.getKey()));
            }
        }

        // 3. Формируем результаты

        return new RiskFactors(factors, res, new LinkedList<>(), ports);

    }

    /**
     * Expands %SystemRoot% and strips "??\"; a result beginning with "syst" is treated as relative
     * to windir. For example, "system32\drivers\x.sys" becomes windir\system32\drivers\x.sys,
     * while "%SystemRoot%\system32\x.sys" is already absolute after the replacement.
     */
    private File getFile(String windir, String path) {

        path = path.replace("%SystemRoot%", windir)
                   .replace("??\\", "");

        if (path.toLowerCase().startsWith("syst"))
            return new File(windir, path);

        return new File(path);
    }

    private boolean hasKeyWord(String value) {

        if (value == null || value.isEmpty())
            return false;

        value = value.toLowerCase();

        for(String kw : SRV_KEYWORD) {
            if (value.contains(kw))
                return true;
        }

        return false;
    }

    /**
     * Lowercasing first makes the regexes case-insensitive; the key name comes from
     * registryGetKeys and is assumed non-null.
     */
    private boolean isMatch(String value) {

        value = value.toLowerCase();

        for(String f : SRV_NAMES) {
            if (value.matches(f))
                return true;
        }

        return false;
    }

    /**
     * Normalises a registry value to a trimmed string: single strings are used directly,
     * multi-string arrays yield their first element, and null or any other type gives an empty
     * string, so the callers never see null.
     */
    private String getValue(Object obj) {

        if (obj == null)
            return "";

        if (obj instanceof String)
            return ((String)obj).trim();

        if (obj instanceof String[]) {

            String[] vals = (String[])obj;

            return vals.length > 0 && vals[0] != null ? vals[0].trim() : "";

        }

        return "";
    }

    /**
     * Replaces every character outside the whitelist with '?', so "COM3é" becomes "COM3?"; null
     * and empty input are returned unchanged.
     */
    private static String fix(String value) {

        if (value == null || value.isEmpty())
            return value;

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < value.length(); i++) {

            char ch = value.charAt(i);

            sb.append(isStringChar(ch) ? ch : '?');
        }

        return sb.toString();

    }

    private static final String PRINTABLE = "/-:.,_$%\\()[]<> ";

    /**
     * Accepts only ASCII letters and digits plus the PRINTABLE punctuation; any other character,
     * including non-ASCII letters, is rejected.
     */
    public static boolean isStringChar(char ch) {

        if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9')
            return true;

        return PRINTABLE.indexOf(ch) >= 0;
    }

}
