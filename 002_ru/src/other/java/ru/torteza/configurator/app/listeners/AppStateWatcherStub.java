/*
 * Implements AppStateWatcher by returning a new TerminalState(0, 0) on every call.
 */
package ru.torteza.configurator.app.listeners;

import ru.torteza.app.state.TerminalState;
import ru.torteza.srv.connector.AppStateWatcher;

public class AppStateWatcherStub implements AppStateWatcher {

    public TerminalState getTerminalState() {
        return new TerminalState(0, 0);
    }


}
