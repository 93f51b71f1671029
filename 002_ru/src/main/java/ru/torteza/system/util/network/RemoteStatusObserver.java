/*
 * Callback that receives an integer status value through update.
 */
package ru.torteza.system.util.network;

public interface RemoteStatusObserver {
	public void update(int status);
}
