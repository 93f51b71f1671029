/*
 * Declares a single no-argument test, isMet, that reports whether a condition currently holds.
 */
package ru.torteza.hdw.dev;

public interface Condition<T> {

    boolean isMet();

}
