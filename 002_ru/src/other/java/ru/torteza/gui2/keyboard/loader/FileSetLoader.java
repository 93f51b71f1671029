/*
 * Reads the layout, key settings and key mapping of one keyboard from .kbl files under
 * path/keyboardId/. Both values are fixed at construction. Each read opens its file again, and
 * nothing is cached. I/O failures are caught and turned into empty results rather than thrown, so
 * callers see an empty configuration or map instead of an error.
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
 * Реализация загрузчика конфигураций клавиш и настроечной информации для файловой системы
 *
 */
public class FileSetLoader implements SetLoader {
    /** Путь к основному каталогу */
    private File path;
    /** Идентификатор клавиатуры */
    private String keyboardId;

    /**
     * Конструктор загрузчика
     * @param path путь к основному каталогу
     * @param keyboardId идентификатор клавиатуры
     * @throws NullPointerException если не указана исходная папка с файлами, или идентификатор клавиатуры.
     */
    public FileSetLoader(final File path, final String keyboardId) {
        // Both arguments are checked up front, so the later path building needs no null checks.
        if (path == null) throw new NullPointerException("File");
        if (keyboardId == null) throw new NullPointerException("KeyboardId");
        this.path = path;
        this.keyboardId = keyboardId;
    }

    @Override
    public SetConfiguration readLayout(String set) {
        // A null layout name gives null, which the interface treats as not found. A missing or
        // unreadable file does not: it yields a configuration built from an empty line list.
        if (set == null) return null;

        try {
            // For keyboardId "k1" and set "ru" this reads path/k1/set_ru.kbl as UTF-8 lines.
            // File(parent, child) resolves the leading slash relative to path.
            List<String> strs = FileUtils.readLines(new File(path, "/" + keyboardId + "/set_" + set + ".kbl"), "utf-8");
            return new SetConfiguration(strs);
        } catch (IOException ex) {
            return new SetConfiguration(new LinkedList<String>());
        }
    }

    @Override
    public Map<String, KeySettings> readKeySettings(Locale locale) {
        InputStreamReader isr = null;
        try {
            // The suffix is chosen in this order: the full locale (e.g. "_ru_RU"), its language
            // ("_ru"), then the default locale and its language. The first existing file wins. If
            // none exists, or locale is null, loc stays empty and the plain sys_messages.kbl is
            // read.
            String loc = "";
            if (locale != null) {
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
            Map<String, KeySettings> keys = new HashMap<String, KeySettings>();
            // Only "key." entries that are not icon entries become settings. For key.enter=OK and
            // key.enter.icon=ok.png, the map gets "enter" with settings built from OK and ok.png.
            // A missing icon property passes null.
            for(String key : prop.stringPropertyNames()){
                if(key.startsWith("key.") && !key.endsWith(".icon")){
                    String name = key.substring(4);
                    keys.put(name, new KeySettings(prop.getProperty(key), prop.getProperty(key + ".icon")));
                }
            }
            return keys;
        } catch (IOException ex) {
            // Any read failure, including a missing file, gives an empty map.
            return new HashMap<String, KeySettings>();
        } finally {
            // closeQuietly accepts null, which covers the case where opening the stream failed
            // before isr was assigned.
            IOUtils.closeQuietly(isr);
        }
    }

    @Override
    public Map<String, String> readKeyMapping() {
        InputStreamReader isr = null;
        try {
            // This file has no locale variants. Every property is copied unchanged into the
            // returned map.
            isr = new InputStreamReader(new FileInputStream(new File(path, "/" + keyboardId + "/sys_config.kbl")), "utf-8");
            Properties prop = new Properties();
            prop.load(isr);
            Map<String, String> keys = new HashMap<String, String>();
            for (String key : prop.stringPropertyNames()) {
                keys.put(key, prop.getProperty(key));
            }
            return keys;
        } catch (IOException ex) {
            return new HashMap<String, String>();
        } finally {
            IOUtils.closeQuietly(isr);
        }
    }
}
