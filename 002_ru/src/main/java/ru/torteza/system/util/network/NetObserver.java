/*
 * Callback that receives the current network state, true when the network is up.
 */
package ru.torteza.system.util.network;

public interface NetObserver {
	void update(boolean networkOn);
}
