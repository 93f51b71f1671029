/*
 * Sends a named function with its parameter map to a smart card device, returning a Response or
 * throwing HardwareException.
 */
package ru.torteza.input.model.advanced.actions.hdw;

import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.request.Response;

/**
 * handler for smartcard device
 */
public interface SmartCardHandler
{
	Response<Data> sendCommand(String function, Map<String, String> params)
			throws HardwareException;
}
