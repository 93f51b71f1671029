/*
 * Static helpers that find template resources on the classpath relative to this class's package,
 * with a locale fallback. A template name holds a {0} placeholder that is tried first as
 * _language_COUNTRY, then as _language, and finally replaced by the given default. openTemplate
 * prefixes a directory chosen by device class and throws IOException when no candidate exists.
 * openLocalized uses the name unchanged and returns null instead.
 */
package ru.torteza.hdw.dev.printer.template;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Загрузчик шаблонов для ПОС-а и КККМ
 */
public class TemplateLoader {
    private TemplateLoader() {
    }

    @SuppressWarnings("JavaDoc")
    private static InputStream openTemplate(short deviceClass, String overloaded, Locale locale, String defaultLang) throws IOException {
        InputStream stream = null;
        final String postfix;
        // Device class 2 maps to kkm/, 1 to ipp/, and any other value, including the POS type 0,
        // to pos/.
        switch (deviceClass) {
            case 2: postfix = "kkm/"; break;
            case 1: postfix = "ipp/"; break;
            default: postfix = "pos/"; break;
        }
        final String base = postfix + overloaded;

        if (base != null && locale != null) {
            // For example, with base kkm/check{0}.txt and locale ru_RU, the lookups are
            // kkm/check_ru_RU.txt, then kkm/check_ru.txt, then the placeholder replaced by
            // defaultLang exactly as given, with no underscore added.
            final String resource = base.replace("{0}", "_" + locale.getLanguage() + "_" + locale.getCountry());
            stream = TemplateLoader.class.getResourceAsStream(resource);
            if (stream == null) {
                final String resource2 = base.replace("{0}", "_" + locale.getLanguage());
                stream = TemplateLoader.class.getResourceAsStream(resource2);
                if (stream == null) {
                    final String resource3 = base.replace("{0}", defaultLang);
                    stream = TemplateLoader.class.getResourceAsStream(resource3);
                }
            }
        }

        if (stream == null) {
            throw new IOException("Internal template is not found by path: " + base + ", default resource: " + defaultLang);
        }
        return stream;
    }

    /**
     * Same class-to-directory mapping as the switch in openTemplate.
     */
    private static String templateDir(short deviceClass) {
        switch (deviceClass) {
            case 2: return "kkm/";
            case 1: return "ipp/";
            default: return "pos/";
        }
    }

    @SuppressWarnings("JavaDoc")
    private static InputStream openLocalized(String overloaded, Locale locale, String defaultLang) {
        // A null name or locale yields null rather than an exception, unlike openTemplate.
        if (overloaded == null || locale == null)
            return null;

        final String base = overloaded;
        String localized = base.replace("{0}", "_" + locale.getLanguage() + "_" + locale.getCountry());
        InputStream stream = TemplateLoader.class.getResourceAsStream(localized);
        // The conditions short-circuit in order: the language-only lookup runs only if the
        // full-locale lookup failed, and the default only if both failed. The != null test always
        // passes because String.replace never returns null.
        if (stream == null
                && (localized = base.replace("{0}", "_" + locale.getLanguage())) != null
                && (stream = TemplateLoader.class.getResourceAsStream(localized)) == null) {
            localized = base.replace("{0}", defaultLang);
            stream = TemplateLoader.class.getResourceAsStream(localized);
        }
        return stream;
    }
}
