/*
 * Contract for switching a display off and on; each call returns SUCCESS (0) or one of the
 * negative error codes defined here.
 */
package ru.torteza.system.util.display;

public interface DisplayManager {
	static final int SUCCESS = 0;
	static final int IO_EXCEPTION = -1;
	static final int INTERRUPTED_EXCEPTION = -2;
	static final int INVALID_COMMAND = -3;
	static final int LIBRARY_LINK_ERROR = -4;
	static final int OTHER_OS = -5;
	
	public int displayOff();
	public int displayOn();
}
