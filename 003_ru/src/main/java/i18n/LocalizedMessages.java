/*
 * Resolves a message key through a fixed chain of resource bundles and returns the first text
 * found. The chain is an optional style bundle, an optional parent bundle, the style messages read
 * from files under styleMessage, the messages read from files under message, and last the
 * i18n.messages bundle on the class path. A failure at any step, whether a missing bundle,
 * directory or key, is caught and the next step is tried. When every step fails, get and log tell
 * the NoMessageListener if one is set and return a placeholder, while the three-argument get
 * returns the caller's default. All configuration is static and shared by every caller.
 */
package i18n;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocalizedMessages {

    /**
     * Locale used only by log, read at each call; it holds the JVM default from class load unless
     * reassigned.
     */
    public static Locale logLocale = Locale.getDefault();
    /**
     * Directory for the FileControl steps that use MESSAGE and, in the locale overloads,
     * parentBundle. When it is null the FileControl constructor throws, the catch absorbs it, and
     * those steps are skipped.
     */
    public static File message;
    /**
     * Directory for STYLE_MESSAGE. FileControl keeps only the text after the last dot, so
     * "i18n.style.messages" and ".messages" both map to messages*.properties and differ only by
     * which directory holds them.
     */
    public static File styleMessage;
    private static String parentBundle;
    private static String styleBundle;
    /**
     * Told of each key that no source supplied, by get(id), get(id, locale) and log; the
     * three-argument get never calls it.
     */
    private static NoMessageListener noMessageListener;
    private static final String STYLE_MESSAGE = "i18n.style.messages";
    private static final String MESSAGE = ".messages";
    /**
     * Loaded with the default Control, so it comes from the class path and is the last source
     * tried.
     */
    private static final String JAR_MESSAGE = "i18n.messages";


    /**
     * The name is passed to getBundle as given. In get(id) it is looked up on the class path,
     * while the locale overloads read it from files under message, using only its last
     * dot-separated segment.
     */
    public static void setParentBundle(String parentBundle) {
        LocalizedMessages.parentBundle = parentBundle;
    }

    public static void setNoMessageListener(NoMessageListener noMessageListener) {
        LocalizedMessages.noMessageListener = noMessageListener;
    }

    /**
     * Uses the default locale at every step, and here parentBundle is resolved through the class
     * path rather than from files under message.
     */
    public static String get(String id) {
        String message;
        if (styleBundle != null) {
            try {
                message = ResourceBundle.getBundle(styleBundle).getString(id);
                return message;
            } catch (Throwable e) {
                //не нашло
            }
        }
        if (parentBundle != null) {
            try {
                message = ResourceBundle.getBundle(parentBundle).getString(id);
                return message;
            } catch (Throwable e) {
                //не нашло
            }
        }
        try {
            // Catching Throwable also covers a missing key, a missing file set and a null
            // styleMessage, so any failure just moves on to the next source.
            message = ResourceBundle.getBundle(STYLE_MESSAGE, new FileControl(styleMessage)).getString(id);
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        try {
            message = ResourceBundle.getBundle(MESSAGE, new FileControl(LocalizedMessages.message)).getString(id);
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        try {
            message = ResourceBundle.getBundle(JAR_MESSAGE).getString(id);
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        if (noMessageListener != null) {
            noMessageListener.noMessage("message, id=" + id);
        }
        // For id "title" the result is "message, id=title", the same text that is passed to the
        // listener.
        return "message, id=" + id;
    }

    /**
     * A null locale switches every step to the getBundle overload without a locale, which uses the
     * default locale.
     */
    public static String get(String id, Locale locale) {
        String message;
        if (styleBundle != null) {
            try {
                if (locale != null) {
                    message = ResourceBundle.getBundle(styleBundle, locale, new FileControl(styleMessage)).getString(id);
                } else {
                    message = ResourceBundle.getBundle(styleBundle, new FileControl(styleMessage)).getString(id);
                }
                return message;
            } catch (Throwable e) {
                //не нашло
            }
        }
        if (parentBundle != null) {
            try {
                if (locale != null) {
                    message = ResourceBundle.getBundle(parentBundle, locale, new FileControl(LocalizedMessages.message)).getString(id);
                } else {
                    message = ResourceBundle.getBundle(parentBundle, new FileControl(LocalizedMessages.message)).getString(id);
                }
                return message;
            } catch (Throwable e) {
                //не нашло
            }
        }
        try {
            if (locale != null) {
                message = ResourceBundle.getBundle(STYLE_MESSAGE, locale, new FileControl(styleMessage)).getString(id);
            } else {
                message = ResourceBundle.getBundle(STYLE_MESSAGE, new FileControl(styleMessage)).getString(id);
            }
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        try {
            if (locale != null) {
                message = ResourceBundle.getBundle(MESSAGE, locale, new FileControl(LocalizedMessages.message)).getString(id);
            } else {
                message = ResourceBundle.getBundle(MESSAGE, new FileControl(LocalizedMessages.message)).getString(id);
            }
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        try {
            if (locale != null) {
                message = ResourceBundle.getBundle(JAR_MESSAGE, locale).getString(id);
            } else {
                message = ResourceBundle.getBundle(JAR_MESSAGE).getString(id);
            }
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        if (noMessageListener != null) {
            noMessageListener.noMessage("message, id=" + id);
        }
        return "message, id=" + id;
    }

    /**
     * Same chain as the two-argument get, but an unresolved key returns defaultValue silently, and
     * that value may be null.
     */
    public static String get(String id, Locale locale, String defaultValue) {
        String message;
        if (styleBundle != null) {
            try {
                if (locale != null) {
                    message = ResourceBundle.getBundle(styleBundle, locale, new FileControl(styleMessage)).getString(id);
                } else {
                    message = ResourceBundle.getBundle(styleBundle, new FileControl(styleMessage)).getString(id);
                }
                return message;
            } catch (Throwable e) {
                //не нашло
            }
        }
        if (parentBundle != null) {
            try {
                if (locale != null) {
                    message = ResourceBundle.getBundle(parentBundle, locale, new FileControl(LocalizedMessages.message)).getString(id);
                } else {
                    message = ResourceBundle.getBundle(parentBundle, new FileControl(LocalizedMessages.message)).getString(id);
                }
                return message;
            } catch (Throwable e) {
                //не нашло
            }
        }
        try {
            if (locale != null) {
                message = ResourceBundle.getBundle(STYLE_MESSAGE, locale, new FileControl(styleMessage)).getString(id);
            } else {
                message = ResourceBundle.getBundle(STYLE_MESSAGE, new FileControl(styleMessage)).getString(id);
            }
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        try {
            if (locale != null) {
                message = ResourceBundle.getBundle(MESSAGE, locale, new FileControl(LocalizedMessages.message)).getString(id);
            } else {
                message = ResourceBundle.getBundle(MESSAGE, new FileControl(LocalizedMessages.message)).getString(id);
            }
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        try {
            if (locale != null) {
                message = ResourceBundle.getBundle(JAR_MESSAGE, locale).getString(id);
            } else {
                message = ResourceBundle.getBundle(JAR_MESSAGE).getString(id);
            }
            return message;
        } catch (Throwable e) {
            //не нашло
        }
        return defaultValue;
    }


    /**
     * Looks only in the style file bundle, the messages file bundle and the class-path bundle, all
     * in logLocale. A null logLocale makes every getBundle call throw, so the placeholder is
     * returned.
     */
    public static String log(String id) {
        try {
            return ResourceBundle.getBundle(STYLE_MESSAGE, logLocale, new FileControl(styleMessage)).getString(id);
        } catch (Throwable e) {
            //не нашло
        }
        try {
            return ResourceBundle.getBundle(MESSAGE, logLocale, new FileControl(LocalizedMessages.message)).getString(id);
        } catch (Throwable e) {
            //не нашло
        }
        try {
            return ResourceBundle.getBundle(JAR_MESSAGE, logLocale).getString(id);
        } catch (Throwable e) {
            //не нашло
        }
        if (noMessageListener != null) {
            noMessageListener.noMessage("message, id=" + id);
        }
        return "message, id=" + id;
    }


}
