/*
 * Converts a string one character at a time through a position table: a character found in
 * lettersFrom becomes the lettersTo character at the same index, so 'a' (index 1) becomes 'Б',
 * while uppercase Latin, ',', ';' and unlisted characters stay as they are; null or empty input is
 * returned unchanged.
 */
package ru.torteza.gui.screen.content.barcode.parser;

class AutoInfoEncoder {
	// Символы из lettersFrom заменяются символами из lettersTo на той же позиции
	private static String lettersFrom = "`abcdefghijklmnopqrstuvwxyz{|}~_ABCDEFGHIJKLMNOPQRSTUVWXYZ,;";
	private static String lettersTo = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ,;";

	public static String process(String source) {
		if (source == null || source.isEmpty()) {
			return source;
		}
		String dest = "";
		for (int i = 0; i < source.length(); i++) {
			int index;
			if ((index = lettersFrom.indexOf(source.charAt(i))) >= 0) {
				dest += lettersTo.charAt(index);
			} else {
				dest += source.charAt(i);
			}
		}
		return dest;
	}

}
