/*
 * Handle returned by IOSession.open; close ends that session.
 */
package ru.torteza.hdw.dev.ioc;

public interface IOSessionHandle {

	void close() throws IOControllerException;

}
