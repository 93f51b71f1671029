/*
 * Switches the display through native methods from the "displaymanager" library, which is loaded
 * lazily on the first call.
 */
package ru.torteza.system.util.display;

public class WindowsDisplayManager implements DisplayManager {
	private boolean libLoaded;
	
	@Override
	public int displayOff() {
		try {
			if (!libLoaded)
				init();
			nativeDisplayOff();
		} catch (Throwable e) {
			return LIBRARY_LINK_ERROR;
		}
		return SUCCESS;
	}

	@Override
	public int displayOn() {
		try {
			if (!libLoaded)
				init();
			nativeDisplayOn();
		} catch (Throwable e) {
			return LIBRARY_LINK_ERROR;
		}
		return SUCCESS;
	}
	
	private static native void nativeDisplayOff();
	
	private static native void nativeDisplayOn();

	private void init() {
		System.loadLibrary("displaymanager");
		libLoaded = true;
	}
}
