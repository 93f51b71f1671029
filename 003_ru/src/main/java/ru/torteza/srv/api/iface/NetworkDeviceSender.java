/*
 * Contract for sending an array of NetworkDevice descriptions; connector problems surface as
 * ConnectorException.
 */
package ru.torteza.srv.api.iface;

import ru.torteza.srv.connector.ConnectorException;

public interface NetworkDeviceSender {

	boolean sendNetworkDevices(NetworkDevice[] ifaces) throws ConnectorException;
	
}
