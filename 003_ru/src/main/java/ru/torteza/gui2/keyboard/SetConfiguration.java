/*
 * Holds a keyboard layout as row strings and looks up the character at a given row and column.
 */
package ru.torteza.gui2.keyboard;

import java.util.List;

public class SetConfiguration {
	public static final String SPACE = "space", CAPS = "caps", SET1 = "set1", SET2 = "set2",
			SET3 = "set3", ENTER = "enter", BACKSPACE = "backspace", CLEAR_ALL = "clear-all",
			SHIFT = "shift";
	
	private List<String> set;
	
	public SetConfiguration(List<String> set) {
		if(set == null) {
			throw new NullPointerException("Set");
		}
		
		this.set = set;
	}
	
	public Character get(int row, int col) {
		if(row < 0 || row >= set.size()) return null;
		String s = set.get(row);
		
		if(col < 0 || col >= s.length()) return null;
		char c;
		
		// A space yields null, just as an out-of-range row or column does, so spaces mark empty
		// cells in a row string.
		if((c = s.charAt(col)) == ' ')
			return null;
		else return c;
	}
	
	@Override
	public String toString() {
		return "SetConfiguration{" + "set=" + set + '}';
	}

}
