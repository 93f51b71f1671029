/*
 * Callback that passes a single long value to accept.
 */
package ru.torteza.system.util.net;

public interface LongListener {
	void accept(long data);
}
