/*
 * Returns the text stored under a key in the Application resource bundle, or "message, id=" plus
 * the key if the lookup throws; the two-argument form ignores its value.
 */
package ru.torteza.configurator.resources;

import java.util.ResourceBundle;

public class Messages {
        
    public static String get(String id){
        try{
        	return ResourceBundle.getBundle("ru.torteza.configurator.resources.Application").getString(id);
        } catch (Throwable tw) {
            return "message, id="+id;
        }
    }
    
    public static String get(String id, Object value){
        try{
        	return ResourceBundle.getBundle("ru.torteza.configurator.resources.Application").getString(id);
        } catch (Throwable tw) {
            return "message, id="+id;
        }
    }
    
}
