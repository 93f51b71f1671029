/*
 * Reads resources/ports.blacklist under the application home into an insertion-ordered set of
 * trimmed lines. It logs the result to the given logger, or to stdout when the logger is null.
 */
package ru.torteza.system.util;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Загружает список исключенных портов из resources/ports.blacklist
 */
public final class PortBlacklist {

	public static Set<String> loadPortBlacklist(Logger log) {
		Set<String> ports = new LinkedHashSet<String>();
		try {
			File file = new File(PathUtils.getAppHome() + File.separator + "resources" + File.separator + "ports.blacklist");
			List<String> rows = FileUtils.readLines(file, "utf-8");
			for (String row : rows) {
				// Duplicate lines collapse into one entry, and a blank line adds an empty string.
				// Any exception returns the entries added before it, usually an empty set.
				ports.add(row.trim());
			}
			if (log != null) {
				log.info("Исключение портов: " + ports);
			} else {
				System.out.println("Исключение портов: " + ports);
			}
		} catch (Exception e) {
			// без файла список пуст
		}
		return ports;
	}
}
