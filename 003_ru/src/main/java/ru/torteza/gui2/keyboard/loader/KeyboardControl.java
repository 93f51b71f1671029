package ru.torteza.gui2.keyboard.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Переопределенный контроллер загрузки пакета русурсов клавиатуры.
 * В отличии от стандартных контроллеров может работать только с .properties файлами и игнорирует все остальные форматы.
 * <p/>
 * При указании базового пути с локалью файлы будут выбираться согласно нижеследующему приоритету
 * <ul>
 * <li>type_language_COUNTRY</li>
 * <li>type_language</li>
 * <li>type (По умолчанию)</li>
 * </ul>
 */
public class KeyboardControl extends ResourceBundle.Control {
  /**
   * Каталог с файлами, имена которых могут принимать следующий формат<ul>
   * <li>type - fallback по умолчанию</li>
   * <li>type_language - fallback для локалей начинающихся с language</li>
   * <li>type_language_EXACT - для строкового представления ключа локали</li>
   * </ul>
   */
  private File base;

  /**
   * The base must already be an existing directory when this object is built.
   */
  public KeyboardControl(File base) {
    if (base == null)
      throw new NullPointerException("Base not specify");
    if (!base.isDirectory())
      throw new IllegalArgumentException("Base must be directory");
    this.base = base;
  }

  /**
   * @param baseName the bundle name
   * @param locale   the locale for which a resource bundle should be instantiated
   * @param format   only {@code "java.properties"} is supported
   * @param loader   not used
   * @return the bundle read from the {@code .kbl} file, or {@code null} if the format is unsupported or the file is missing
   * @throws IOException if an error occurred in reading the resource bundle
   */
  @Override
  public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
          throws IllegalAccessException, InstantiationException, IOException {
    // Returning null for any other format makes ResourceBundle skip it, so class-based bundles are
    // never built here.
    if (!"java.properties".equals(format))
      return null;
    // toBundleName appends the locale, so base "keyboard_set_X" with ru_BY gives
    // "keyboard_set_X_ru_BY". Only the text after the last dot is kept, so a qualified base name
    // still maps to a flat file in base.
    final String bundleName = toBundleName(baseName, locale),//keyboard_set_LANUCHER_ru
                                                             //keyboard_set_LANUCHER_ru_BY
                                                             //keyboard_set_LANUCHER
            localized = bundleName.substring(bundleName.lastIndexOf('.') + 1);

    File file = new File(base, localized + ".kbl");
    // A null result lets ResourceBundle go on to the next, less specific candidate locale.
    if (file.isFile()) {
      return new PropertyResourceBundle(new InputStreamReader(new FileInputStream(file), "UTF8"));
    }
    return null;
  }
}
