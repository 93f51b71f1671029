/*
 * Entry listener for text input that receives the entered text and a progress count.
 */
package ru.torteza.hdw.dev.epp;

public interface TextEntryListener extends EntryListener {

    public static final int TEXT_TYPE = 1;
    public static final int TEXT_MODE = 2;
    public static final int TEXT_LIMIT = 4;
    public static final int TEXT_DEFAULT = 5;
    public static final int TEXT_MAX = 10;

    public void onText(String data);

    public void onProgress(int count);
}
