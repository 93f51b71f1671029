/*
 * Notifies a listener when a connection opens or closes, with no arguments.
 */
package ru.torteza.app.html.connector.websocket;

public interface ConnectionListener {

	public abstract void onOpen();
	public abstract void onClose();
}
