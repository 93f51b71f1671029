/*
 * Gives static access to printer resources. The tag set comes from the package's "resources"
 * bundle, and barcode and logo template files are resolved under fixed relative directories.
 */
package ru.torteza.hdw.dev.printer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

public class PrinterResources {
    /**
     * The bundle loads during class initialization, so a missing bundle makes class initialization
     * fail and the first use of the class fails with it.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(PrinterResources.class.getPackage().getName() + ".resources");
    private static Set<String> tags;

    private PrinterResources() {
    }

    /**
     * Builds the set once under the class lock; later calls return the same mutable set. Splitting
     * "a,b,a" gives {a, b}. Spaces are kept, so "a, b" gives "a" and " b".
     */
    public static synchronized Set<String> getTags() {
        if (tags == null) {
            tags = new HashSet<String>();
            tags.addAll(Arrays.asList(bundle.getString("tags").split(",")));
        }
        return tags;
    }

    /**
     * The path is relative and so is resolved against the process working directory.
     */
    public static File getBarcodeFile(String name) {
        return new File("data/barcode/", name);
    }

    public static File getLogoTemplateFile(String name) {
        return new File("res/templates/logo/", name);
    }

}
