/*
 * Builds a titled InputElement for an attribute code by rendering a "$"-prefixed template against
 * the current service, point and dealer. The code is first mapped through aliases loaded once from
 * alias.properties, and the alias picks both the label from MessageLookup and the template
 * variable. When rendering leaves the template text unchanged, the attribute counts as unresolved
 * and null is returned.
 */
package ru.torteza.module.input.advanced.attribute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ru.torteza.input.model.InputElement;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.TemplateRenderer;

public final class AttributeResolver {

    private static final String POINT_KEY = "point";
    private static final String SERVICE_KEY = "service";
    private static final String DEALER_KEY = "dealer";

    private static final String ALIAS_RESOURCE = "/ru/torteza/module/input/advanced/attribute";

    /**
     * Loaded lazily on first use and then kept for the life of the class.
     */
    private static Map<String, String> aliasMap;

    public static InputElement resolve(String code, Locale locale, Service service) {
        if (code != null) {
            String alias = loadAliases().get(code);
            if (alias == null) { // if not presents
                alias = code;    // use as is
            }
            Map<String, Object> context = buildContext(service);
            return resolveValue(code, alias, locale, context);
        }
        return null;
    }

    private static InputElement resolveValue(String code, String alias, Locale locale, Map<String, Object> context) {
        String title;
        // The alias is the bundle key and the code is the fallback for an empty entry; a missing
        // entry gives null, and then the alias itself becomes the title.
        if ((title = MessageLookup.getMessage(alias, code, locale)) == null || title.isEmpty()) {
            title = alias;
        }
        String newAlias;
        // Example: code "x" with no alias renders "$x"; if the renderer returns "$x" unchanged,
        // nothing was substituted and null is returned.
        String value = TemplateRenderer.render(newAlias = '$' + alias, context, null);
        if (!newAlias.equals(value)) {
            return new InputElement(code, title, value);
        }
        return null;
    }

    /**
     * One map is shared by all calls; each call overwrites the same three keys instead of building
     * a new map.
     */
    private static Map<String, Object> contextData;

    private static Map<String, Object> buildContext(Service service) {
        if (contextData == null) {
            contextData = new HashMap<String, Object>();
        }
        Point point = null;
        Dealer dealer = null;
        // If the reference manager throws, point, dealer or both stay null and are still put into
        // the context as null.
        try {
            point = ReferenceManager.getInstance().getPoint();
            dealer = ReferenceManager.getInstance().getDealer();
        } catch (ReferenceException e) {
            // ignored
        }
        contextData.put(SERVICE_KEY, service);
        contextData.put(POINT_KEY, point);
        contextData.put(DEALER_KEY, dealer);
        return contextData;
    }

    private static Map<String, String> loadAliases() {
        if (aliasMap == null) {
            Map<String, String> tmpMap = new HashMap<String, String>();
            Properties prop;
            // If reading fails with an IOException, an empty map is cached, so every code is then
            // used as its own alias.
            try {
                prop = new Properties();
                prop.load(AttributeResolver.class.getResourceAsStream(ALIAS_RESOURCE + "/alias.properties"));
                for (Map.Entry<Object, Object> e : prop.entrySet()) {
                    tmpMap.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            } catch (IOException e) {
                // skip
            }
            aliasMap = tmpMap;
        }
        return aliasMap;
    }

}
