/*
 * Resolves the application home as the directory three levels above where this class was loaded
 * from.
 */
package ru.torteza.cards.v2.module.sbshell;

import java.io.File;

public class Utils {
    
    public static String getAppHome() {
        String path = Utils.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath();
        
        File file;
        return (file = new File(path)).getParentFile().getParentFile().getParent();
    }
}
