/*
 * Loads application defaults from resources/params.properties under the application home, read as
 * UTF-8, and serves them through typed getters. The constructor parses the tabs, balance.minus,
 * log.locale and printer.encoding entries into fields up front; other keys are looked up in the
 * Properties object on each call. A missing or unreadable file leaves the set empty, so every
 * getter falls back to its default or null. getInstance returns the instance created when the
 * class is initialised.
 */
package ru.torteza.app.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import ru.torteza.system.util.PathUtils;

/**
 * Параметры, указанные в этом классе инициализируются только при запуске приложения.
 */
public class AppDefaults {

    private static final AppDefaults INSTANCE = new AppDefaults();

    // Список активных вкладок из параметра "tabs"
    private List<String> tabs;

    private Properties defaults;

    private String[] minusPrefixes;

    private Locale logLocale = Locale.getDefault();

    private String[] printerEncoding;

    public AppDefaults() {
        this.defaults = new Properties();
        //Загружаем параметры по умолчанию для приложения
        String paramsPath = PathUtils.getAppHome() + File.separator + "resources" + File.separator + "params.properties";
        // try-with-resources closes the stream even if load fails. The IOException is swallowed,
        // so startup goes on with whatever was loaded.
        try (FileInputStream fis = new FileInputStream(paramsPath)) {
            this.defaults.load(new InputStreamReader(fis, "utf-8"));
        } catch (IOException ex) {
            // Файл недоступен: параметры остаются пустыми
        }
        if (this.defaults.getProperty("tabs") != null) {
            // Entries are split on commas only and are not trimmed, so "a, b" stores " b" with its
            // leading space. A blank value gives one empty entry, which makes the list non-empty.
            String[] t = this.defaults.getProperty("tabs").split(",");
            this.tabs = Arrays.asList(t);
        }
        if (this.defaults.getProperty("balance.minus") != null) {
            this.minusPrefixes = this.defaults.getProperty("balance.minus").split(",");
        }
        // Accepted forms are two lowercase letters, optionally followed by an underscore and two
        // uppercase letters. "ru" becomes Locale("ru", "") and "en_US" becomes Locale("en", "US"),
        // while "EN" or "en-US" fail the pattern and the JVM default locale stays.
        if (this.defaults.getProperty("log.locale") != null
                && this.defaults.getProperty("log.locale").matches(
                                "^[a-z]{2}(_[A-Z]{2})?$")) {
            String[] tmp = this.defaults.getProperty("log.locale").split("_");
            this.logLocale = new Locale(tmp[0], tmp.length == 2 ? tmp[1] : "");
        }
        if (this.defaults.getProperty("printer.encoding") != null) {
            this.printerEncoding = this.defaults.getProperty("printer.encoding").split(",");
        }
    }

    public static AppDefaults getInstance() {
        return INSTANCE;
    }

    /**
     * Значение целочисленного параметра по ключу. Если параметр не указан
     * или не является числом, то возвращается defaultValue.
     *
     * @param key - ключ параметра
     */
    public Integer getIntegerValue(String key, int defaultValue) {
        Integer result = getIntegerValue(key);
        if (result != null) {
            return result;
        }
        return defaultValue;
    }

    public Integer getIntegerValue(String key) {
        String value = this.defaults.getProperty(key);
        // Only unsigned digit strings parse: "-5" or "+7" return null, and so the caller gets its
        // default. A digit string beyond int range, such as "3000000000", passes the pattern and
        // makes parseInt throw NumberFormatException.
        if (value != null && value.matches("\\d+")) {
            return Integer.parseInt(value);
        }
        return null;
    }

    /**
     * Значение строкового параметра по ключу. Если параметр не указан, то
     * возвращается defaultValue.
     *
     * @param key - ключ параметра
     */
    public String getStringValue(String key, String defaultValue) {
        String result = this.defaults.getProperty(key);
        if (result != null) {
            return result;
        }
        return defaultValue;
    }

    public String getStringValue(String key) {
        return this.defaults.getProperty(key);
    }
    
    public int getPosPrinterLeftMargin() {
        return getIntegerValue("posprinter.left-margin", 0);
    }

    public int getPosPrinterScroll() {
        return getIntegerValue("posprinter.scroll", 4);
    }

    public int getPosPrinterPrintWidth() {
        return getIntegerValue("posprinter.width", 57);
    }

    public int getPosPrinterSpan() {
        return getIntegerValue("posprinter.span", 0);
    }

    public int getPosPrinterFontSize() {
        return getIntegerValue("posprinter.font-size", 0);
    }

    public boolean isSuppressImplictConfirm() {
        return getBooleanProperty("suppress_implict_confirm", false);
    }

    public boolean isUpperCaseButton() {
        return getBooleanProperty("upper-case-button", false);
    }
    
    public boolean isEmptyCurrency() {
        return getBooleanProperty("empty-currency", false);
    }

    public String[] getMinusPrefixes() {
        return this.minusPrefixes;
    }

    public String getProperty(String key, String defaultValue) {
        return this.defaults.getProperty(key, defaultValue);
    }

    public String getProperty(String key) {
        return this.defaults.getProperty(key);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = this.defaults.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // A present value is parsed with Boolean.parseBoolean, so anything other than "true" in
        // any case, for example "yes" or "1", gives false rather than defaultValue.
        return Boolean.parseBoolean(value);
    }

    public Locale getLogLocale() {
        return this.logLocale;
    }

    public String[] getPrinterEncoding() {
        return this.printerEncoding;
    }

    /**
     * Если список вкладок не задан, активны все вкладки.
     */
    public boolean isActiveTab(String name) {
        // An unset or empty list means no filter, so every name counts as active.
        if (this.tabs == null || this.tabs.isEmpty()) {
            return true;
        }
        return this.tabs.contains(name);
    }

    public boolean isActiveTabDefined(String name) {
        // Uses the same lookup as isActiveTab, but without a tabs list it answers false, letting
        // callers tell an explicit listing from the all-tabs default.
        if (this.tabs == null || this.tabs.isEmpty()) {
            return false;
        }
        return this.tabs.contains(name);
    }

}
