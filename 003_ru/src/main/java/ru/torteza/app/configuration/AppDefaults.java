/*
 * Loads settings from resources/params.properties under the application home, read as UTF-8, each
 * time an instance is built; the shared instance is built when the class loads. The constructor
 * parses four keys into fields up front: the tab list, the minus prefixes, the log locale and the
 * printer encodings. Every other key is read on demand through typed getters that fall back to a
 * caller's default. The posprinter and flag getters only fix a key and a default for those
 * lookups.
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

public class AppDefaults {
    private static final AppDefaults INSTANCE = new AppDefaults();
    private Properties defaults;
    private String[] minusPrefixes, printerEncoding;
    private Locale logLocale = Locale.getDefault();
    private List<String> tabs;

    public AppDefaults() {
        defaults = new Properties();

        String paramFileName = PathUtils.getAppHome()+File.separator+"resources"+File.separator+"params.properties";
        // Any IOException, including a missing file, is swallowed, so the properties may stay
        // empty and the getters then return their defaults or null.
        try (FileInputStream in = new FileInputStream(paramFileName)) {
            defaults.load(new InputStreamReader(in, "utf-8"));
        } catch (IOException ignored) {}

        if (defaults.getProperty("tabs")!=null) {
            // Splits on commas without trimming, so "a, b" yields "a" and " b". An empty value
            // yields one empty name, which makes isActiveTab false for every real tab.
            String[] tabNames = defaults.getProperty("tabs").split(",");
            tabs = Arrays.asList(tabNames);
        }

        if (defaults.getProperty("balance.minus")!=null) {
            minusPrefixes = defaults.getProperty("balance.minus").split(",");
        }

        // Only the "ll" and "ll_CC" forms are accepted: "ru_RU" gives Locale("ru","RU") and "ru"
        // gives Locale("ru",""), while "ru-RU" or "RU" keep the JVM default.
        if (defaults.getProperty("log.locale")!=null && defaults.getProperty("log.locale").matches("^[a-z]{2}(_[A-Z]{2})?$")) {
            String[] tmp = defaults.getProperty("log.locale").split("_");
            logLocale = new Locale(tmp[0], tmp.length==2?tmp[1]:"");
        }

        if (defaults.getProperty("printer.encoding")!=null) {
            printerEncoding = defaults.getProperty("printer.encoding").split(",");
        }
    }

    public static AppDefaults getInstance() {
        return INSTANCE;
    }

    public Integer getIntegerValue(String key, int defaultValue) {
        Integer result;

        if ((result=getIntegerValue(key))!=null) {
            return result;
        }
        return defaultValue;
    }

    public Integer getIntegerValue(String key) {
        String value=defaults.getProperty(key);
        // Only plain non-negative digit strings parse; "-1" or " 5" return null, and a digit
        // string beyond int range makes parseInt throw NumberFormatException.
        if (value!=null && value.matches("\\d+")) {
            return Integer.parseInt(value);
        }
        return null;
    }

    public String getStringValue(String key, String defaultValue) {
        String result;

        if ((result=defaults.getProperty(key))!=null) {
            return result;
        }
        return defaultValue;
    }

    public String getStringValue(String key) {
        return defaults.getProperty(key);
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
        return minusPrefixes;
    }

    public String getProperty(String key, String defaultValue) {
        return defaults.getProperty(key, defaultValue);
    }

    public String getProperty(String key) {
        return defaults.getProperty(key);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String property = defaults.getProperty(key);
        if (property==null) {
            return defaultValue;
        }
        // A present value counts as true only if it equals "true", ignoring case; "yes" or "1"
        // give false, not the default.
        return Boolean.parseBoolean(property);
    }

    public Locale getLogLocale() {
        return logLocale;
    }

    public String[] getPrinterEncoding() {
        return printerEncoding;
    }

    public boolean isActiveTab(String tabFlag) {
        // A missing or empty tab list means every tab is active, while isActiveTabDefined treats
        // the same case as no tab defined.
        if (tabs==null || tabs.isEmpty()) {
            return true;
        }
        return tabs.contains(tabFlag);
    }

    public boolean isActiveTabDefined(String tabFlag) {
        if (tabs==null || tabs.isEmpty()) {
            return false;
        }
        return tabs.contains(tabFlag);
    }

}
