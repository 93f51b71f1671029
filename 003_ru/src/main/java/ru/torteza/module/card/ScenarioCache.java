/*
 * Loads the card input scenario for a locale from XML under the application home and keeps parsed
 * results in a static map of soft references keyed by file name. loadScenario tries the
 * language-specific file first and falls back to the plain one. findScenario serves cache hits and
 * reparses entries the garbage collector has cleared, and parseScenario reads the file.
 */
package ru.torteza.module.card;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.adv.ScenarioLoader;
import ru.torteza.system.util.PathUtils;

/**
 * Кэширует сценарии
 */
public final class ScenarioCache {
    private static Map<String, SoftReference<Scenario>> scenarioCache = new HashMap<String, SoftReference<Scenario>>();
    private static Logger log = Logger.getLogger("pay");

    /**
     * For example, a Russian locale tries card_ru and then card; a null locale means the JVM
     * default. Throws only when both lookups return null.
     */
    public static Scenario loadScenario(Locale locale) throws Exception {
        if(null == locale) locale = Locale.getDefault();
        String language = locale.getLanguage();
        Scenario scenario;

        final String base = "card";
        if (null != (scenario = findScenario(base, "_" + language))) {
            return scenario;
        } else if (null != (scenario = findScenario(base, ""))) {
            return scenario;
        }

        throw new Exception("Can't parce form");
    }

    private static Scenario findScenario(String base, String postfix) {
        String file = base + postfix;
        log.info("Search: " + file);
        // A key with a null value marks an earlier failed parse, so that file is not retried and
        // null is returned.
        if (scenarioCache.containsKey(file)) {
            SoftReference<Scenario> ref = scenarioCache.get(file);
            if (null != ref) {
                Scenario scenario = ref.get();
                // If reparsing a cleared entry fails, a reference to null is stored and null is
                // returned.
                if (null == scenario) {
                    log.info("SoftReference go out: " + base + postfix);
                    scenario = parseScenario(base, postfix);
                    scenarioCache.put(file, new SoftReference<Scenario>(scenario));
                }
                return scenario;
            }
        } else {
            Scenario scenario = parseScenario(base, postfix);
                if (null != scenario) {
                    scenarioCache.put(file, new SoftReference<Scenario>(scenario));
                    return scenario;
                } else {
                    scenarioCache.put(file, null);
                }
        }
        return null;
    }

    private static Scenario parseScenario(String base, String postfix) {
        try {
            // For example, <home>/resources/utility/scenario/card_ru.xml; parse errors are logged
            // and give null.
            String fileName = PathUtils.getAppHome() + "/resources/utility/scenario/" + base + postfix + ".xml";
            return ScenarioLoader.load(new File(fileName));
        } catch (Exception e) {
            log.error("Error on parsing: " + e.getMessage());
        }
        return null;
    }


}
