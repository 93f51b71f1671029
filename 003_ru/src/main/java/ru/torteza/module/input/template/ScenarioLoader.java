/*
 * Finds a scenario for a base path and locale, trying the language-specific XML first and then the
 * plain one. Parsed scenarios are kept in a static cache shared by all loaders and held through
 * soft references, so the garbage collector may drop them and they are reparsed on next use. Paths
 * that failed to parse are remembered and not retried.
 */
package ru.torteza.module.input.template;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;
import ru.torteza.system.util.PathUtils;

public final class ScenarioLoader
{
    private static Map<String, SoftReference<Scenario>> scenarioCache = new HashMap<String, SoftReference<Scenario>>();
     
    private static Logger logger = Logger.getLogger("pay");
    
    private String path;

    public ScenarioLoader(
            String path)
    {
        this.path = path;
    }
    
    public final Scenario loadScenario(
            Locale locale) throws Exception
    {
        Scenario s;
        
        if(locale == null)
        {
            locale = Locale.getDefault();
        }

        // For path a and language ru this tries key a_ru, then a, and throws only when neither
        // yields a scenario.
        if((s = findScenario("_" + locale.getLanguage())) != null)
        {
            return s;
        }

        if((s = findScenario("")) != null)
        {
            return s;
        }

        throw new Exception("Can't parce form");
    }
    
    private Scenario findScenario(
            String suffix)
    {
        String pathKey = path + suffix;
        
        logger.info("Search: " + pathKey);
        
        Scenario result;
        
        if(scenarioCache.containsKey(pathKey))
        {
            SoftReference<Scenario> ref = scenarioCache.get(pathKey);

            // a null entry marks a scenario that failed to load
            if(ref == null)
            {
                return null;
            }

            result = ref.get();

            // A cleared reference triggers a reparse, and the new result is cached again even when
            // it is null.
            if(result == null)
            {
                logger.info("SoftReference go out: " + path + suffix);
                result = parseScenario(suffix);
                scenarioCache.put(pathKey, new SoftReference<Scenario>(result));
            }

            return result;
        }

        result = parseScenario(suffix);

        if(result != null)
        {
            scenarioCache.put(pathKey, new SoftReference<Scenario>(result));
            
            return result;
        }

        scenarioCache.put(pathKey, null);

        return null; 
    }
    
    private Scenario parseScenario(
            String suffix)
    {
        Scenario s = null;

        try
        {
            // Reads resources/utility/scenario/<path><suffix>.xml under the app home; only
            // ParseException is caught and logged, so other runtime exceptions reach the caller.
            s = ru.torteza.parser.adv.ScenarioLoader.load(
                    new File(PathUtils.getAppHome() + 
                    "/resources/utility/scenario/" + 
                    path + suffix + ".xml"));
        }
        catch(ParseException ex)
        {
            logger.error("Error on parsing: " + ex.getMessage());
        }

        return s;         
    }
    
}
