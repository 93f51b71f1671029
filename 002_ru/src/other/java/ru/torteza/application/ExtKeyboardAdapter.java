/*
 * Adapts an external keypad's key events to a KeyboardListener: it records user activity on the
 * calling thread and then delivers each key to the listener on the AWT event thread.
 */
package ru.torteza.application;

import java.awt.EventQueue;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.ExtKeyboardKeyListener;

/**
 * Адаптер листенеров, с захватом дествия пользователя.
 * 
 *
 */
public class ExtKeyboardAdapter implements ExtKeyboardKeyListener {

    private KeyboardListener listener;

    /**
     * A null listener is accepted; key presses then only update the user activity time.
     */
    public ExtKeyboardAdapter(KeyboardListener listener) {
        this.listener = listener;
    }

    public void pressKey(final char key) {
        UserAction.getInstance().update();

        if (listener != null) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    listener.onKeyPress(key);
                }
            });
        }
    }

    public void pressKey(final ControlKey controlKey) {
        UserAction.getInstance().update();

        if (listener != null) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    // Dot becomes a '.' press and Key00 becomes two '0' presses in order, while
                    // Enter, Cancel and Correction call onEnter, onCancel and onClearLast; any
                    // other control key is dropped.
                    if (ControlKey.Dot.equals(controlKey)) {
                        listener.onKeyPress('.');
                    } else if (ControlKey.Key00.equals(controlKey)) {
                        listener.onKeyPress('0');
                        listener.onKeyPress('0');
                    } else if (ControlKey.Enter.equals(controlKey)) {
                        listener.onEnter();
                    } else if (ControlKey.Cancel.equals(controlKey)) {
                        listener.onCancel();
                    } else if (ControlKey.Correction.equals(controlKey)) {
                        listener.onClearLast();
                    }
                }
            });
        }
    }
}
