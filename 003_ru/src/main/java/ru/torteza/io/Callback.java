/*
 * Declares one no-argument, no-result method, usable as a plain action.
 */
package ru.torteza.io;

public interface Callback {
    void call();
}
