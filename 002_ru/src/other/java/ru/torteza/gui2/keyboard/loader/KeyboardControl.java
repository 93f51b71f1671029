/*
 * Lets ResourceBundle.getBundle load property bundles from .kbl files in one directory instead of
 * the classpath. The directory is checked when the control is built. Each lookup turns a bundle
 * name plus locale into a flat file name inside that directory.
 */
package ru.torteza.gui2.keyboard.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Контроллер загрузки ресурсов клавиатуры из файлов .kbl заданного каталога
 *
 */
public class KeyboardControl extends ResourceBundle.Control {
    private File base;

    public KeyboardControl(File base) {
        if (base == null) throw new NullPointerException("Base not specify");
        if (!base.isDirectory()) throw new IllegalArgumentException("Base must be directory");
        this.base = base;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
        throws IllegalAccessException, InstantiationException, IOException {
        // Returning null for the class format tells ResourceBundle to try its other formats and
        // candidate locales.
        if (!"java.properties".equals(format)) return null;

        String bundleName = toBundleName(baseName, locale);
        int index = bundleName.lastIndexOf('.');
        // Any package prefix is dropped. Base name "a.b.keys" with locale ru gives the file
        // keys_ru.kbl in the base directory.
        if(index != -1) bundleName = bundleName.substring(index + 1);

        File file = new File(base, bundleName + ".kbl");
        if(file.isFile())
            return new PropertyResourceBundle(new InputStreamReader(new FileInputStream(file), "UTF8"));
        else return null;
    }
}
