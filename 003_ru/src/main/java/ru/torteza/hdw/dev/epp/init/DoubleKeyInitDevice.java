package ru.torteza.hdw.dev.epp.init;

import java.io.IOException;

import ru.torteza.hdw.InitException;

/**
 * Представляет, собой устройство, требующее двух ключей при инициализации.
 */
public abstract class DoubleKeyInitDevice extends InitDeviceBase {

	/**
	 * The two keys are read through separate calls. Either call may fail with IOException or
	 * InitException.
	 */
	protected abstract byte[] readKeyOne() throws IOException, InitException;

	protected abstract byte[] readKeyTwo() throws IOException, InitException;

}
