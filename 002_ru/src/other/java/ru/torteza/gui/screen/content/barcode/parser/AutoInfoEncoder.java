/*
 * Maps a string through two parallel tables: a character found in lettersFrom is replaced by the
 * one at the same index in lettersTo, and any other character is copied unchanged.
 */
package ru.torteza.gui.screen.content.barcode.parser;

class AutoInfoEncoder{
  private static String lettersFrom = 
		  "`abcdefghijklmnopqrstuvwxyz{|}~_ABCDEFGHIJKLMNOPQRSTUVWXYZ,;";
  private static String lettersTo = 
		  "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ,;";
  public static String process(String source) {
	  // Null or empty input is returned as is.
	  if (source == null || source.isEmpty()) {
		  return source;
	  }
	  String dest = "";
	  int index = 0;
	  for (int i = 0; i < source.length(); i++) {
		  
		  if ((index = lettersFrom.indexOf(source.charAt(i))) > -1) {
				dest += lettersTo.charAt(index);
		  }
		  else {
			dest += source.charAt(i);
		  }
	  }
	  return dest;
  }
}
