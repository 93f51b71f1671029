/*
 * Generic single-method test over a value, returning true or false.
 */
package ru.torteza.hdw.dev;

public interface Predicate<T> {
    public boolean test(T t);
}
