/*
 * Keeps parsed scenarios in memory, keyed by numeric code plus file suffix, and chooses which file
 * variant to read for a code and locale. load tries the encrypted variants first when a password
 * is held, then plain XML, localized before generic. Entries are soft references, so the garbage
 * collector can drop them and the next lookup reads the file again. clear and load are
 * synchronized on the instance, and each read pushes the encode path and password into the shared
 * AppConfiguration before parsing.
 */
package ru.torteza.parser.adv;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.parser.Clearable;
import ru.torteza.parser.ParseException;

public final class ScenarioCache implements Clearable {

  private final File basePath;
  private final File encodePath;
  /**
   * Maps a key such as "42_ru.xml" to a soft reference; a key mapped to null marks a read that
   * produced no scenario, and later lookups of that key return null without reading again.
   */
  private final Map<String, SoftReference<Scenario>> cache;
  /**
   * Set only through loadWithPassword and not reset by clear; a non-null value enables the .enc
   * attempts and is handed on for decryption.
   */
  private String password;

  private ScenarioCache(final File basePath) {
    this(basePath, null);
  }

  public ScenarioCache(final File basePath, final File encodePath) {
    if (basePath == null) {
      throw new NullPointerException("Base path");
    }
    this.basePath = basePath;
    this.encodePath = encodePath;
    this.cache = new HashMap<>();
  }

  @Override
  public final synchronized void clear() {
    cache.clear();
  }

  private synchronized Scenario loadWithPassword(int code, Locale locale, String password) throws ParseException {
    this.password = password;
    return load(code, locale);
  }

  /**
   * Lookup order for code 42 and locale ru with a password is 42_ru.enc, 42.enc, 42_ru.xml,
   * 42.xml, and without one only the last two. A ParseException moves on to the next candidate,
   * and only the one from 42.xml reaches the caller; a null result is returned as is, with no
   * further attempts.
   */
  public final synchronized Scenario load(int code, Locale locale) throws ParseException {
    if (locale == null) {
      locale = Locale.getDefault();
    }

    // Any value other than "true" empties the cache on every call, so each load reads its file
    // again.
    if (! "true".equals(System.getProperty("cache.adv.enable", "true"))) {
      cache.clear();
    }

    if (password != null) {
      try {
        return loadCached(code, MessageFormat.format("_{0}.enc", locale.getLanguage()));
      } catch (ParseException ignored) {
        try {
          return loadCached(code, ".enc");
        } catch (ParseException ignored1) {}
      }
    }
    try {
      return loadCached(code, MessageFormat.format("_{0}.xml", locale.getLanguage()));
    } catch (ParseException ignored) {
      return loadCached(code, ".xml");
    }
  }

  private Scenario loadCached(int code, String suffix) throws ParseException {
    final String id = Integer.toString(code) + suffix;

    if (cache.containsKey(id)) {
      SoftReference<Scenario> srf;
      if ((srf = cache.get(id)) != null) {
        Scenario scenario;
        // The garbage collector cleared this reference, so the file is read again and a fresh
        // reference replaces the old one.
        if ((scenario = srf.get()) == null) {
          scenario = readScenario(code, suffix);
          cache.put(id, new SoftReference<>(scenario));
        }
        return scenario;
      }
    } else {
      Scenario scenario;
      if ((scenario = readScenario(code, suffix)) != null) {
        cache.put(id, new SoftReference<>(scenario));
        return scenario;
      }
      // Records that this suffix produced no scenario; a read that throws leaves the map before
      // this point and adds no entry.
      cache.put(id, null);
    }
    return null;
  }

  private Scenario readScenario(int code, String postfix) throws ParseException {
    // These calls must come before the load, because opening a .enc file reads the password back
    // from AppConfiguration.
    AppConfiguration.getInstance().setEncodePath(encodePath);
    AppConfiguration.getInstance().setDecryptPassword(password);
    return ScenarioLoader.load(new File(basePath, code + postfix));
  }

}
