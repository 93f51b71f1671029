/*
 * Holds one process-wide message bundle named input, loaded through FileControl from
 * resources/i18n under the application home. setLocale must run before getString. getString looks
 * up keys in that bundle and returns null, not an exception, when a text is unavailable.
 */
package ru.torteza.gui.bundle;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.system.util.PathUtils;

public class Messages {
    private static FileControl control = new FileControl(new File(PathUtils.getAppHome(), "/resources/i18n/"));
    private static Locale locale;
    private static ResourceBundle bundle;

    public static void setLocale(Locale locale) {
        try {
            if (locale == null) {
                locale = Locale.getDefault();
            }
            // The bundle is reloaded only when the locale actually changes. A null argument stands
            // for the JVM default locale.
            if (!locale.equals(Messages.locale)) {
                Messages.locale = locale;
                bundle = ResourceBundle.getBundle("input", locale, control);
            }
        } catch (Throwable e) {
        }

    }

    public static String getString(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            // Fallback bundle without a language is only used when the requested language is the default one
            if ((bundle.getLocale() == null || bundle.getLocale().getLanguage().isEmpty()) && Locale.getDefault() != null) {
                if (locale != null && !Locale.getDefault().getLanguage().equals(locale.getLanguage())) {
                    return null;
                }
            }
            return bundle.getString(id);
        } catch (Throwable ex) {
            // Covers both a missing key and a bundle that was never loaded. The problem is
            // reported through ProblemNotifier and the caller gets null.
            ProblemNotifier.notifyProblemOnce("No Message: " + id + "," + locale);
            return null;
        }
    }
}
