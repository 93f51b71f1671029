/*
 * Callback that passes a single on/off state to update.
 */
package ru.torteza.system.util.net;

public interface BooleanListener {
	void update(boolean isOn);
}
