/*
 * Holds the outcome of one device function call: an error code, the function name, optional data,
 * and a message resolved once in the constructor. Codes 0 to -3 have fixed English messages. Any
 * other code is looked up in the ".errors" resource bundle of the context class's package, using a
 * key format that the bundle's own "keys.format" entry overrides and that otherwise comes from
 * getKeysFormat. Callers either test isOk or use check and take to turn a nonzero code into
 * CodeException, and they may log the result along the way.
 */
package ru.torteza.hdw;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;

public abstract class AbstractResult<T> {

    public static final int OK = 0;
    public static final int WRONG_ANS = -1;
    public static final int CONVERSION_ERROR = -2;
    public static final int COMMAND_IS_NOT_SUPPORTED = -3;

    private static final String KEYS_FORMAT = "keys.format";

    /**
     * Caches, per package name, the bundle together with its key format. It is filled lazily and
     * accessed only inside the synchronized getBundleHolder.
     */
    private static final Map<String, BundleHolder> BUNDLES = new HashMap<>();

    private final String function;
    private final int error;
    private final String message;
    private T data;

    /**
     * The function name defaults to "n/a".
     */
    public AbstractResult(Class context, int error) {
        this(context, "n/a", error, null);
    }

    public AbstractResult(Class context, String function, int error) {
        this(context, function, error, null);
    }

    public AbstractResult(Class context, String function, T data) {
        this(context, function, OK, data);
    }

    public AbstractResult(Class context, String function, int error, T data) {
        this.function = function;
        this.error = error;
        this.data = data;
        // getKeysFormat is called from the constructor, so an override runs before the subclass's
        // own fields are set. It must not depend on those fields.
        this.message = getMessage(context, error, getKeysFormat());
    }

    /**
     * With the default format, error 5 gives the key "error.5", and if the bundle lacks it, the
     * key itself becomes the message. A null context or a missing bundle throws from
     * getBundleHolder, outside the try.
     */
    protected static String getMessage(Class context, int error, String keyFormat) {
        switch (error) {
            case COMMAND_IS_NOT_SUPPORTED:
                return "Command is not supported";
            case CONVERSION_ERROR:
                return "Conversion error";
            case WRONG_ANS:
                return "Wrong answer";
            case OK:
                return "OK";
            default:
                BundleHolder bh = getBundleHolder(context, ".errors", keyFormat);
                // The format must hold exactly one integer conversion such as %d.
                String key = String.format(bh.getFormat(), error);
                try {
                    return bh.getBundle().getString(key);
                } catch (Throwable ex) {
                    return key;
                }
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * The cache is keyed by package only, so the name and keyFormat arguments matter only on the
     * first call for a package; later calls return the cached holder.
     */
    private static synchronized BundleHolder getBundleHolder(Class context, String name, String keyFormat) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        String pkg = context.getPackage().getName();
        BundleHolder rb = BUNDLES.get(pkg);
        if (rb == null) {
            ResourceBundle bundle = ResourceBundle.getBundle(pkg + name);
            // A "keys.format" entry in the bundle takes priority over the format the caller
            // passes.
            String kf = bundle.containsKey(KEYS_FORMAT) ? bundle.getString(KEYS_FORMAT) : keyFormat;
            rb = new BundleHolder(bundle, kf);
            BUNDLES.put(pkg, rb);
        }
        return rb;
    }

    public String getFunction() {
        return function;
    }

    public int getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    public boolean isOk() {
        return error == AbstractResult.OK;
    }

    /**
     * Returns this so calls can be chained; the exception message has the form "function:
     * message".
     */
    public AbstractResult<T> check() throws CodeException {
        if (error != OK) {
            throw new CodeException(error, function + ": " + message);
        }
        return this;
    }

    /**
     * Behaves like check but returns the data, which can still be null on success.
     */
    public T take() throws CodeException {
        if (error != OK) {
            throw new CodeException(error, function + ": " + message);
        }
        return getData();
    }

    /**
     * The logger must be non-null; data is appended only when present.
     */
    public AbstractResult<T> log(Logger log) {
        log.info(function + ", res=" + error + "(" + message + ")" + (data != null ? ", data=" + objectToString() : ""));
        return this;
    }

    public AbstractResult<T> log(String msg, Logger log) {
        log.info(msg + ", res=" + error + "(" + message + ")" + (data != null ? ", data=" + objectToString() : ""));
        return this;
    }

    public String getKeysFormat() {
        return "error.%d";
    }

    @Override
    public String toString() {
        return "Result{" + "error=" + error + ", data=" + data + '}';
    }

    /**
     * Object arrays and int, short and byte arrays are printed element by element; other primitive
     * arrays, such as long[], fall through to data.toString().
     */
    private String objectToString() {
        if (data.getClass().isArray()) {
            if (!data.getClass().getComponentType().isPrimitive()) {
                return Arrays.toString((Object[]) data);
            } else {
                Class<?> cl = data.getClass().getComponentType();
                if (cl.equals(Integer.TYPE)) {
                    return Arrays.toString((int[]) data);
                } else if (cl.equals(Short.TYPE)) {
                    return Arrays.toString((short[]) data);
                } else if (cl.equals(Byte.TYPE)) {
                    return Arrays.toString((byte[]) data);
                }
            }
        }
        return data.toString();
    }
}
