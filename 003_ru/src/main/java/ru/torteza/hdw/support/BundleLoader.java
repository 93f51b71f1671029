/*
 * Loads a resource bundle by base name and returns null, instead of throwing, when none is found.
 */
package ru.torteza.hdw.support;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BundleLoader {

  private BundleLoader() {
  }

  public static ResourceBundle loadBundle(String path) {
    try {
      return ResourceBundle.getBundle(path);
    } catch (MissingResourceException e) {
      return null;
    }
  }

}
