/*
 * Callback that receives a new reference version number as a long.
 */
package ru.torteza.system.util.network;

public interface RefVersionObserver {
	void update(long version);
}
