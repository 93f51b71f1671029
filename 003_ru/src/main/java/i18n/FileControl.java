/*
 * A ResourceBundle.Control that reads properties bundles as UTF-8 from files in one directory
 * instead of the class path. getBundle calls newBundle for each candidate bundle name, and this
 * class maps each name to a file there.
 */
package i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Контрол для загрузки
 * 
 * 
 */
public class FileControl extends ResourceBundle.Control {

    private File base;

    /**
     * The directory is required, and a null one is rejected at once.
     */
    public FileControl(File base) {
        if (base == null) {
            throw new NullPointerException("Base not specify");
        }
        this.base = base;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {

        if (!"java.properties".equals(format)) {
            return null;
        }
        String bundleName = toBundleName(baseName, locale);

        // Only the part after the last dot names the file, so base name "i18n.messages" with
        // locale ru gives messages_ru.properties inside base.
        int index = bundleName.lastIndexOf('.');
        if (index != -1) {
            bundleName = bundleName.substring(index + 1);
        }

        File file = new File(base, bundleName + ".properties");
        if (file.isFile()) {
            return new PropertyResourceBundle(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        }
        return null;
    }
}
