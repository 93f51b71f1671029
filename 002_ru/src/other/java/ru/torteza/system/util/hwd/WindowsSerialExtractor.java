/*
 * Reads the disk serial and processor name through native methods of the "hwdlogic" library, which
 * is loaded at class initialization.
 */
package ru.torteza.system.util.hwd;

import ru.torteza.system.util.PathUtils;

public class WindowsSerialExtractor implements SerialExtractor {
	static {
		System.loadLibrary("hwdlogic");
	}

	@Override
	public String getHddSerial() {
		String appHome = PathUtils.getAppHome();

		// Passes the text before the first colon of the application home, e.g. "C" for "C:\app". A
		// path without a colon throws StringIndexOutOfBoundsException.
		return getHddSerialNative(appHome.substring(0, appHome.indexOf(":")));
	}

	@Override
	public String getProcessorName() {
		return getProcessorNameNative();
	}

	private native String getProcessorNameNative();

	private native String getHddSerialNative(String drive);

}
