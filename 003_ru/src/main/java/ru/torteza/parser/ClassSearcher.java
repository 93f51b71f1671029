/*
 * Collects classes for the parser by scanning the code location of this class: a directory is
 * walked recursively below ru/torteza/parser/, and a jar is filtered by entry name. loadClasses
 * caches the result in a static unmodifiable list under the class lock. If the scan fails,
 * whatever was found up to that point, possibly nothing, stays cached for good. Classes are loaded
 * without running their static initializers.
 */
package ru.torteza.parser;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the parser classes: every class of the ru.torteza.parser packages in the directory or jar
 * this class was loaded from. The scan runs once; subclasses pick the annotated ones.
 */
public class ClassSearcher {

    private static final Logger log = LoggerFactory.getLogger("pay");

    private static final String PACKAGE_PATH = "ru/torteza/parser/";

    /**
     * Null until the first loadClasses call and never reassigned afterwards.
     */
    private static List<Class> classes;

    protected ClassSearcher() {
    }

    protected static synchronized List<Class> loadClasses() {
        if (classes == null) {
            List<Class> list = new ArrayList<Class>();
            try {
                File location = new File(ClassSearcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                // A directory means classes on disk, so only the parser package folder is walked;
                // a file is treated as a jar, and anything else leaves the list empty.
                if (location.isDirectory()) {
                    scanDirectory(new File(location, PACKAGE_PATH), PACKAGE_PATH, list);
                } else if (location.isFile()) {
                    scanJar(location, list);
                }
            } catch (URISyntaxException | IOException | SecurityException ex) {
                log.warn("Class search error: {}", ex.getMessage());
            }
            classes = Collections.unmodifiableList(list);
        }
        return classes;
    }

    private static void scanDirectory(File dir, String path, List<Class> list) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which quietly ends this
        // branch.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Each subdirectory name is added to the path, so nested packages get their full
                // dotted names.
                scanDirectory(file, path + file.getName() + '/', list);
            } else if (file.getName().endsWith(".class")) {
                addClass(path + file.getName(), list);
            }
        }
    }

    private static void scanJar(File jarFile, List<Class> list) throws IOException {
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Jar entry names use slashes and include nested packages, so the prefix test also
                // matches subpackages.
                if (name.startsWith(PACKAGE_PATH) && name.endsWith(".class")) {
                    addClass(name, list);
                }
            }
        }
    }

    /**
     * Loads the class without initializing it; one that cannot be loaded is logged and skipped.
     */
    private static void addClass(String path, List<Class> list) {
        // For example, "ru/torteza/parser/a/Foo.class" becomes "ru.torteza.parser.a.Foo"; inner
        // classes keep the $ in their names.
        String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        try {
            list.add(Class.forName(name, false, ClassSearcher.class.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError ex) {
            log.warn("Class load error: {}: {}", name, ex.getMessage());
        }
    }

    protected static void logMap(String message, Map<String, ?> map) {
        log.info(message);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Logs the runtime class of each value rather than the value itself.
            log.info("    {} -> {}", entry.getKey(), entry.getValue().getClass());
        }
    }
}
