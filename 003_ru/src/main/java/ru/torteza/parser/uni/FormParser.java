/*
 * Contract for turning form markup from a file, stream or string into a Form, with setParams
 * supplying flags beforehand; the two directory methods return several forms keyed by integer.
 */
package ru.torteza.parser.uni;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import ru.torteza.input.model.form.Form;
import ru.torteza.parser.ParseException;

public interface FormParser {
	/**
	 * Set additional parse param.
	 *
	 * @param flags flags
	 */
	void setParams(int flags);

	Form parseFile(File formFile, String serviceId, File dataSourceDir) throws ParseException;

	Form parseStream(InputStream inputStream, String serviceId, File dataSourceDir) throws ParseException;

	Form parseString(String text, String serviceId, File dataSourceDir) throws ParseException;

	Map<Integer, Form> parseLocalized(File formDir, File dataSourceDir) throws ParseException;

	Map<Integer, Form> parseVariants(File formDir, File dataSourceDir) throws ParseException;

}
