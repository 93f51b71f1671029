/*
 * Device interface for reading input and output line states, resetting, and opening sessions;
 * UNDEFINED_LINE is -1.
 */
package ru.torteza.hdw.dev.ioc;

import ru.torteza.hdw.base.Device;

public interface IOController extends Device {

	int UNDEFINED_LINE = -1;

	LineStatusList readStatus() throws IOControllerException;

	LineStatusList readOutputs() throws IOControllerException;

	void reset() throws IOControllerException;

	IOSession openSession();

}
