/*
 * Receives each incoming text message as a plain string; WebSocketServer calls it for every text
 * frame.
 */
package ru.torteza.app.html.connector.websocket;

public interface MessageListener {

	public abstract void onMessage(String message);
}
