/*
 * Holds one locally shown step of a server screen: its screen description and an optional message.
 * SessionModule keeps an ordered list of these and moves through it. When a step with a non-blank
 * message is displayed, the message appears as an error dialog.
 */
package ru.torteza.module.input.convert;

import ru.torteza.input.model.screen.description.ScreenDescription;

public final class ScreenStatus {

    private ScreenDescription description;
    private String message;

    public ScreenStatus() {
    }

    public ScreenStatus(ScreenDescription sd, String message) {
        this.description = sd;
        this.message = message;
    }

    public final ScreenDescription getDescription() {
        return description;
    }

    private void setDescription(ScreenDescription sd) {
        this.description = sd;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    @Override
    public final String toString() {
        return "ScreenStatus{" + "sd=" + description + ", message=" + message + '}';
    }
}
