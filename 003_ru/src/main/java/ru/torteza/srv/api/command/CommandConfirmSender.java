/*
 * Single-method contract taking command results, returning a boolean and throwing
 * ConnectorException.
 */
package ru.torteza.srv.api.command;

import ru.torteza.srv.connector.ConnectorException;

public interface CommandConfirmSender {
    boolean commandConfirm(CommandResult[] commandResults) throws ConnectorException;
}
