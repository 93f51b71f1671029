/*
 * Static helpers for device factories: they load .properties resources from the classpath, read
 * typed and validated parameters out of them, and check factory arguments. The deprecated loaders
 * build a per-class, per-type params path and return the Properties. Their Quietly variants return
 * null, or 0 for features, when loading fails. getIntParam, getHexParam and getString then pull
 * single values, raising CreatingException when a key is missing or malformed. The check* methods
 * throw NullPointerException, while the check*Ex methods throw the checked CreatingException
 * instead. The class keeps no state.
 */
package ru.torteza.hdw;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

import ru.torteza.io.Port;

public abstract class BaseFactory {

    /**
     * Key that getFeatures reads as a hex word from a params file.
     */
    public static final String FEATURES = "features";

    @Deprecated
    public static Properties getProperties(String path) throws CreatingException {
        // Declared outside the try so the finally block can close it; closeQuietly skips it while
        // it is still null.
        InputStream is = null;
        try {
            is = BaseFactory.class.getResourceAsStream(path);
            // getResourceAsStream signals a missing resource with null rather than an exception,
            // so this turns that into CreatingException.
            if (is == null) {
                throw new CreatingException("Not found: " + path);
            }
            Properties prop = new Properties();
            prop.load(is);
            return prop;
        } catch (IOException ex) {
            // I/O failures from load are wrapped, so callers handle a single checked exception
            // type.
            throw new CreatingException(ex);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Every CreatingException, including a resource that is not found, becomes null, so callers
     * must null-check the result.
     */
    @Deprecated
    public static Properties getPropertiesQuetly(String path) {
        try {
            return getProperties(path);
        } catch (CreatingException ex) {
            return null;
        }
    }

    @Deprecated
    public static Properties getParamProperties(String deviceClass, String deviceType) throws CreatingException {
        // A null or empty type throws NullPointerException before any path is built; otherwise an
        // empty type would produce a path such as "/ru/torteza/hardware/bvr//params.properties".
        checkType(deviceType);
        // The type is lowercased, so deviceClass "bvr" with type "ABC" reads
        // "/ru/torteza/hardware/bvr/abc/params.properties".
        return getProperties("/ru/torteza/hardware/" + deviceClass + "/" + deviceType.toLowerCase() + "/params.properties");
    }

    /**
     * The type check runs outside the try, so a null or empty type still throws
     * NullPointerException despite the Quietly name; only load failures become null.
     */
    @Deprecated
    public static Properties getParamPropertiesQuietly(String deviceClass, String deviceType) {
        checkType(deviceType);
        try {
            return getParamProperties(deviceClass, deviceType.toLowerCase());
        } catch (CreatingException ex) {
            return null;
        }
    }

    /**
     * Accepts only 1 to 7 decimal digits, so the value is at most 9999999 and parseInt cannot
     * overflow. Signs, spaces and an empty value are rejected.
     */
    public static int getIntParam(Properties prop, String key) throws CreatingException {
        String value = prop.getProperty(key);
        checkExist(value, key);
        checkMatches(value, "\\d{1,7}", key);
        return Integer.parseInt(value);
    }

    /**
     * Accepts 1 to 4 hex digits in either case with no "0x" prefix, giving 0 to 0xFFFF; for
     * example "1A" yields 26.
     */
    public static int getHexParam(Properties prop, String key) throws CreatingException {
        String value = prop.getProperty(key);
        checkExist(value, key);
        checkMatches(value, "[0-9a-fA-F]{1,4}", key);
        return Integer.parseInt(value, 16);
    }

    public static int getFeatures(Properties prop) throws CreatingException {
        return getHexParam(prop, FEATURES);
    }

    /**
     * Only presence is checked, so an empty value is returned as it is.
     */
    public static String getString(Properties prop, String key) throws CreatingException {
        String val = prop.getProperty(key);
        checkExist(val, key);
        return val;
    }

    /**
     * Returns 0 only when the params file cannot be loaded; a file that loads but lacks a valid
     * features key still throws CreatingException from getFeatures.
     */
    @Deprecated
    protected static int getFeaturesQuietly(String deviceClass, String deviceType) throws CreatingException {
        checkType(deviceType);
        Properties prop = getParamPropertiesQuietly(deviceClass, deviceType);
        return prop != null ? getFeatures(prop) : 0;
    }

    /**
     * Closes the arguments in order and ignores IOException, so one failing close does not stop
     * the rest. A null array does nothing, and runtime exceptions from close are not caught.
     */
    public static final void closeQuietly(Closeable... closes) {
        if (closes != null) {
            for (Closeable c : closes) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * An empty type is rejected as well, and it is also reported as NullPointerException.
     */
    protected static void checkType(String type) {
        if (type == null || type.isEmpty()) {
            throw new NullPointerException("Type is not set");
        }
    }

    protected static void checkPort(Port port) {
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
    }

    protected static void checkLogger(Logger log) {
        if (log == null) {
            throw new NullPointerException("Logger is not set");
        }
    }

    /**
     * Checks run in order, so when both arguments are missing the message names the type.
     */
    protected static void check(String type, Port port) {
        checkType(type);
        checkPort(port);
    }

    protected static void check(String type, Port port, Logger log) {
        checkType(type);
        checkPort(port);
        checkLogger(log);
    }

    /**
     * Same rules as checkType, but the failure is reported as the checked CreatingException.
     */
    protected static void checkTypeEx(String type) throws CreatingException {
        if (type == null || type.isEmpty()) {
            throw new CreatingException("Type is not set");
        }
    }

    protected static void checkPortEx(Port port) throws CreatingException {
        if (port == null) {
            throw new CreatingException("Port is not set");
        }
    }

    protected static void checkLoggerEx(Logger log) throws CreatingException {
        if (log == null) {
            throw new CreatingException("Logger is not set");
        }
    }

    protected static void checkEx(String type, Port port) throws CreatingException {
        checkTypeEx(type);
        checkPortEx(port);
    }

    protected static void checkEx(String type, Port port, Logger log) throws CreatingException {
        checkTypeEx(type);
        checkPortEx(port);
        checkLoggerEx(log);
    }

    private static void checkExist(String val, String key) throws CreatingException {
        if (val == null) {
            throw new CreatingException("Param '" + key + "' is not found");
        }
    }

    /**
     * String.matches requires the whole value to match, so "123abc" fails the digit pattern
     * instead of having a prefix parsed.
     */
    private static void checkMatches(String val, String regex, String key) throws CreatingException {
        if (!val.matches(regex)) {
            throw new CreatingException("Param '" + key + "' with value=" + val + " is not matches to regex=" + regex);
        }
    }

}
