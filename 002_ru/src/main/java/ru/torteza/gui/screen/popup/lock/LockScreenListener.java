/*
 * Callback that receives each click on a lock screen area.
 */
package ru.torteza.gui.screen.popup.lock;

public interface LockScreenListener {
	void onAreaClick(LockScreenClick click);
}
