/*
 * Supplies the current TerminalState; ConnectorFactory2 passes it to WSConnector.
 */
package ru.torteza.srv.connector;

import ru.torteza.app.state.TerminalState;

public interface TerminalStateWatcher {

    public TerminalState getTerminalState();
}
