/*
 * Finds parser classes at runtime by scanning the location this class was loaded from, then builds
 * name-keyed registries of screen, field and action parsers from their annotations. getClasses has
 * ClassFinder walk a directory tree or jar once and caches the loaded classes in a static list;
 * each getAll method instantiates the classes carrying its annotation and caches an unmodifiable
 * map. The caches are static fields, so all instances share them and they are filled on the first
 * call only. Jar entries are loaded only when their class name starts with one of the allowed
 * package prefixes.
 */
package ru.torteza.parser;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.parser.adv.v2.actions.ParseAction;
import ru.torteza.parser.adv.v2.fields.FieldParser;
import ru.torteza.parser.adv.v2.screens.ScreenParser;

public class DynamicParseElementSearcher implements ParseElementSearcherEngine {

	private static final Logger log = LoggerFactory.getLogger("pay");
	
	private static Map<String, ScreenParser> screens;
	private static Map<String, FieldParser> fields;
	private static Map<String, ParseAction> actions;

	/**
	 * Package-name prefixes checked by isAllowed for classes found inside jars.
	 */
	private static final List<String> allowed = new LinkedList<String>();
	
	static {
		allowed.add("ru.torteza.parser.factory");
		allowed.add("ru.torteza.parser.adv.v2.actions");
		allowed.add("ru.torteza.parser.adv.v2.fields");
		allowed.add("ru.torteza.parser.adv.v2.screens");
		allowed.add("ru.torteza.parser.uni.v2");
	}
	
	@Override
	public synchronized Map<String, ScreenParser> getAllScreens() {
		// Built on the first call; later calls return the same unmodifiable map.
		if (screens == null) {
			List<Class> l = getClasses();
			Map<String, ScreenParser> map = new HashMap<String, ScreenParser>();
			for (Class<?> cl : l) {
				if (cl.isAnnotationPresent(ScreenAnnotation.class)) {
					try {
						ScreenAnnotation annotation = cl
								.getAnnotation(ScreenAnnotation.class);
						// Each annotated class gets one instance from its no-arg constructor, and
						// that same instance is stored under the annotation name and each alias.
						ScreenParser ps = (ScreenParser) cl.newInstance();
						map.put(annotation.name(), ps);
						if(annotation.alias()!= null && !annotation.alias().isEmpty()){
							// Aliases are split on commas without trimming, so "a, b" registers
							// "a" and " b"; a repeated name or alias keeps the class visited last.
							String[] paths = annotation.alias().split(",");
							for(String s : paths)
								map.put(s, ps);	
						}
					} catch (InstantiationException | IllegalAccessException | ClassCastException ex) {
						// A class that cannot be instantiated or is not a ScreenParser is logged
						// and left out, and the rest of the map is still built.
						log.error("getAllScreens", ex);
					}
				}
			}
			screens = Collections.unmodifiableMap(map);

			printMap("Screens map: ", screens);
		}
		return screens;
	}

	@Override
	public synchronized Map<String, FieldParser> getAllFields() {
		if (fields == null) {
			List<Class> l = getClasses();
			Map<String, FieldParser> map = new HashMap<String, FieldParser>();
			for (Class<?> cl : l) {
				if (cl.isAnnotationPresent(FieldAnnotation.class)) {
					try {
						FieldAnnotation annotation = cl.getAnnotation(FieldAnnotation.class);
						FieldParser pf = (FieldParser) cl.newInstance();
						map.put(annotation.name(), pf);
					} catch (Exception ex) {
						// Any failure only logs a warning with the class name and skips that
						// class.
						log.warn("Error creating {}. Cause: {}", cl.getName(), ex.getMessage());
					}
				}
			}
			fields = Collections.unmodifiableMap(map);

			printMap("Fields map: ", fields);
		}
		return fields;
	}

	@Override
	public synchronized Map<String, ParseAction> getAllActions() {
		if (actions == null) {
			List<Class> l = getClasses();
			Map<String, ParseAction> map = new HashMap<String, ParseAction>();
			for (Class<?> cl : l) {
				if (cl.isAnnotationPresent(ActionAnnotation.class)) {
					try {
						ActionAnnotation annotation = cl.getAnnotation(ActionAnnotation.class);
						ParseAction ps = (ParseAction) cl.newInstance();
						map.put(annotation.name(), ps);
					} catch (Exception  ex) {
				        // Any failure is logged as an error and that class is skipped.
				        log.error("getAllActions", ex);
					}
				}
			}
			actions = Collections.unmodifiableMap(map);
			printMap("Actions map: ", actions);
		}
		return actions;
	}
	
	/**
	 * Result of the single class scan, shared by all callers; it stays set even when the scan
	 * found nothing.
	 */
	private static List<Class> classes;
	
