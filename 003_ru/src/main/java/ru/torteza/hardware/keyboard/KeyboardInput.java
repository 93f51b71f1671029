/*
 * Routes AWT key releases from the whole application to a single key listener. Enter and Backspace
 * become control keys, and other non-modifier keys become characters. The dispatcher is installed
 * at construction but stays inert until addListener sets a listener and enables it;
 * getKeyboardState switches it off again.
 */
package ru.torteza.hardware.keyboard;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.KeyListener2;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;

public final class KeyboardInput extends KeyboardDevice {

    /**
     * Volatile because the dispatcher reads these on the AWT event thread while other threads may
     * set them.
     */
    private volatile KeyListener2 keyListener;
    private volatile boolean enabled;

    public KeyboardInput() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override
            public final boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getID() != KeyEvent.KEY_RELEASED) {
                    return false;
                }

                if (enabled) {
                    KeyListener2 listener;
                    // The listener is read once into a local, so a concurrent replacement cannot
                    // swap it between the null check and the calls.
                    if ((listener = keyListener) != null) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            listener.onControlKey(ControlKey.Enter);
                        } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                            listener.onControlKey(ControlKey.Correction);
                        } else if (!(e.isActionKey()
                                || (e.getKeyCode() == KeyEvent.VK_SHIFT)
                                || (e.getKeyCode() == KeyEvent.VK_CONTROL)
                                || (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                                || e.getKeyCode() == KeyEvent.VK_DELETE
                                || e.getKeyCode() == KeyEvent.VK_ALT
                                || e.getKeyCode() == KeyEvent.VK_ALT_GRAPH)) {
                            listener.onKeyChar(e.getKeyChar());
                        }
                        // While active, every release is consumed, including ignored keys such as
                        // Shift or Escape, so no further dispatch of that event takes place.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public final int addListener(KeyListener2 listener) {
        // Only one listener is held; a new call replaces the previous one and re-enables dispatch.
        keyListener = listener;
        enabled = true;
        return 0;
    }

    @Override
    public final int getKeyboardState() {
        enabled = false;
        return 0;
    }
}
