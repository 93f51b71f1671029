/*
 * Two-method logging interface that takes any object for info and error messages.
 */
package ru.torteza.hdwbridge;

public interface Logger {
    void info(Object message);
    void error(Object message);
}
