/*
 * Looks up human-readable texts for device codes in the "messages" resource bundle of this
 * package, building each key from a fixed prefix plus the code. When a lookup fails for any
 * reason, a fallback string built from the code is returned instead, so callers always get text.
 * addLogEx uses the same lookup to turn a failed Result into a logged error and an eSSPException.
 */
package ru.torteza.hdw.proto.essp;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Messages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(
            Messages.class.getPackage().getName() + ".messages");
    
    public static String getRejectError(int error){
        // Hex key with two uppercase digits, e.g. 10 becomes "0x0A" and the key
        // "validator.reject.0x0A".
        String errCode = String.format("0x%02X", error);
        try{
            return bundle.getString("validator.reject." + errCode);
        }catch (Throwable ex) {
            return  "Error " + errCode;
        }
    }
    
    public static String get(int error){
        // The prefix is part of errCode, so the fallback reads e.g. "Error error.0x0A".
        String errCode = String.format("error.0x%02X", error);
        try{
            return bundle.getString(errCode);
        }catch (Throwable ex) {
            return  "Error " + errCode;
        }
    }

    public static String get(Result<?> result){
        return get(result.getError());
    }
 
    /**
     * Does nothing when the result is ok; otherwise it logs the looked-up text and throws it.
     */
    public static void addLogEx(Result<?> result, Logger log) throws eSSPException{
        if(!result.isOk()){
            String msg = get(result.getError());
            log.error(msg);
            throw new eSSPException(msg);
        }
    }
    
    public static String getUnitName(int unitType){
        try{
            // These lookups use the decimal code, e.g. 3 gives the key "type.3".
            return bundle.getString("type." + unitType);
        }catch (Throwable ex) {
            return  "Unknown type: " + unitType;
        }
    }

    public static String getPayoutCause(int cause){
        try{
            return bundle.getString("payout.cause." + cause);
        }catch (Throwable ex) {
            return  "Unknown type: " + cause;
        }
    }

    public static String getCalibrationCause(int cause){
        try{
            return bundle.getString("calibration." + cause);
        }catch (Throwable ex) {
            return  "Unknown type: " + cause;
        }
    }

    public static String getRoute(int route){
        try{
            return bundle.getString("route." + route);
        }catch (Throwable ex) {
            return  "Unknown type: " + route;
        }
    }
 }
