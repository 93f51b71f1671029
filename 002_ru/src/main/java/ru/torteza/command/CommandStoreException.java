/*
 * Checked exception for command storage failures; its four constructors pass message and cause
 * straight to Exception.
 */
package ru.torteza.command;

@SuppressWarnings("serial")
public class CommandStoreException extends Exception {

	public CommandStoreException(Throwable cause) {
        super(cause);
    }

    public CommandStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandStoreException(String message) {
        super(message);
    }

    public CommandStoreException() {
    }

}
