/*
 * Carries the outcome of a device function call: the function name, an integer error code where 0
 * means success, optional data, and a message resolved at construction. Codes 0 to -3 have fixed
 * English texts. Any other code is formatted into a key, "error.%d" unless the bundle's
 * keys.format entry overrides it, and looked up in the context package's ".errors" bundle, which
 * is cached per package. A result can be logged, or turned into a CodeException when its code is
 * not 0.
 */
package ru.torteza.hdw;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/**
 * Class, which represented a result of execution of some device operation.
 * Contains some data and error number to delimit success and unsuccessful
 * operations.
 */
public abstract class OperationResult2<T> {
    private static int OK_CODE = 0;
    private static int WRONG_ANSWER_CODE = -1;
    private static int CONVERSION_ERROR_CODE = -2;
    private static int NOT_SUPPORTED_CODE = -3;
    private static final String KEY_FORMAT = "keys.format";
    /**
     * The cache is keyed by package name, so the first context seen for a package fixes that
     * package's bundle and key format; access goes through the synchronized loadBundle.
     */
    private static final Map<String, BundleHolder> BUNDLES = new HashMap<>();
    
    private final String function;
    /**
     * For successful operations error code is set to 0
     */
    private final int errorCode;
    /**
     * Localized error description
     */
    private final String message;
    private T data;

    private OperationResult2(Class<?> context, int error) {
        this(context, "n/a", error, null);
    }
    
    private OperationResult2(Class<?> context, String function, int error) {
        this(context, function, error, null);
    }
    
    private OperationResult2(Class<?> context, String function, T data) {
        this(context, function, OK_CODE, data);
    }
    
    private OperationResult2(Class<?> context, String function, int error, T data) {
        this.function = function;
        this.errorCode = error;
        this.data = data;
        // Because the message is resolved here, constructing a result with any code outside 0 to
        // -3 triggers a bundle load and lookup.
        this.message = describeError(context, error, defaultKeyFormat());
    }

    private static String describeError(Class<?> context, int error, String keyFormat){
        switch(error){
            case 0:
                return "OK";
            case -1:
                return "Wrong answer";
            case -2:
                return "Conversion error";
            case -3:
                return "Command is not supported";
            default:
                BundleHolder holder = loadBundle(context, ".errors", keyFormat);
                // Example: code 17 with the default format gives the key "error.17"; if the bundle
                // has no such entry or the lookup throws, the key itself becomes the message.
                String key = String.format(holder.getFormat(), error);
                try{
                    return holder.getBundle().getString(key);
                } catch(Throwable thr){
                    return key;
                }
        }
    }
    
    private String getMessage(){
        return this.message;
    }
    
    private synchronized static BundleHolder loadBundle(
            Class<?> context, String name, String keyFormat){
        if(context==null) 
            throw new NullPointerException("Context is null");
        Package pkg = context.getPackage();
        String key = pkg.getName();
        
        BundleHolder holder = BUNDLES.get(key);
        if(holder == null){
            // If "<package>.errors" cannot be found, getBundle throws outside the try in
            // describeError, so constructing the result fails.
            ResourceBundle bundle = ResourceBundle.getBundle(key + name);
            String format = keyFormat;
            // A "keys.format" entry in the bundle replaces the default key format for every code
            // of that package.
            if(bundle.containsKey(KEY_FORMAT))
                format = bundle.getString(KEY_FORMAT);
            holder = new BundleHolder(bundle, format);
            BUNDLES.put(key, holder);
        }
        return holder;
    }

    private String getFunction() {
        return function;
    }
    
    

    private int getErrorCode() {
        return errorCode;
    }

    private T getData() {
        return data;
    }
    
    private boolean isSuccess(){
        return errorCode==OK_CODE;
    }
    
    private OperationResult2<T> checkSuccess() throws CodeException{
        if(errorCode!=OK_CODE){
            // The exception text is prefixed with the function name, e.g. "read: Wrong answer" for
            // code -1.
            throw new CodeException(errorCode, function+": "+message);
        }
        return this;
    }
    
    private T getOrThrow() throws CodeException{
        if(errorCode!=OK_CODE){
            throw new CodeException(errorCode, function+": "+message);
        }
        return getData();
    }
    
    private OperationResult2<T> logResult(Logger log){
        // Data is appended only when present, and arrays are printed element by element through
        // dataToString.
        log.info(function
                +", res="+errorCode+"("+message+")"+
                (data!=null? ", data="+dataToString(): ""));
        return this;
    }
    
    private OperationResult2<T> logResultWith(String msg, Logger log){
        log.info(msg
                +", res="+errorCode+"("+message+")"+
                (data!=null? ", data="+dataToString(): ""));
        return this;
    }
    
    private static String defaultKeyFormat(){
        return "error.%d";
    }

    @Override
    public String toString() {
        return "Result{" + "error=" + errorCode + ", data=" + data + '}';
    }
    
    private String dataToString(){
        // int, short and byte arrays are printed with Arrays.toString; other primitive arrays fall
        // through to data.toString(), and object arrays are printed element-wise.
        if(data.getClass().isArray()){
            if(data.getClass().getComponentType().isPrimitive()){
                Class<?> cType = data.getClass().getComponentType();
                if(cType.equals(int.class))
                    return Arrays.toString((int[])data);
                if(cType.equals(short.class))
                    return Arrays.toString((short[])data);
                if(cType.equals(byte.class))
                    return Arrays.toString((byte[])data);
            }
            else return Arrays.toString((Object[])data);
        }
        return data.toString();
    }
}
