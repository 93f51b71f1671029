/*
 * Listener for PIN entry that also receives the finished pin block and a progress count; the KEY_
 * constants name key kinds.
 */
package ru.torteza.hdw.dev.epp;

public interface PinEntryListener extends EntryListener {

    public static final int KEY_DIGIT = 1;
    public static final int KEY_CLEAR = 2;
    public static final int KEY_ENTER = 3;
    public static final int KEY_CANCEL = 4;
    public static final int KEY_BACKSPACE = 5;
    public static final int KEY_PAD = 6;
    public static final int KEY_SECRET = 7;
    public static final int KEY_MAX = 10;
    
    public void onPinBlock(byte[] pinBlock);

    public void onProgress(int count);

}
