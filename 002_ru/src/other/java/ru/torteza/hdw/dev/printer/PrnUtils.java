package ru.torteza.hdw.dev.printer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

public class PrnUtils {

	/**
	 * The "resources" bundle of this package is loaded during class initialization. If it is
	 * missing, the class fails to load.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(PrnUtils.class.getPackage().getName() + ".resources");
	private static Set<String> tags;

	/**
	 * Получить список поддерживаемых команд
	 *
	 * @return список поддерживаемых команд
	 */
	public static synchronized Set<String> getSupportedTags() {
		// The set is built once under the class lock and shared between callers. Entries are split
		// on commas without trimming.
		if (tags == null) {
			tags = new HashSet<String>();
			tags.addAll(Arrays.asList(bundle.getString("tags").split(",")));
		}
		return tags;
	}

	/**
	 * Получить путь к месту хранения файла бар-кода
	 *
	 * @param name имя файла
	 * @return путь
	 */
	public static File getBarcodePath(String name) {
		// The path is relative, so it resolves against the process working directory.
		return new File("data/barcode/", name);
	}

	/**
	 * Получить путь к месту хранения файла лого
	 *
	 * @param name имя файла
	 * @return путь
	 */
	public static File getLogoPath(String name) {
		return new File("res/templates/logo/", name);
	}
}
