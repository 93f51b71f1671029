/*
 * Holds the key action codes: 0 for release and 1 for press.
 */
package ru.torteza.hdw.dev.keyboard;

public final class KeyAction {
    private static int ACTION_RELEASE = 0;

    private static int ACTION_PRESS = 1;
}
