package ru.torteza.hdw.dev.printer.tpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Извлекает дефолтные шаблоны в зависимости от устройства
 */
public class DefaultTemplateExctractor {

    /**
     * Resolves a built-in template by device class and locale. It never returns null: a failed
     * lookup becomes an IOException naming the path and the fallback resource.
     */
    public static InputStream getInternalTemplateStream(short deviceClass, String tmplName, Locale locale, String deviceShort) throws IOException {

        String path = getPathByType(deviceClass) + tmplName;
        InputStream is = getStreamFromJar(path, locale, deviceShort);
        if (is == null) {
            throw new IOException("Internal template is not found by path: " + path + ", default resource: " + deviceShort);
        }

        return is;
    }

    /**
     * Class 1 maps to "ipp/" and 2 to "kkm/". Any other value falls back to "pos/".
     */
    protected static String getPathByType(short deviceClass) {
        switch (deviceClass) {
            case 1:
                return "ipp/";
            case 2:
                return "kkm/";
            default:
                return "pos/";
        }
    }

    /**
     * Извлечение дефолтного шаблона из jar: сначала по языку и стране, затем по языку,
     * затем ресурс по умолчанию
     * @param path - путь к шаблону
     * @param locale - локаль
     * @param deviceShort - ресурс по умолчанию
     * @return - поток или null
     */
    protected static InputStream getStreamFromJar(String path, Locale locale, String deviceShort) {
        if ((path == null) || (locale == null)) {
            return null;
        }

        InputStream is;
        // The "{0}" in path takes the locale suffix, e.g. "kkm/check{0}.xml" with ru_RU gives
        // "kkm/check_ru_RU.xml". A locale without a country yields "_ru_". Names without a leading
        // slash resolve relative to this class's package.
        String res = path.replace("{0}", "_" + locale.getLanguage() + "_" + locale.getCountry());
        is = DefaultTemplateExctractor.class.getResourceAsStream(res);

        if (is == null) { // Нет, тогда без страны
            res = path.replace("{0}", "_" + locale.getLanguage());
            is = DefaultTemplateExctractor.class.getResourceAsStream(res);

            if (is == null) { // Нет, тогда ресурс по умолчанию
                // deviceShort replaces the placeholder as is, with no underscore added.
                res = path.replace("{0}", deviceShort);
                is = DefaultTemplateExctractor.class.getResourceAsStream(res);
            }
        }
        return is;
    }
}
