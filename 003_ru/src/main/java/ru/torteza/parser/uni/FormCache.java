/*
 * Caches parsed forms by service id and file suffix, holding each under a SoftReference so the
 * garbage collector may drop it and a later lookup re-parses it. getForm tries candidate suffixes
 * in a fixed order, findCached consults or fills the map for one suffix, loadForm probes up to
 * three files in formDir, and parseFile hands an existing file to FormReader. A key whose files
 * are all absent or unparsable is stored as a null entry and then answered with null without
 * touching the disk until clear runs. The map and the password are used under the instance lock
 * taken by getForm and clear.
 */
package ru.torteza.parser.uni;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.form.Form;
import ru.torteza.parser.Clearable;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserUtility;

public final class FormCache implements Clearable {

	private static final Logger logger = LoggerFactory.getLogger("pay");

	private final File formDir;
	private final File dataSourceDir;
	// form id + postfix -> form
	private final Map<String, SoftReference<Form>> cache = new HashMap<String, SoftReference<Form>>();
	/**
	 * When non-null, getForm tries .enc files first, and parseFile pushes this value into
	 * AppConfiguration before every read, .xml files included.
	 */
	private String password;

	public FormCache(File formDir, File dataSourceDir) {
		if (formDir == null) {
			throw new NullPointerException("Form dir is not set");
		}

		if (dataSourceDir == null) {
			throw new NullPointerException("Data source dir is not set");
		}

		if (logger == null) {
			throw new NullPointerException("Logger is null");
		}

		this.formDir = formDir;
		this.dataSourceDir = dataSourceDir;
	}

	private synchronized Form loadWithPassword(short formId, Locale locale, String password) throws FormNotFoundException {
		this.password = password;
		return getForm(formId, locale);
	}

	/**
	 * Up to four keys are tried and the first non-null form wins; for id 1234, language "ru" and a
	 * password set the order is 1234_ru.enc, 1234.enc, 1234_ru.xml, 1234.xml, and without a
	 * password only the two .xml keys. A null locale falls back to the JVM default.
	 * FormNotFoundException is thrown only after every tried key comes back null.
	 */
	public final synchronized Form getForm(short formId, Locale locale) throws FormNotFoundException {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		logger.debug("Cache: {}", cache);
		if (password != null) {
			Form form = findCached(formId, "_" + locale.getLanguage() + ".enc");
			if (form != null) {
				return form;
			}
			form = findCached(formId, ".enc");
			if (form != null) {
				return form;
			}
		}
		Form form = findCached(formId, "_" + locale.getLanguage() + ".xml");
		if (form != null) {
			return form;
		}
		form = findCached(formId, ".xml");
		if (form != null) {
			return form;
		}

		throw new FormNotFoundException("Form for service " + formId + " is not found");
	}


	@Override
	public final synchronized void clear() {
		cache.clear();
	}

	private Form findCached(short formId, String suffix) {
		String id = Short.toString(formId) + suffix;
		logger.debug("Search: {}", id);
		// When the cache setting is off, the map is emptied on every lookup, so each request
		// re-parses from disk and the null-entry shortcut below never applies.
		if (!ParserUtility.isUniCacheUse()) {
			cache.clear();
		}
		// A key can map to null, meaning an earlier load found nothing; that case skips the inner
		// block and returns null.
		if (cache.containsKey(id)) {
			SoftReference<Form> ref = cache.get(id);
			if (ref != null) {
				Form form = ref.get();
				// The referent was reclaimed, so reload and store a fresh reference; if the reload
				// finds nothing, the new SoftReference wraps null and later lookups reload again.
				if (form == null) {
					logger.debug("SoftReference go out: {}", formId + suffix);
					form = loadForm(formId, suffix);
					cache.put(id, new SoftReference<Form>(form));
				}
				return form;
			}
		} else {
			logger.debug("Create form : {}", id);
			// First sight of this key: parse now and remember either the form or the miss.
			Form form = loadForm(formId, suffix);
			if (form != null) {
				cache.put(id, new SoftReference<Form>(form));
				return form;
			} else {
				// if not found put null
				cache.put(id, null);
			}
		}

		return null;
	}

	/**
	 * Probes from most to least specific: id plus postfix, then a group file named by the id
	 * divided by 100 with xx appended, then forms plus postfix; for id 1234 and postfix .xml that
	 * is 1234.xml, 12xx.xml, forms.xml. The requested form id is still passed when a group or
	 * shared file is parsed.
	 */
	private Form loadForm(short formId, String postfix) {
		logger.info("Getting form for service id: {}", formId);

		Form form = parseFile(new File(formDir, formId + postfix), formId);
		if (form != null) {
			return form;
		}

		int ff = formId / 100;

		form = parseFile(new File(formDir, ff + "xx" + postfix), formId);
		if (form != null) {
			return form;
		}

		return parseFile(new File(formDir, "/forms" + postfix), formId);
	}

	/**
	 * Parse form for service id. If errors occurred or form is not exist null
	 * return.
	 *
	 * @param file file to parse
	 * @param formId service id
	 * @return parsed form or null
	 */
	private Form parseFile(File file, short formId) {
		// Missing paths and directories yield null so loadForm moves on to its next candidate; a
		// ParseException is logged and also yields null, while other exceptions reach the caller.
		if (file.isFile()) {
			try {
				logger.info("Load form from: {}", file.getAbsolutePath());
				// The parser takes the password of ".enc" files from the global configuration.
				AppConfiguration.getInstance().setDecryptPassword(password);
				// The data source directory passed along is the id's subdirectory of
				// dataSourceDir, for example 1234/.
				return FormReader.read(file, formId, new File(dataSourceDir, Short.toString(formId) + "/"));
			} catch (ParseException ex) {
				logger.error("Error on parsing form", ex);
			}
		}

		return null;
	}

}
