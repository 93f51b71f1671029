/*
 * Builds three registries by scanning the classes loadClasses returns: LabelTag classes become
 * ScreenParser2 instances, ValueTag classes FieldParser instances and TypeTag classes ScreenParser
 * instances, each keyed by the annotation's name. Each call rescans and creates new parser
 * instances. A name may appear in more than one registry, as "text-field" does for a field parser
 * and a screen parser, since each map is separate.
 */
package ru.torteza.parser.uni.elements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.parser.ClassSearcher;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.TypeTag;
import ru.torteza.parser.ValueTag;

public final class ElementSearcher extends ClassSearcher {

	private static final Logger logger = LoggerFactory.getLogger("pay");

	private static Map<String, ScreenParser2> screenParsers() {
		List<Class> annotatedClasses = loadClasses();
		Map<String, ScreenParser2> map = new HashMap<String, ScreenParser2>();
		for (Class<?> objectClass : annotatedClasses) {
			if (objectClass.isAnnotationPresent(LabelTag.class)) {
				try {
					LabelTag tag = objectClass.getAnnotation(LabelTag.class);
					// Instantiation needs a no-argument constructor; a failure or a class of the
					// wrong type is logged as a warning and skipped, and if two classes share a
					// name the one met later replaces the earlier in the HashMap.
					ScreenParser2 parser = (ScreenParser2) objectClass.newInstance();
					map.put(tag.name(), parser);
				} catch (Exception ex) {
					logger.warn("ElementSearcher.getAllFormScreens", ex);
				}
			}
		}
		logMap("Form screen map: ", map);
		return map;
	}

	private static Map<String, FieldParser> fieldParsers() {
		List<Class> annotatedClasses = loadClasses();
		Map<String, FieldParser> map = new HashMap<String, FieldParser>();
		for (Class<?> objectClass : annotatedClasses) {
			if (objectClass.isAnnotationPresent(ValueTag.class)) {
				try {
					final ValueTag tag = objectClass.getAnnotation(ValueTag.class);
					final FieldParser parser = (FieldParser) objectClass.newInstance();
					map.put(tag.name(), parser);
				} catch (Exception ex) {
					logger.warn("ElementSearcher.getAllFormFields", ex);
				}
			}
		}
		logMap("Form field map: ", map);
		return map;
	}

	private static Map<String, ScreenParser> elementParsers() {
		List<Class> annotatedClasses = loadClasses();
		final Map<String, ScreenParser> map = new HashMap<String, ScreenParser>();
		for (Class<?> objectClass : annotatedClasses) {
			if (objectClass.isAnnotationPresent(TypeTag.class)) {
				try {
					TypeTag tag = objectClass.getAnnotation(TypeTag.class);
					ScreenParser parser = (ScreenParser) objectClass.newInstance();
					map.put(tag.name(), parser);
				} catch (Exception ex) {
					logger.warn("ElementSearcher.getAllFormElements", ex);
				}
			}
		}
		logMap("Form element map: ", map);
		return map;
	}

}
