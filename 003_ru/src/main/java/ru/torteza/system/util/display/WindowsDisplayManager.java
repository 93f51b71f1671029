/*
 * Turns the display off and on under Windows through two static native methods from the
 * displaymanager library, which is loaded on the first call and converted into DisplayManager
 * status codes.
 */
package ru.torteza.system.util.display;

/**
 * Управление дисплеем в Windows через нативную библиотеку displaymanager.
 */
public class WindowsDisplayManager implements DisplayManager {

	/**
	 * Признак загруженной нативной библиотеки
	 */
	private boolean loaded;


	private static native void nativeDisplayOff();

	private static native void nativeDisplayOn();

	@Override
	public final int turnOff() {
		try {
			// A failed load leaves loaded false, so the next call tries to load the library again.
			if (!loaded) {
				loadNativeLibrary();
			}
			nativeDisplayOff();
		} catch (Throwable e) {
			// Throwable also covers UnsatisfiedLinkError from a missing library or native method,
			// so these come back as ERROR_FAILED rather than propagating.
			return ERROR_FAILED;
		}
		return SUCCESS;
	}

	@Override
	public final int turnOn() {
		try {
			if (!loaded) {
				loadNativeLibrary();
			}
			nativeDisplayOn();
		} catch (Throwable e) {
			return ERROR_FAILED;
		}
		return SUCCESS;
	}

	private void loadNativeLibrary() {
		System.loadLibrary("displaymanager");
		loaded = true;
	}
}
