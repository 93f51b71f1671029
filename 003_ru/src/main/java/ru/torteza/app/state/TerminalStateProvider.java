/*
 * Answers the connector's state requests through the registry, which needs its engine set first.
 */
package ru.torteza.app.state;

import ru.torteza.srv.connector.TerminalStateWatcher;

/**
 * Класс для получения текущего состояния терминала
 */
public final class TerminalStateProvider implements TerminalStateWatcher {

    @Override
    public final TerminalState getTerminalState() {
        return TerminalStateRegistry.getState();
    }

}
