/*
 * Holds one keyboard layout as rows of text. Each character in a row is a key, and a space marks
 * an empty cell.
 */
package ru.torteza.gui2.keyboard;

import java.util.List;

public class SetConfiguration {
    public static final String SPACE = "space";
    public static final String CAPS = "caps";
    public static final String SET1 = "set1";
    public static final String SET2 = "set2";
    public static final String SET3 = "set3";
    public static final String ENTER = "enter";
    public static final String BACKSPACE = "backspace";
    public static final String CLEAR_ALL = "clear-all";
    public static final String SHIFT = "shift";

    private List<String> set;

    public SetConfiguration(List<String> set) {
        if(set == null) {
            throw new NullPointerException("Set");
        }
        // The list is kept by reference, not copied, so later changes to it show up in get.
        this.set = set;
    }

    /**
     * Returns the character at the given row and column, or null when either index is out of range
     * or the cell is a space. For example, with rows ["ab c"], (0,0) gives 'a', while (0,2) and
     * (0,9) give null.
     */
    public Character get(int row, int col) {
        if(row < 0 || row >= set.size()) {
            return null;
        }
        String text = set.get(row);
        if(col < 0 || col >= text.length()) {
            return null;
        }
        char ch = text.charAt(col);
        if(ch == ' ') {
            return null;
        }
        return Character.valueOf(ch);
    }

    @Override
    public String toString() {
        return "SetConfiguration{" +
                "set=" + set +
                '}';
    }
}
