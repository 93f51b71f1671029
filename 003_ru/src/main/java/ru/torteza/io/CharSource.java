package ru.torteza.io;

/**
 * Источник символов
 */
public interface CharSource {
    /**
     * Returns the next character; this interface defines no end-of-input signal.
     */
    char next();
}
