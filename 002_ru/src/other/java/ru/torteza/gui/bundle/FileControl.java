/*
 * Makes ResourceBundle.getBundle read properties files from a fixed directory on disk instead of
 * the classpath, decoding them as UTF-8.
 */
package ru.torteza.gui.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class FileControl extends ResourceBundle.Control {

    private File base;

    public FileControl(File base) {
        if (base == null) {
            throw new NullPointerException("Base not specify");
        }
        this.base = base;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IllegalAccessException, InstantiationException, IOException {
        // Other formats, such as java.class, yield null, so only property files are found.
        if (!"java.properties".equals(format)) return null;
        String bundleName = toBundleName(baseName, locale);
        int index = bundleName.lastIndexOf('.');
        if (index != -1) {
            // Keeps only the part after the last dot. For example, base name "a.b.input" with
            // locale ru_RU becomes "input_ru_RU", which is read from base/input_ru_RU.properties.
            bundleName = bundleName.substring(index + 1);
        }
        File file = new File(base, bundleName + ".properties");
        if (file.isFile()) {
            ResourceBundle bundle = new PropertyResourceBundle(
                    new InputStreamReader(
                            new FileInputStream(file), "UTF-8"));
            return bundle;
        } else {
            // A missing file returns null, which lets getBundle move on to the next candidate
            // locale.
            return null;
        }
    }
}
