package ru.torteza.srv.api.modem;

import ru.torteza.srv.connector.ConnectorException;

public interface ModemStateSender {

	/**
	 * Sends one modem snapshot per call; implementations decide what the result means.
	 */
	boolean sendModemState(ModemState modem) throws ConnectorException;
	
}
