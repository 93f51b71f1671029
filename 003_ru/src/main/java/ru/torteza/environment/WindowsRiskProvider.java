/*
 * Reads the Windows registry to find virtual serial port and port monitoring drivers and to list
 * the serial ports. Each subkey of the services key is tested by its name against full-match
 * patterns, and by its image path and display name against keywords. Each hit becomes a Service2
 * entry and sets a bit in the mask. Serial port entries are sanitized and gathered into a sorted
 * map, and the suspicious files list is always returned empty.
 */
package ru.torteza.environment;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class WindowsRiskProvider implements RiskFactorsProvider {
    private static final String SERVICES_KEY = "SYSTEM\\CurrentControlSet\\services";
    private static final String SERIAL_PORTS_KEY = "HARDWARE\\DEVICEMAP\\\\SERIALCOMM";

    private static final String IMAGE_PATH_VALUE = "ImagePath";
    private static final String DISPLAY_NAME_VALUE = "DisplayName";

    /**
     * These patterns are used with String.matches, which must match the whole lower-cased name:
     * "vsbc7" matches the second pattern, but "evsbc7" does not.
     */
    private static final String DRIVER_PATTERNS[] = {"^com0com$", "vsbc\\d"};
    private static final String SUSPICIOUS_KEYWORDS[] = {
            "eltima",
            "evsbc7.sys",
            "evsbc9.sys",
            "evsbc8.sys",
            "com0com.sys"
    };

    /**
     * Apart from ASCII letters and digits, only these characters survive sanitize; every other
     * character becomes '?'.
     */
    private static final String SAFE_CHARS = "/-:.,_$%\\()[]<> ";

    @Override
    public final RiskFactors collect() {
        int factors = 0;
        String windir = System.getenv("WINDIR");
        /* Сервисы*/
        List<Service2> res = new LinkedList<Service2>();
        if(Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, SERVICES_KEY)) {
            for(String name : Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, SERVICES_KEY)) {
                Map<String, Object> params = Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, SERVICES_KEY + '\\' + name);
                String ip = extractValue(params.get(IMAGE_PATH_VALUE));
                String dn = extractValue(params.get(DISPLAY_NAME_VALUE));

                if(matchesDriverPattern(name) || containsSuspiciousKeyword(ip) || containsSuspiciousKeyword(dn)) {
                    res.add(new Service2(name, dn, resolveDriverFile(windir, ip)));
                    // A flagged name that contains "sniff" sets bit 2 and any other flagged name
                    // sets bit 1, so the mask tells the two kinds apart.
                    if(name.toLowerCase().contains("sniff")) {
                        factors |= 2; // сниффер
                    } else {
                        factors |= 1; // служба
                    }
                }
            }
        }
        /* Порты */
        Map<String, String> ports = new TreeMap<String, String>();
        if(Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, SERIAL_PORTS_KEY)) {
            for(Map.Entry<String, Object> entry : Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, SERIAL_PORTS_KEY).entrySet()) {
                // The map is keyed by the port name held in the value data and maps it to the
                // sanitized value name. If a port name repeats, only its last entry is kept, and
                // the TreeMap holds the ports in sorted order.
                ports.put(sanitize(extractValue(entry.getValue())),
                        sanitize(entry.getKey()));
            }
        }

        return new RiskFactors(factors, res, new LinkedList<File>(), ports);
    }

    /**
     * Файл драйвера по значению ImagePath службы.
     */
    private static File resolveDriverFile(String windir, String path) {
        // Example: "System32\drivers\x.sys" starts with "syst" and becomes a file under WINDIR.
        // "%SystemRoot%\system32\drivers\x.sys" has WINDIR substituted into it and is then used as
        // it stands.
        path = path.replace("%SystemRoot%", windir).replace("??\\", "");
        if(path.toLowerCase().startsWith("syst")) {
            return new File(windir, path);
        } else {
            return new File(path);
        }
    }

    /**
     * Проверяет, содержит ли строка подозрительные ключевые слова.
     */
    private static boolean containsSuspiciousKeyword(String str) {
        if(str == null || str.isEmpty())
            return false;
        str = str.toLowerCase();
        for(String kw : SUSPICIOUS_KEYWORDS) {
            if(str.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет имя службы по шаблонам DRIVER_PATTERNS.
     */
    private static boolean matchesDriverPattern(String str) {
        str = str.toLowerCase();
        for(String pattern : DRIVER_PATTERNS) {
            if(str.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a trimmed string for a string value and the first element for a string array. For
     * null or any other value type it returns an empty string, so callers never get null.
     */
    private static String extractValue(Object obj) {
        if(obj == null) {
            return "";
        }
        if(obj instanceof String) {
            return ((String) obj).trim();
        } else if(obj instanceof String[]) {
            String vals[] = (String[]) obj;
            if(vals.length > 0 && vals[0] != null) {
                return vals[0].trim();
            }
            return "";
        } else {
            return "";
        }
    }

    private static String sanitize(String str) {
        if(str == null || str.isEmpty())
            return str;
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            sb.append(isSafeChar(ch) ? ch : '?');
        }
        return sb.toString();
    }

    private static boolean isSafeChar(char ch) {
        if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
            return true;
        } else return SAFE_CHARS.indexOf(ch) >= 0;
    }
}
