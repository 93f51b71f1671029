/*
 * Serves as a TerminalStateWatcher whose every call returns a new TerminalState built from (0, 0).
 */
package ru.torteza.configurator.app.listeners;

import ru.torteza.app.state.TerminalState;
import ru.torteza.srv.connector.TerminalStateWatcher;

public class AppStateWatcherStub implements TerminalStateWatcher {

	@Override
	public TerminalState getTerminalState() {
		return new TerminalState(0,0);
	}
}
