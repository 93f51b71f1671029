package ru.torteza.parser;

/**
 * Утилита парсера сценариев.
 * <br>Набор часто используемых методов.
 */
public final class ParserUtility {
    /**
     * Использование кэширования (для всех версий сценариев).
     * @return Включено ли кэширование через системный параметр.
     */
    public static boolean isUniCacheUse() {
        // An unset property counts as enabled; any value other than exactly "true", such as "TRUE"
        // or "yes", disables caching.
        return "true".equals(System.getProperty("cache.uni.enable", "true"));
    }

    /**
     * Использование кэширования для ADV сценариев.
     * @return Включено ли кэширование через системный параметр.
     */
    public static boolean isAdvCacheUse() {
        return "true".equals(System.getProperty("cache.adv.enable", "true"));
    }

    /**
     * Использование авто-форматировния (для всех версий сценариев).
     * @return Включено ли авто-форматирование через системный параметр.
     */
    public static boolean isUniAutoFormatterUse() {
        // Off by default: only the exact value "auto" enables it, and an unset property gives
        // false.
        return "auto".equals(System.getProperty("uni.formatter.default"));
    }

    /**
     * Использование авто-форматировния для ADV сценариев.
     * @return Включено ли авто-форматирование через системный параметр.
     */
    public static boolean isAdvAutoFormatterUse() {
        return "auto".equals(System.getProperty("adv.formatter.default"));
    }

}
