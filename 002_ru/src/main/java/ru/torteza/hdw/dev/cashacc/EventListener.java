package ru.torteza.hdw.dev.cashacc;

/**
 * Listener of the events a cash acceptor driver reports (a note inserted, stacked, returned and so
 * on), each given by its event id.
 */
public interface EventListener {

    void onEvent(int eventId);
}
