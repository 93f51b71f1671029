/*
 * Maps the operating system name from SystemProperties to a short code: 1 only for the exact name
 * "Linux", 2 when the name contains "windows" in any case, and 0 otherwise, including null.
 */
package ru.torteza.system.util;

import ru.torteza.app.configuration.SystemProperties;

public final class OsType {


    private static short UNKNOWN = 0;
    private static short LINUX = 1;
    private static short WINDOWS = 2;


    public static short detectOs() {
        String osname = SystemProperties.getOsName();
        if (osname == null) {
            return OsType.UNKNOWN;
        } else if (osname.equals("Linux")) {
            return OsType.LINUX;
        } else if (osname.toLowerCase().indexOf("windows") != -1) {
            return OsType.WINDOWS;
        }
        return OsType.UNKNOWN;
    }
}
