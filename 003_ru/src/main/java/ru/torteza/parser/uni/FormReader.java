/*
 * Static entry point that parses through one shared elements FormParser instance and passes every
 * result through FormSequenceFlattener with the flags held in params.
 */
package ru.torteza.parser.uni;

import java.io.File;
import java.io.InputStream;

import ru.torteza.input.model.form.Form;
import ru.torteza.parser.ParseException;

public final class FormReader {

	private static final FormParser PARSER = new ru.torteza.parser.uni.elements.FormParser();
	/**
	 * Shared by all callers; setParams updates both this copy, which applyParams uses, and the
	 * parser's own copy so the two stay in step.
	 */
	private static int params;

	private FormReader() {
	}

	private static void setParams(int params) {
		FormReader.params = params;
		PARSER.setParams(params);
	}

	/**
	 * The short service id reaches the parser as its decimal string, so 1234 becomes "1234".
	 */
	public static Form read(File formFile, short serviceId, File dataSourceDir) throws ParseException {
		return applyParams(PARSER.parseFile(formFile, Short.toString(serviceId), dataSourceDir));
	}

	private static Form readStream(InputStream inputStream, short serviceId, File dataSourceDir) throws ParseException {
		return applyParams(PARSER.parseStream(inputStream, Short.toString(serviceId), dataSourceDir));
	}

	private static Form readString(String xml, String serviceId, File dataSourceDir) throws ParseException {
		return applyParams(PARSER.parseString(xml, serviceId, dataSourceDir));
	}

	private static Form applyParams(Form form) {
		return FormSequenceFlattener.flatten(form, params);
	}

}
