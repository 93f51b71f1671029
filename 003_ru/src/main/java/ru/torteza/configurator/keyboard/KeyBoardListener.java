package ru.torteza.configurator.keyboard;

/**
 * Gets the text confirmed on an on-screen keyboard.
 */
public interface KeyBoardListener {
    void onResult(String data);
}
