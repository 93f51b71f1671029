/*
 * Loads a resource bundle by base name, returning null instead of throwing when no bundle exists.
 */
package ru.torteza.hdw.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleHelper {
    public static ResourceBundle getBundle(String path) {
        try {
            return ResourceBundle.getBundle(path);
        } catch (MissingResourceException ex) {
            return null;
        }
    }
}