	public static synchronized List<Class> getClasses() {
		if (classes == null) {
			final List<Class> list = new ArrayList<>();
			// ClassFinder loads each found class with Class.forName, which also initializes it,
			// and hands it to this visitor.
			ClassFinder.findClasses(new Visitor<Class>() { 
				@Override
				public void visit(Class cl) {
					list.add(cl);
				}});
			classes = list;
		}
		return classes;
	}
	
	protected static void printMap(String message, Map<String, ? extends Object> map) {
		log.info(message);
		for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
			// Logs each key with the class of its parser.
			log.info("    {} -> {}", entry.getKey(), entry.getValue().getClass());
		}
	}	
	
	/**
	 * Search classes in directory and jars.
	 * 
	 */
	 static class ClassFinder {
		/**
		 * Search all classes from current jar or directory.
		 * 
		 * @param visitor
		 */
		public static void findClasses(Visitor<Class> visitor) {
			try {
				// The scan root is the code source of this class, either a classes directory or
				// the jar itself; a URISyntaxException or a nonexistent path leaves the list
				// empty.
				File file = new File(DynamicParseElementSearcher.class.getProtectionDomain()
						.getCodeSource().getLocation().toURI().getPath());
				if (file.exists()) {
					findClasses(file, file, true, visitor);
				}
			} catch (URISyntaxException ex) {
			}
		}

		/**
		 * Find all classes in a directory.
		 * 
		 * @param root
		 *            Base directory
		 * @param file
		 *            Current file or directory
		 * @param includeJars
		 *            If true, include Jar files as well
		 * @param visitor
		 *            Receives every found class
		 */
		private static void findClasses(File root, File file,
				boolean includeJars, Visitor<Class> visitor) {
			try {
				// Directories are walked recursively, and each child call has its own try, so an
				// error in one file does not stop its siblings.
				if (file.isDirectory()) {
					for (File child : file.listFiles()) {
						findClasses(root, child, includeJars, visitor);
					}
				} else {
					if (file.getName().toLowerCase().endsWith(".jar")
							&& includeJars) {
						// try-with-resources closes the jar; a ClassNotFoundException from any
						// entry jumps to the outer catch and ends the scan of the rest of that
						// jar.
						try (JarFile jar = new JarFile(file)) {
							Enumeration<JarEntry> entries = jar.entries();
							while (entries.hasMoreElements()) {
								JarEntry entry = entries.nextElement();
								String name = entry.getName();
								int extIndex = name.lastIndexOf(".class");
								if (extIndex > 0) {
									// Swaps / for . and drops the six characters of ".class", so
									// "ru/torteza/parser/A.class" gives "ru.torteza.parser.A".
									String classname = name.replace('/', '.')
											.substring(0, name.length() - 6);
									if(isAllowed(classname)){
										visitor.visit(Class.forName(classname));
									}
								}
							}
						}
					} else if (file.getName().toLowerCase().endsWith(".class")) {
						// Class files in a directory tree are loaded without the isAllowed prefix
						// check.
						visitor.visit(createClassName(file));
					}
				}
			} catch (ClassNotFoundException | IOException ex) {
				log.warn("Class find error: {}", ex.getMessage());
			}
		}

		/**
		 * Create a package-qualified name from a class file.
		 * 
		 * @param file
		 *            Class file
		 * @return Package-qualified name
		 */
		private static Class createClassName(File file)
				throws ClassNotFoundException {
			// Prepends parent directory names until "ru" has been added after "torteza".
			// Example: /out/ru/torteza/parser/A.class gives ru.torteza.parser.A.
			StringBuilder sb = new StringBuilder();
			String fileName = file.getName();
			sb.append(fileName, 0, fileName.lastIndexOf(".class"));
			file = file.getParentFile();
			String packageFileName = "";
			while (file != null) {
				String prevPackageFileName = packageFileName;
				packageFileName = file.getName();
				sb.insert(0, '.').insert(0, packageFileName);
				// Stops once "ru" is prepended right after "torteza"; without such a pair the loop
				// runs up to the filesystem root, and every directory name on the way becomes part
				// of the class name.
				if ("torteza".equals(prevPackageFileName) && "ru".equals(packageFileName)){
					break;			
				}
				file = file.getParentFile();
			}
			return Class.forName(sb.toString());
		}
	}

	/**
	 * Visitor pattern usage.
	 * 
	 */
	private static interface Visitor<T> {

		abstract void visit(T item);
	}
   /**
    * Plain string prefix test against each entry of allowed.
    */
   private static boolean isAllowed(String path){
	   for(String prefix : allowed){
		   if(path.startsWith(prefix)){
			   return true;
		   }
	   } 
	   return false;
   } 
	
	
}
