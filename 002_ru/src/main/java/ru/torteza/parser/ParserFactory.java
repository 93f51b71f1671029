/*
 * Returns a new StdPreloader as the XMLPreloader on each call.
 */
package ru.torteza.parser;

public class ParserFactory {
	
	public static XMLPreloader createPreloader(){
		return new StdPreloader();
	}
	
}
