/*
 * Lists the connector kinds that a ConnectorConfiguration can carry.
 */
package ru.torteza.srv.connector;

public enum ConnectorType {
    WS,
	WS_Pavlovsk,
    Test
}
