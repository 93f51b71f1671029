package ru.torteza.hardware.search;

public interface SearchListener {
	
	void onPortStarted(String port);
	
	void onSearchStarted();
	
	/**
	 * Called when device detected.
	 * Method MUST be thread-safe.
	 * @param port port name
	 * @param device detected device
	 */
	void onDeviceFound(String port, ConnectedDevice device);
	
	void onSearchFinished();
}
