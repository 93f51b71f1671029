/*
 * Callback for entered characters and key codes; the KEY_ constants name codes 0 through 5.
 */
package ru.torteza.hdw.dev.epp;

public interface EntryListener {

    public static final int KEY_NULL = 0;
    public static final int KEY_ONE = 1;
    public static final int KEY_TWO = 2;
    public static final int KEY_THREE = 3;
    public static final int KEY_FOUR = 4;
    public static final int KEY_FIVE = 5;

    public void onChar(char c);

    public void onCode(int code);
}
