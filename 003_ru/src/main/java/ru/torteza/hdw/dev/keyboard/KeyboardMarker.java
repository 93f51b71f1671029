/*
 * Empty final class with no members or behaviour of its own.
 */
package ru.torteza.hdw.dev.keyboard;

public final class KeyboardMarker {
}
