/*
 * Looks up a classpath resource relative to this class and wraps it in an ImageIcon; a null path
 * or a missing resource gives null.
 */
package ru.torteza.system.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLoader {

    public static Icon loadIcon(String path) {
        if (path == null) {
            return null;
        }
        URL url;

        url = IconLoader.class.getResource(path);
        if (url != null) {
            return new ImageIcon(url);
        }
        return null;
    }
}
