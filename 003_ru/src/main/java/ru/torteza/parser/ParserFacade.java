/*
 * Builds a fresh map on each call, from element name to a newly created parser. It walks the
 * classes from loadClasses and keeps those that carry the matching marker annotation. Each kept
 * class is instantiated through create. Any class that cannot be built or cast to the expected
 * parser type is dropped instead of failing the whole map. Each finished map is passed to logMap
 * with a label and returned as an unmodifiable view.
 */
package ru.torteza.parser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.parser.adv.v2.actions.ActionParser;
import ru.torteza.parser.adv.v2.fields.FieldParser;
import ru.torteza.parser.adv.v2.screens.ScreenParser;

/**
 * The scenario parsers by element name: screen parsers marked ScreenComponent (under their name
 * and aliases), field parsers marked FieldComponent, action parsers marked NamedType or
 * ActionAnnotation. One instance per class; the maps cannot be changed.
 */
public final class ParserFacade extends ClassSearcher {

    private static final Logger log = LoggerFactory.getLogger("pay");

    private ParserFacade() {
    }

    /**
     * A screen parser is registered once under its name and again under each alias, and all these
     * keys point to the one instance. When two classes claim the same key, the class met later in
     * loadClasses order replaces the earlier one.
     */
    public static Map<String, ScreenParser> getScreens() {
        Map<String, ScreenParser> map = new HashMap<String, ScreenParser>();
        for (Class<?> cl : loadClasses()) {
            ScreenComponent component = cl.getAnnotation(ScreenComponent.class);
            if (component != null) {
                ScreenParser parser = create(cl, ScreenParser.class);
                if (parser != null) {
                    map.put(component.name(), parser);
                    for (String alias : component.aliases()) {
                        map.put(alias, parser);
                    }
                }
            }
        }
        logMap("Screens map: ", map);
        return Collections.unmodifiableMap(map);
    }

    public static Map<String, FieldParser> getFields() {
        Map<String, FieldParser> map = new HashMap<String, FieldParser>();
        for (Class<?> cl : loadClasses()) {
            FieldComponent component = cl.getAnnotation(FieldComponent.class);
            if (component != null) {
                FieldParser parser = create(cl, FieldParser.class);
                if (parser != null) {
                    map.put(component.name(), parser);
                }
            }
        }
        logMap("Fields map: ", map);
        return Collections.unmodifiableMap(map);
    }

    /**
     * A class marked with both NamedType and ActionAnnotation is registered under the NamedType
     * value only; a class with neither is skipped.
     */
    public static Map<String, ActionParser> getActions() {
        Map<String, ActionParser> map = new HashMap<String, ActionParser>();
        for (Class<?> cl : loadClasses()) {
            String name = null;
            if (cl.isAnnotationPresent(NamedType.class)) {
                name = cl.getAnnotation(NamedType.class).value();
            } else if (cl.isAnnotationPresent(ActionAnnotation.class)) {
                name = cl.getAnnotation(ActionAnnotation.class).name();
            }
            if (name != null) {
                ActionParser parser = create(cl, ActionParser.class);
                if (parser != null) {
                    map.put(name, parser);
                }
            }
        }
        logMap("Actions map: ", map);
        return Collections.unmodifiableMap(map);
    }

    /**
     * A class that cannot be created or is of another type is logged and left out.
     */
    private static <T> T create(Class<?> cl, Class<T> type) {
        // Uses the class's declared no-argument constructor. A missing or inaccessible
        // constructor, a constructor that throws, a class not of the expected type, or a class
        // that fails to load or link is logged and yields null, and the callers skip null.
        try {
            return type.cast(cl.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            log.error("Parser " + cl.getName() + " not created", ex);
            return null;
        }
    }
}
