/*
 * Reads keyboard data from a base directory that holds one subdirectory per keyboard id.
 * readLayout loads the lines of a set file, readKeySettings loads localized key texts and icons
 * from a properties file, and readKeyMapping loads a plain key-to-value map. An IOException while
 * reading gives an empty result instead of an exception.
 */
package ru.torteza.gui2.keyboard.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import ru.torteza.gui2.keyboard.KeySettings;
import ru.torteza.gui2.keyboard.SetConfiguration;

/**
 * Реализация загрузчика клавиатуры для чтения с файловой системы
 */
public class FileSetLoader implements SetLoader {
  /**
   * Root directory. The leading slash in each child path below is joined onto it rather than
   * making the path absolute.
   */
  private File path;
  private String keyboardId;

  /**
   * Nulls are rejected here, so the path building in every method can rely on both fields.
   */
  public FileSetLoader(File path, String keyboardId) {
    if (path == null)
      throw new NullPointerException("File");
    if (keyboardId == null)
      throw new NullPointerException("KeyboardId");
    this.path = path;
    this.keyboardId = keyboardId;
  }

  @Override
  public SetConfiguration readLayout(String set) {
    if (set == null) return null;
    try {
      // For example, path /kb, keyboardId "main" and set "ru" read /kb/main/set_ru.kbl as UTF-8
      // lines.
      List<String> strs = FileUtils.readLines(new File(path, "/" + keyboardId + "/set_" + set + ".kbl"), "utf-8");
      return new SetConfiguration(strs);
    } catch (IOException e) {
        return new SetConfiguration(new LinkedList<String>());
    }
  }

  @Override
  public Map<String, KeySettings> readKeySettings(Locale locale) {
      InputStreamReader isr = null;
      try {
          // loc stays empty when locale is null or no localized file exists, so the plain
          // sys_messages.kbl is read.
          String loc = "";
          if (locale != null) {
              // Checks four names in order: the full locale, its language, the full JVM default
              // locale, then the default language. For example, ru_BY with only
              // sys_messages_ru.kbl present gives loc "_ru".
              if (new File(path, "/" + keyboardId + "/sys_messages_" + locale.toString() + ".kbl").exists())
                  loc = "_" + locale.toString();
              else if (new File(path, "/" + keyboardId + "/sys_messages_" + locale.getLanguage() + ".kbl").exists())
                  loc = "_" + locale.getLanguage();
              else if (new File(path, "/" + keyboardId + "/sys_messages_" + Locale.getDefault().toString() + ".kbl").exists())
                  loc = "_" + Locale.getDefault().toString();
              else if (new File(path, "/" + keyboardId + "/sys_messages_" + Locale.getDefault().getLanguage() + ".kbl").exists())
                  loc = "_" + Locale.getDefault().getLanguage();
          }
          isr = new InputStreamReader(new FileInputStream(new File(path, "/" + keyboardId + "/sys_messages" + loc + ".kbl")), "utf-8");
          Properties prop = new Properties();
          prop.load(isr);
          Map<String, KeySettings> keys = new HashMap<>();
          for (String s : prop.stringPropertyNames()) {
              String key = s;
              // ".icon" entries are read only as companions of their key. For example,
              // key.enter=Enter with key.enter.icon=e.png gives "enter" with text "Enter" and icon
              // "e.png". A missing icon is passed as null.
              if (key.startsWith("key.") && !key.endsWith(".icon")) {
                  String name = key.substring(4);
                  keys.put(name, new KeySettings(prop.getProperty(key), prop.getProperty(key + ".icon")));
              }
          }
          return keys;
      } catch (IOException e) {
          return new HashMap<>();
      } finally {
        // closeQuietly accepts the null reader left when opening failed.
        IOUtils.closeQuietly(isr);
      }
  }

  @Override
  public Map<String, String> readKeyMapping() {
      InputStreamReader isr = null;
      try {
          // The mapping file has no locale variants.
          isr = new InputStreamReader(new FileInputStream(new File(path, "/" + keyboardId + "/sys_config.kbl")), "utf-8");
          Properties prop = new Properties();
          prop.load(isr);
          Map<String, String> keys = new HashMap<>();
          for (String key : prop.stringPropertyNames())
              keys.put(key, prop.getProperty(key));
          return keys;
      } catch (IOException e) {
          return new HashMap<>();
      } finally {
        IOUtils.closeQuietly(isr);
      }
  }
}
