/*
 * Holds a single state engine for the whole process. It can be set only once, and asking for the
 * state before it is set throws IllegalStateException.
 */
package ru.torteza.app.state;

/**
 * Класс для хранения ссылки локальный движок состояния терминала
 */
public abstract class TerminalStateRegistry {
    private static TerminalStateEngine engine;

    public static void setEngine(TerminalStateEngine engine) {
        if (TerminalStateRegistry.engine != null) {
            throw new IllegalStateException("Engine already set");
        }
        // Passing null leaves the slot empty, so a later call can still set an engine.
        TerminalStateRegistry.engine = engine;
    }

    public static TerminalState getState() {
        if (engine == null) {
            throw new IllegalStateException("Engine is not set");
        }
        return engine.getState();
    }
}
