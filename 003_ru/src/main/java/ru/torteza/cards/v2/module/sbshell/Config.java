package ru.torteza.cards.v2.module.sbshell;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** @class Config
 *
 * Класс работы с конфигурацией
 */
public class Config {
    /** @var configBundle
     *
     * Набор данных о конфигурации
     */
    private static ResourceBundle configBundle;

    /** 
     * Статический инициализатор
     * 
     * Загружает конфигурационный файл
     */
    static {
        try {
            // Read once at class load. This path is fixed and does not follow app.path. If the
            // file is missing, the bundle stays null and every lookup falls back to its default.
            configBundle = new PropertyResourceBundle(new FileInputStream(Utils.getAppHome() + "/sb_pilot/cm_config.properties"));
        } catch (Exception e) {
            configBundle = null;
        }
    }

    /**
     * Функция получения конфигурации
     *
     * @param key - строка для поиска по конфигурации
     * @param def - значение по умолчанию
     * @return значение по ключу или def
     */
    public static String getWithDef(String key, String def) {
        try {
            // A null bundle (NullPointerException) and an absent key (MissingResourceException)
            // both yield def.
            return configBundle.getString(key);
        } catch (Exception e) {
            return def;
        }
    }

}
