/*
 * Declares an empty interface with no methods, usable only as a type.
 */
package ru.torteza.common;

public interface EMVDataProvider {
}
