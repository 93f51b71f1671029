/*
 * Holds the current skin code, smoke until changed, in a static field, plus icon folder paths
 * built with the platform separator, such as icon/service/ on Unix.
 */
package ru.torteza.skin.smoke;

import java.io.File;

public final class SmokeSkin {
    public static final String SERVICE_ICON_PATH = "icon" + File.separator + "service" + File.separator;
    public static final String GROUP_ICON_PATH = "icon" + File.separator + "group" + File.separator;

    private static String skinCode = "smoke";

    private static String screenCode = "screen";


    public static String getSkinCode() {
        return skinCode;
    }

    public static void setSkinCode(String skinCode) {
        SmokeSkin.skinCode = skinCode;
    }
}
