/*
 * Pairs a resource bundle with a key format string and rejects null for either one;
 * OperationResult2 keeps one per package and formats error codes into bundle keys with it.
 */
package ru.torteza.hdw;

import java.util.ResourceBundle;

final class BundleHolder {
    private ResourceBundle bundle;
    private String format;

    public BundleHolder(ResourceBundle bundle, String format) {
        if(bundle == null)
            throw new IllegalArgumentException("ResourceBundle is null");
        if(format == null)
            throw new IllegalArgumentException("Format is null");
        this.bundle = bundle;
        this.format = format;
    }

    public final ResourceBundle getBundle() {
        return bundle;
    }

    public final String getFormat() {
        return format;
    }

    
}
