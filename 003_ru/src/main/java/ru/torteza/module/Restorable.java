/*
 * Declares a single restore operation that takes no arguments and returns nothing.
 */
package ru.torteza.module;

public interface Restorable {

	void restore();

}
