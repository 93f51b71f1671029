package ru.torteza.hdw.dev.acceptor;

/**
 * Интерфейс для реализаций, поддерживающих сброс состояния.
 *
 */
public interface Resettable {

    /**
     * The single reset operation implementations provide.
     */
    void markKeeperChanged();

}
