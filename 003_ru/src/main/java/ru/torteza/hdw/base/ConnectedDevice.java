/*
 * Implements the Connection operations by forwarding open, isOpen, initialize and close to a
 * wrapped SerialConnection. Subclasses reach the connection and logger through protected fields.
 */
package ru.torteza.hdw.base;

import org.slf4j.Logger;

public abstract class ConnectedDevice<T extends SerialConnection> implements Connection {
    protected final T connection;
    protected final Logger logger;

    public ConnectedDevice(T connection, Logger logger) {
        // Only the logger is checked; a null logger fails with IllegalArgumentException.
        if (logger == null) {
            throw new IllegalArgumentException("Logger is null");
        }

        this.connection = connection;
        this.logger = logger;
    }

	/******************************************************************************************************************
     * 	Cерийный интерфейс
     *****************************************************************************************************************/
    @Override
    public final void open() throws DeviceNotOpenException {
        // Errors from the port surface as DeviceNotOpenException, already mapped by
        // SerialConnection.open.
        connection.open();
    }

    @Override
    public final boolean isOpen() {
        return connection.isOpen();
    }

    @Override
    public final void initialize() {
        connection.initialize();
    }

    @Override
    public final void close() {
        connection.close();
    }
}
