package ru.torteza.app.state;

/**
 * Интерфейс для получения состояния терминала
 */
public interface TerminalStateEngine {
    /**
     * Computes a fresh state on every call. StateEngine also clears expired fraud locks here.
     */
    TerminalState getState();
}
