/*
 * Mirrors log lines into a Swing text area while it is switched on. onLine queues each line for
 * appending on the event thread only if active is set at the time of the call. setActive changes
 * that flag and queues a clearing of the area. Both methods hold the instance monitor, so each
 * line is judged either wholly before or wholly after a switch.
 */
package ru.torteza.module.input.admin;

import java.awt.EventQueue;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ru.torteza.module.input.admin.log.LogListener;

public final class TextAreaLog implements LogListener {

    private JTextArea textArea;
    private boolean active;

    public TextAreaLog(JTextArea textArea) {
        // A null area is rejected at construction, so the queued event-thread tasks can use it
        // without checks.
        if (textArea == null) {
            throw new IllegalArgumentException("Нуждаюсь в JTextArea");
        }
        this.textArea = textArea;
        this.active = false;
    }

    @Override
    public final synchronized void onLine(final String string) {
        if (active) {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        @Override
                        public final void run() {
                            textArea.setCaretPosition(0);
                            textArea.append(string);
                            // Moving the caret to the end after appending scrolls the view to the
                            // newest text.
                            textArea.setCaretPosition(textArea.getText().length());
                        }
                    });
        }
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Every call empties the area, even one that sets the same value. Because the clear is queued,
     * appends queued earlier run before it and are wiped.
     */
    public final synchronized void setActive(boolean active) {
        this.active = active;
        EventQueue.invokeLater(
                new Runnable() {
                    @Override
                    public final void run() {
                        textArea.setText("");
                    }
                });
    }
}
