/*
 * Opens an IOSessionHandle, and closing that handle ends the session.
 */
package ru.torteza.hdw.dev.ioc;

public interface IOSession {

	IOSessionHandle open() throws IOControllerException;

}
