/*
 * Loads and caches one ResourceBundle per package. The cache key is the package of context, and
 * the base name is that package name with bundleDiff appended.
 */
package ru.torteza.hdw;

import java.util.Map;
import java.util.ResourceBundle;

final class BundleLoader {
    private BundleLoader() {
    }

    static synchronized ResourceBundle load(Map<String, ResourceBundle> cache, Class context, String bundleDiff) {
        if (context == null) throw new NullPointerException("Context is null");
        /* Determining bundle path */
        String path = context.getPackage().getName();
        /* Loading messages for package messages */
        ResourceBundle rb;
        // A cached entry is returned as is, so a later call for the same package gets the first
        // bundle loaded, whatever bundleDiff it passes.
        if ((rb = cache.get(path)) == null) {
            rb = ResourceBundle.getBundle(path + bundleDiff);
            cache.put(path, rb);
        }
        return rb;
    }
}
