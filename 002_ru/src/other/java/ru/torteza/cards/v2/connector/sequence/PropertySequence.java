/*
 * Keeps the counter as decimal text under one key of a Java properties file, loading and rewriting
 * the whole file on each increment. next() is synchronized on this instance, and nextLong() goes
 * through next(), so increments made through one object run one at a time. value() only reads the
 * file.
 */
package ru.torteza.cards.v2.connector.sequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class PropertySequence implements SequenceProvider {
	private File file;
	private String propName;

	public PropertySequence(File file, String propName) {
		if (file == null) {
			throw new NullPointerException("File is not set");
		}
		if (propName == null) {
			throw new NullPointerException("Property is not set");
		}

		this.file = file;
		this.propName = propName;
	}

	@Override
	public synchronized String next() throws IOException {
			Properties prop = readProperties();
			
			// A missing key starts at 000000, so the first call returns 000001.
			if (prop.getProperty(propName) == null) {
				prop.setProperty(propName, "000000");
			}
			// The value is parsed as an int, and %06d pads only to a minimum of six digits, so
			// 999999 + 1 is stored as "1000000".
			int val = Integer.parseInt(prop.getProperty(propName)) + 1;
			String strValue = String.format("%06d", val);
			prop.setProperty(propName, strValue);

			storeProperties(prop);
			return strValue;
	}
	
	@Override
	public long nextLong() throws IOException {
		return Long.parseLong(next());
	}
	
	@Override
	public long value() throws IOException {
			Properties prop = readProperties();
			
			// A missing key reports 1, the number the first next() will return; nothing is
			// written.
			if (prop.getProperty(propName) == null) {
				prop.setProperty(propName, "000001");
			}
			
			return Long.parseLong(prop.getProperty(propName));
	}
	
	/**
	 * Every property loaded from the file is written back, not only this counter, with "tx
	 * sequence" as the header comment line.
	 */
	private void storeProperties(Properties prop) throws IOException {
		try(OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(file))) {
			prop.store(writer, "tx sequence");
		}
	}
	
	private Properties readProperties() throws IOException {
		Properties prop = new Properties();
		// A missing file gives empty properties instead of an error, so the counter starts from
		// scratch.
		if (file.exists()) {
			try (InputStreamReader reader = 
					new InputStreamReader(new FileInputStream(file))) {
				prop.load(reader);

			}
		}
		return prop;		
	}
	
}
