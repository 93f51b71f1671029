/*
 * Loads per-service preinit forms from XML files under the application home and returns their
 * screen-sequence fields as ordered maps. A lookup tries the file for the locale's language first,
 * then the file with no language suffix. Each attempt goes through a static cache of soft
 * references keyed by service, path and suffix. A failed load is cached as a null entry, so a
 * missing file is read only once. A form the garbage collector has dropped is reloaded on the next
 * lookup.
 */
package ru.torteza.module.input;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.form.Form;
import ru.torteza.module.ResourcePaths;
import ru.torteza.parser.uni.FormReader;
import ru.torteza.system.util.PathUtils;

/**
 * Загрузчик форм с поддержкой кеширования
 */
public final class FormLoader {
    /**
     * Key example: service 42, path "preinit" and suffix "_ru" give "42preinit_ru". A null value,
     * as opposed to an absent key, marks a load that failed.
     */
    private static Map<String, SoftReference<Form>> formCache = new HashMap<String, SoftReference<Form>>();
    private static Logger log = Logger.getLogger("pay");

    private static Map<String, InputElement> getFieldsByKey(final int serviceId, final Locale locale) {
        Form f = findForm(serviceId, locale);
        if (f != null && f.getScreenSequence() != null && f.getScreenSequence().getFields() != null) {
            // LinkedHashMap keeps the screen-sequence order. An element with a repeated key
            // replaces the earlier value but keeps the earlier position.
            Map<String, InputElement> map = new LinkedHashMap<String, InputElement>();

            for (InputElement el : f.getScreenSequence().getFields()) {
                map.put(el.getKey(), el);
            }

            return map;
        } else {
            // Returns null, not an empty map, when there is no form, no screen sequence or no
            // field list.
            return null;
        }
    }

    public static Map<String, String> getFieldValues(final int serviceId, final Locale locale) {
        Form f = findForm(serviceId, locale);
        if (f != null && f.getScreenSequence() != null && f.getScreenSequence().getFields() != null) {
            Map<String, String> map = new LinkedHashMap<String, String>();

            for (InputElement el : f.getScreenSequence().getFields()) {
                map.put(el.getKey(), el.getValue());
            }

            return map;
        } else {
            return null;
        }
    }

    private static Form findForm(int serviceId, Locale locale) {
        Form retform;

        if (locale == null) {
            locale = Locale.getDefault();
        }

        // For example, a Russian locale gives "_ru", so "preinit_ru.xml" is tried before
        // "preinit.xml".
        String postfix = "_" + locale.getLanguage();

        retform = findCachedForm(serviceId, "preinit", postfix);

        if (retform != null) {
            return retform;
        }

        postfix = "";
        retform = findCachedForm(serviceId, "preinit", postfix);

        if (retform != null) {
            return retform;
        }

        return null;
    }


    private static Form findCachedForm(final int serviceId, String path, String postFix) {
        Form retform;
        String postfixName = serviceId + path + postFix;
        log.info("Search: " + postfixName);

        if (formCache.containsKey(postfixName)) {
            SoftReference<Form> ref =  formCache.get(postfixName);
            // A cached miss: returns null without touching the file again.
            if (ref == null) {
                return null;
            }
            retform = ref.get();
            if (retform == null) {
                // If this reload fails, the stored SoftReference holds null, so later lookups keep
                // retrying the load instead of taking the cached-miss shortcut.
                log.info("SoftReference go out: " + path + postFix);
                retform = loadForm(serviceId, path, postFix);
                formCache.put(postfixName, new SoftReference<Form>(retform));
            }
            return retform;
        } else {
            retform = loadForm(serviceId, path, postFix);

            if (retform != null) {
                formCache.put(postfixName, new SoftReference<Form>(retform));
                return retform;
            } else {
                formCache.put(postfixName, null);
                return null;
            }
        }
    }

    private static Form loadForm(final int serviceId, final String path, final String postfix) {
        try {
            // The service id is narrowed to short, so for example 40000 becomes -25536. Any
            // exception only logs its message and returns null.
            return FormReader.read(new File(PathUtils.getAppHome() + "/resources/utility/" + path + postfix + ".xml"), (short) serviceId, ResourcePaths.getAutocompleteDir());
        } catch (Exception ex) {
            Logger.getLogger("pay").info(ex.getMessage());
            return null;
        }
    }
}
