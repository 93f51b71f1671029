/*
 * Holds three resource bundles in static fields and answers message lookups from them. setLocale
 * loads or reloads each bundle when the locale changes or the bundle is still missing, so the
 * controls from setStyleControl and setMessagesControl must be in place before it. getMessage
 * tries the style, messages and skin bundles in that order.
 */
package ru.torteza.skin.smoke.locale;

import java.util.Locale;
import java.util.ResourceBundle;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.bundle.FileControl;

/**
 * Main message bundle heap resource, that contains information about locale from current skin like
 * resource bundle. This heap resource must be used from current skin packege to get messages for
 * application.
 */
public final class MessageBundles {
    private static FileControl messagesControl;
    private static FileControl styleControl;

    private static Locale locale;
    private static ResourceBundle styleBundle;
    private static ResourceBundle messagesBundle;
    private static ResourceBundle skinBundle;


    /**
     * Set locale for skin package and bundle message processing
     *
     * @param locale locale to set
     */
    public static synchronized void setLocale(Locale locale) {
        // With no locale yet, the default is stored, so a first call with the default locale still
        // loads, because each bundle is null.
        if (MessageBundles.locale == null)
            MessageBundles.locale = Locale.getDefault();
        try {
            // Any failure, including one from a null locale, is swallowed and the previous bundle
            // is kept.
            if (!locale.equals(MessageBundles.locale) || styleBundle == null) {
                styleBundle = ResourceBundle.getBundle("style.messages", locale, styleControl);
            }
        } catch (Throwable ignore) {
        }

        try {
            if (!locale.equals(MessageBundles.locale) || messagesBundle == null) {
                messagesBundle = ResourceBundle.getBundle("messages", locale, messagesControl);
            }
        } catch (Throwable ignore) {
        }

        try {
            if (!locale.equals(MessageBundles.locale) || skinBundle == null) {
                // The stored locale changes only here, so the first two blocks compare against the
                // previous locale. It is set before getBundle, so it changes even if that call
                // fails.
                MessageBundles.locale = locale;
                skinBundle = ResourceBundle.getBundle("ru.torteza.skin.smoke.bundle.messages", MessageBundles.locale);
            }
        } catch (Throwable ignore) {
        }
    }


    public static synchronized void setStyleControl(FileControl styleControl) {
        MessageBundles.styleControl = styleControl;
    }


    public static synchronized void setMessagesControl(FileControl messagesControl) {
        MessageBundles.messagesControl = messagesControl;
    }


    public static Locale getLocale() {
        return locale;
    }


    public static ResourceBundle getStyleBundle() {
        return styleBundle;
    }


    public static ResourceBundle getMessagesBundle() {
        return messagesBundle;
    }


    public static ResourceBundle getSkinBundle() {
        return skinBundle;
    }


    public static String getMessage(String key) {
        // A bundle that is null or lacks the key raises an exception that is ignored, and the
        // lookup moves on to the next bundle.
        try {
            return styleBundle.getString(key);
        } catch (Throwable ignore) {
        }
        try {
            return messagesBundle.getString(key);
        } catch (Throwable ignore) {
        }
        try {
            return skinBundle.getString(key);
        } catch (Throwable ignore) {
        }
        ProblemNotifier.notifyProblemOnce("No Message: " + key + "," + locale);
        // For example, key title with locale ru_RU returns title,ru_RU.
        return key + "," + locale;
    }

}
