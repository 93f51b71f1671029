package ru.torteza.srv.api.iface;

import ru.torteza.srv.connector.ConnectorException;

public interface NetworkDeviceInterface
{	
    boolean sendNetworkDevices(NetworkDevice[] data) throws ConnectorException;
}
