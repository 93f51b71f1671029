/*
 * Forwards every field change to the screen listener's onRequest, and does nothing when no screen
 * listener was given.
 */
package ru.torteza.gui2.screen.textfield;

import ru.torteza.gui2.screen.ScreenListener;

public class RequestFieldListener implements FieldListener {
    private final ScreenListener screenListener;

    public RequestFieldListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
    }

    @Override
    public void onChange(String value) {
        // A null screen listener is accepted at construction and makes every change a no-op.
        if (screenListener != null) {
            screenListener.onRequest(value);
        }
    }
}
