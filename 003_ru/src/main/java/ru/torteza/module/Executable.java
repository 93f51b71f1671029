/*
 * Declares a single execute operation that takes no arguments and returns nothing.
 */
package ru.torteza.module;

public interface Executable {

	void execute();
	
}
