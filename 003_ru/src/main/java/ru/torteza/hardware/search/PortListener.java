package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;

/**
 * Receives a detection from a searcher before it is turned into a result.
 */
interface PortListener {
	/**
	 * Called when device detected.
	 * @param result searcher's result
	 */
	void onDevice(DeviceDescription result, String identity);
}
