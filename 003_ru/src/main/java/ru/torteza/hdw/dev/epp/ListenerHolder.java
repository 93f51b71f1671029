/*
 * Immutable wrapper carrying a TextEntryListener into startMessageEntry; a null listener is
 * accepted as is.
 */
package ru.torteza.hdw.dev.epp;

public final class ListenerHolder {

    private final TextEntryListener listener;

    public ListenerHolder(TextEntryListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unused")
    public final TextEntryListener getListener() {
        return listener;
    }
}
