package ru.torteza.hdw;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

import ru.torteza.io.Port;

/**
 * Static helpers for device factories: they read typed parameters from Properties and check
 * constructor arguments.
 */
public abstract class DeviceParams {

    private static String FEATURES_KEY = "features";
    //<editor-fold defaultstate="collapsed" desc="Load-obsolete">
    
    @Deprecated
    private static Properties loadProperties(String path) throws CreatingException {
        // The path is resolved against DeviceParams' class loader; a leading "/" makes it
        // absolute. A missing resource and a read error both become CreatingException, and the
        // stream is closed in every case.
        InputStream is = null;
        try {
            if ((is = DeviceParams.class.getResourceAsStream(path)) == null) {
                throw new CreatingException("Not found: " + path);
            }
            Properties prop = new Properties();
            prop.load(is);
            return prop;
        } catch (IOException ex) {
            throw new CreatingException(ex);
        } finally {
            closeAll(is);
        }
    }

    /**
     * Returns null instead of throwing when the resource is missing or unreadable.
     */
    @Deprecated
    private static Properties loadPropertiesOrNull(String path) {
        try {
            return loadProperties(path);
        } catch (CreatingException e) {
            return null;
        }
    }

    /**
     * The path is /ru/torteza/hardware/<deviceClass>/<lower-case type>/params.properties; for
     * example class "bvr" with type "ABC" gives .../bvr/abc/params.properties. The type is checked
     * first, so a null or empty type throws NullPointerException before any lookup.
     */
    @Deprecated
    private static Properties loadDeviceProperties(
            String deviceClass, String deviceType)
            throws CreatingException {
        requireType(deviceType);
        return loadProperties("/ru/torteza/hardware/"
                + deviceClass + "/" + deviceType.toLowerCase()
                + "/params.properties");
    }
    
    /**
     * A null or empty type still throws; only loading failures give null.
     */
    @Deprecated
    private static Properties loadDevicePropertiesOrNull(
            String deviceClass, String deviceType) {
        requireType(deviceType);
        try {
            return loadDeviceProperties(deviceClass, deviceType);
        } catch (CreatingException e) {
            return null;
        }
    }    
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Get parameters">
    /**
     * Возвращает целочисленное значение параметра заданного свойства с ключом
     * {@code key}. Значение свойства может иметь зотя бы одну цифру и явлаться
     * целым. Если параметр не существует или имеет недопустимое значение, либо
     * длинну или не является десятичным числом, то генерируется
     * соответствующее исключение.
     */
    private static int getIntParam(Properties prop, String key)
            throws CreatingException{
        String value = prop.getProperty(key);
        requireParam(value, key);
        // One to seven decimal digits, so the value always fits in an int and is never negative;
        // "12345678" and "-1" are rejected.
        matchParam(value, "\\d{1,7}", key);
        return Integer.parseInt(value);
    }
    /**
     * Возвращает целочисленное значение параметра заданного свойства с ключом
     * {@code key}. Значение свойства может иметь от 1 до 4 цифр и являтся
     * числом в шестнадцатиричной системе счисления. Если параметр не существует
     * или имеет недопустимое значение, либо длинну или не является
     * шестнадцатиричным числом, то генерируется соответствующее исключение.
     */
    private static int getHexParam(Properties prop, String key)
            throws CreatingException{
        String value = prop.getProperty(key);
        requireParam(value, key);
        // One to four hex digits, so the result is in 0..0xFFFF.
        matchParam(value, "[0-9a-fA-F]{1,4}", key);
        return Integer.parseInt(value, 16);
    }
    
    private static int getFeatures(Properties prop) throws CreatingException{
        String value = prop.getProperty(FEATURES_KEY);
        requireParam(value, FEATURES_KEY);
        matchParam(value, "[0-9a-fA-F]{1,4}", FEATURES_KEY);
        return Integer.parseInt(value, 16);
    }
    /**
     * Возвращает символьное значение параметра заданного свойства с ключом
     * {@code key}. Если параметр не существует генерируется
     * соответствующее исключение.
     */
    private static String getStringParam(Properties prop, String key)
            throws CreatingException{
        String value = prop.getProperty(key);
        requireParam(value, key);
        return value;
    }
    
    /**
     * A missing params.properties means no features (0). A file without a valid "features" entry
     * throws, and "1A" gives 26.
     */
    @Deprecated
    protected static int getDeviceFeatures(String deviceClass, String deviceType) 
            throws CreatingException{
        requireType(deviceType);
        Properties prop = loadDevicePropertiesOrNull(deviceClass, deviceType);
        if(prop != null){
            String value = prop.getProperty(FEATURES_KEY);
            requireParam(value, FEATURES_KEY);
            matchParam(value, "[0-9a-fA-F]{1,4}", FEATURES_KEY);
            return Integer.parseInt(value, 16);
        }
        else return 0;
    }
//</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Close functions">
    private static void closeAll(Closeable... closes) {
        // Close failures are ignored so that every resource still gets its close attempt; null
        // entries are skipped.
        for (int i = 0; i <= closes.length - 1; i++) {
            Closeable closeable = closes[i];
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                }
            }
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Require">
    protected static void requireType(String type) {
        // An empty type is treated like null. The require* methods throw unchecked
        // NullPointerException; the validate* methods below throw checked CreatingException for
        // the same conditions.
        if (type == null || type.isEmpty()) {
            throw new NullPointerException("Type is not set");
        }
    }

    private static void requirePort(Port port) {
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
    }

    protected static void requireLogger(Logger log) {
        if (log == null) {
            throw new NullPointerException("Logger is not set");
        }
    }
    
    private static void requireTypeAndPort(String type, Port port){
        requireType(type);
        requirePort(port);
    }
    
    protected static void requireAll(
            String type, Port port, Logger log){
        requireType(type);
        requirePort(port);
        requireLogger(log);
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Validate">
    protected static void validateType(String type)
            throws CreatingException {
        if (type == null || type.isEmpty()) {
            throw new CreatingException("Type is not set");
        }
    }

    private static void validatePort(Port port)
            throws CreatingException {
        if (port == null) {
            throw new CreatingException("Port is not set");
        }
    }

    private static void validateLogger(Logger log)
            throws CreatingException {
        if (log == null) {
            throw new CreatingException("Logger is not set");
        }
    }
    
    private static void validateTypeAndPort(String type, Port port)
            throws CreatingException{
        validateType(type);
        validatePort(port);
    }
    
    protected static void validateAll(
            String type, Port port, Logger log)
            throws CreatingException{
        validateType(type);
        validatePort(port);
        validateLogger(log);
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Require params">
    private static void requireParam(String val, String key)
            throws CreatingException{
        // Only absence is checked here; the value's format is checked by matchParam.
        if(val==null){
            throw new CreatingException("Param '"+key
                    +"' is not found");
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Validate params">
    private static void matchParam(String val, String regex, String key)
            throws CreatingException{
        // String.matches requires the whole value to match, so "12a" and " 12" both fail
        // "\\d{1,7}".
        if(!val.matches(regex)){
            throw new CreatingException("Param '"+key
                    +"' with value="+val
                    +" is not matches to regex="+regex);
        }
    }
    //</editor-fold>
}
