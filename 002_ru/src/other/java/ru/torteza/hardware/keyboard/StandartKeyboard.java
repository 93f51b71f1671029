/*
 * StandartKeyboard turns ordinary AWT key releases into ExtKeyboard events by adding a dispatcher
 * to the current KeyboardFocusManager when it is built. getFocus sets the listener and turns
 * forwarding on, and disable turns it off again. Both fields are volatile, because the AWT event
 * thread reads them while other threads write them.
 */
package ru.torteza.hardware.keyboard;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.hdw.dev.keyboard.ExtKeyboardKeyListener;

public class StandartKeyboard extends ExtKeyboard {

    private volatile ExtKeyboardKeyListener ekkl;
    private volatile boolean enable;

    public StandartKeyboard() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().
                addKeyEventDispatcher(new KeyEventDispatcher() {

                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e) {
                        // Only key releases are handled. When forwarding is off, the dispatcher
                        // returns false so that normal AWT dispatch goes on.
                        if (e.getID() == KeyEvent.KEY_RELEASED && enable) {
                            // The volatile field is copied to a local first, so a change from
                            // another thread cannot take effect between the null check and the
                            // call.
                            ExtKeyboardKeyListener kl = ekkl;
                            if (kl != null) {
                                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                                    kl.pressKey(ControlKey.Enter);
                                else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
                                    kl.pressKey(ControlKey.Correction);
                                else if (!(e.isActionKey() || e.getKeyCode() == KeyEvent.VK_SHIFT ||
                                        e.getKeyCode() == KeyEvent.VK_CONTROL || e.getKeyCode() == KeyEvent.VK_ESCAPE ||
                                        e.getKeyCode() == KeyEvent.VK_DELETE ||
                                        e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_ALT_GRAPH))
                                    kl.pressKey(e.getKeyChar());
                            } else
                                return false;
                            // Returning true consumes the event, including skipped keys such as
                            // Shift or Escape. They are dropped rather than passed on to focused
                            // components.
                            return true;
                        }
                        return false;
                    }
                });
    }

    @Override
    public int getFocus(ExtKeyboardKeyListener el) {
        // The listener is set before enable, so once forwarding turns on, the dispatcher already
        // sees the new listener. disable leaves the listener in place.
        ekkl = el;
        enable = true;
        return 0;
    }

    @Override
    public int disable() {
        enable = false;
        return 0;
    }
}
