/*
 * A ResourceBundle.Control that loads property bundles from a fixed directory instead of the class
 * loader, reading them as UTF-8.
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

    public FileControl(File base){
        if (base == null)
            throw new NullPointerException("Base not specify");
        this.base = base;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale,
            String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // Class-format candidates get null, which lets the lookup move on to the next candidate.
        if (!"java.properties".equals(format))
            return null;
        String bundleName = toBundleName(baseName, locale);
        // Only the part after the last dot is kept, so "a.b.input_ru" is read from
        // "input_ru.properties" directly in base.
        int i = bundleName.lastIndexOf('.');
        if (i != -1)
            bundleName = bundleName.substring(i+1);
        File file = new File(base, bundleName + ".properties");
        if (file.isFile())
            return new PropertyResourceBundle(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        return null;
    }

}
