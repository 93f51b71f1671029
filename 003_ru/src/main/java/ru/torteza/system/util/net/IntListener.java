/*
 * Callback that passes a single int value to update.
 */
package ru.torteza.system.util.net;

public interface IntListener {
	void update(int value);
}
