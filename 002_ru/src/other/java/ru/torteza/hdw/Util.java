/*
 * Caches one ResourceBundle per context package. The base name is the package joined directly to
 * name, so a later call with a different name for the same package gets the cached bundle.
 */
package ru.torteza.hdw;

import java.util.Map;
import java.util.ResourceBundle;

final class Util {
  static synchronized ResourceBundle getBundle(Map<String, ResourceBundle> bundles, Class context, String name) {
    if (context == null) throw new NullPointerException("Context is null");
    String pkg = context.getPackage().getName();
    ResourceBundle rb = bundles.get(pkg);
    if (rb == null) {
      rb = ResourceBundle.getBundle(pkg + name);
      bundles.put(pkg, rb);
    }
    return rb;
  }
}
