/*
 * Entry listener that is also told when entry starts, stops or fails, and names two keyboard
 * layouts.
 */
package ru.torteza.hdw.dev.epp;

public interface ComponentEntryListener extends EntryListener {

    public void onStart();

    public void onStop();

    public void onError();

    public enum KeyboardLayout {
        digit,
        alphabetic
    }
}
