package ru.torteza.srv.api.references;

import ru.torteza.srv.connector.ConnectorException;

/**
 * References provider.
 */
public interface ReferencesProvider {

	/**
	 * Obtains references data.
	 * 
	 * @return references needed by application
	 * @throws ConnectorException
	 *           if there are problems with communication
	 */
	References getReferences() throws ConnectorException;
}
