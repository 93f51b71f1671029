/*
 * Reads JVM system properties by fixed keys and hands them to callers as trimmed strings, booleans
 * or an int. Every public getter goes through one of the two private getProperty overloads, so
 * values lose surrounding whitespace and an unset key yields null unless a default is given.
 * Boolean getters compare the trimmed value to a literal, ignoring case. Nothing is cached, so a
 * property changed at runtime is seen on the next call.
 */
package ru.torteza.app.configuration;

public class SystemProp {

    public static final String getJavaVersion() {
        return getProperty("java.version");
    }

    public static final String getAppHome() {
        return getProperty("app.home");
    }

    public static final String getUserHome() {
        return getProperty("user.home");
    }

    public static final String getUserDir() {
        return getProperty("user.dir");
    }

    public static final String getTerminalDir() {
        return getProperty("terminal.dir");
    }

    public static final String getOSName() {
        return getProperty("os.name");
    }

    public static final String getOSVersion() {
        return getProperty("os.version");
    }

    public static final String getOSArch() {
        return getProperty("os.arch");
    }

    public static final String getUpdateVersion() {
        return getProperty("update.version");
    }

    public static final String getJavaClasspath() {
        return getProperty("java.class.path");
    }

    public static final String getVlcLibPath() {
        return getProperty("vlc-lib-path");
    }

    /**
     * Ключ заглушки для приема СМ. Если ключ стоит, то заглушка применена.
     * 'null' если не задан. пример: String val =
     * SystemProp.getCashinStubKey(); if ( val != null ) { '...' }
     */
    public static final String getCashinStubKey() {
        return getProperty("cashin-stub-key");
    }

    /**
     * Кодировка для принтера. null, если не задан. Примеры:
     * Cp866,Cp1251,UTF8...
     */
    public static final String getPrinterEncode() {
        return getProperty("printer.encoding");
    }

    /**
     * true, если параметр "bind-to-display-00" равен "true" (без учета
     * регистра).
     */
    public static final boolean isBindToDisplay00() {
        return "true".equalsIgnoreCase(getProperty("bind-to-display-00"));
    }

    /**
     * Тип клавиатуры для загрузки ключей. null, если не задан.
     */
    public static final String getLoadKeyDialogKBType() {
        return getProperty("loadkey.password.dialog");
    }

    /**
     * Единица для отображаемой суммы
     */
    public static final String getCurrency() {
        return getProperty("currency");
    }

    /**
     * Шаблон валюты Например 1 RUB 2 USD 3 CAD
     */
    public static final String getCurrencies() {
        return getProperty("hdw.currencies");
    }

    public static final boolean isSkipSendPackets() {
        return "true".equalsIgnoreCase(getProperty("no-send"));
    }

    public static final boolean isSkipUpdate() {
        return "true".equalsIgnoreCase(getProperty("no-update"));
    }

    public static final boolean isNetworkAddrManagerEnable() {
        return "true".equalsIgnoreCase(getProperty("nam-enable"));
    }

    public static final String getStartModule() {
        return getProperty("start-module");
    }

    public static final boolean isClickCheckerDisable() {
        return "disable".equalsIgnoreCase(getProperty("click-checker"));
    }

    /**
     * The test is inverted: the flag is true when the key is unset or holds anything but "false".
     * Only an explicit "false" (in any case) turns resending off, and "no" still yields true.
     */
    public static final boolean isFiscalResend() {
        return !"false".equalsIgnoreCase(getProperty("fqueue.resend"));
    }

    public static final String getServiceWarningDefaultCase() {
        // The default "ok" is used only when the key is unset; a value that is set but blank trims
        // to an empty string, not to "ok".
        return getProperty("service.warning.default", "ok");
    }

    public static final int getAppPort() {
        // An unset key falls back to 10555. A set value that is not a plain int after trimming,
        // such as "10555a", makes Integer.parseInt throw NumberFormatException to the caller.
        return Integer.parseInt(getProperty("app.port", "10555"));
    }

    public static final String getHttpProxyHost() {
        return getProperty("http.proxyHost");
    }

    public static final boolean isDynamicCcnetBilltable() {
        return "dynamic".equalsIgnoreCase(getProperty("cashin.ccnet.billtable"));
    }

    public static final boolean isSmartHopperSplit() {
        return "true".equalsIgnoreCase(getProperty("smart-hopper-split"));
    }

    public static final boolean isUseCollectionAuto() {
        // The default "true" turns automatic collection on when the key is unset; only a value
        // other than "true", such as "false" or "no", turns it off.
        return "true".equalsIgnoreCase(getProperty("collection.auto", "true"));
    }

    public static final boolean isUseJammSensor() {
        return "on".equalsIgnoreCase(getProperty("hardware.print.custom.sensor.jamm"));
    }

    public static final boolean isDisableKanjiSymbols() {
        return "disable".equalsIgnoreCase(getProperty("printer.epson500.kanji"));
    }

    /**
     * Generic lookup for keys without a dedicated getter; it gets the same trimming and returns
     * null when the key is unset.
     */
    public static final String getValueOf(String key) {
        return getProperty(key);
    }

    public static final String getMoneyCollScript() {
        return getProperty("money-coll-script");
    }

    public static final String getCoordinates() {
        return getProperty("stage.coordinates");
    }

    private static String getProperty(String key) {
        String val = System.getProperty(key);
        // Trimming means " true " still matches the literal checks above. Null is passed through,
        // so callers can tell an unset key from an empty one.
        return (val == null) ? val : val.trim();
    }

    private static String getProperty(String key, String def) {
        String val = System.getProperty(key, def);
        // Callers here always pass a non-null literal default, so the null branch is reached only
        // if def itself is null.
        return (val == null) ? val : val.trim();
    }

}
