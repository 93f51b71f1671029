/*
 * Lets a keyboard stand in for a cash device by turning key presses into calls on the supplied
 * CashDeviceListener. F1 to F4 report notes 1 to 4, and F9, F10 and F12 call onStart, onStop and
 * onError. Every press is logged by key name, and other keys go no further.
 */
package ru.torteza.app.tools;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.apache.log4j.Logger;

import ru.torteza.cash.device.CashDeviceListener;

public final class CashInKeyListener implements KeyListener {

    /**
     * Target of every simulated event, fixed at construction.
     */
    private final CashDeviceListener control;
    private final Logger logger = Logger.getLogger("cashin");

    public CashInKeyListener(CashDeviceListener control) {
        this.control = control;
    }

    /*(non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */

    @Override
    public final void keyPressed(KeyEvent e) {
        logger.info("Press: " + KeyEvent.getKeyText(e.getKeyCode()));

        switch (e.getKeyCode()) {
            case KeyEvent.VK_F1:
                notifyNote(e, 1);
                break;
            case KeyEvent.VK_F2:
                notifyNote(e, 2);
                break;
            case KeyEvent.VK_F3:
                notifyNote(e, 3);
                break;
            case KeyEvent.VK_F4:
                notifyNote(e, 4);
                break;
            case KeyEvent.VK_F9:
                logger.info("Notify stack out");
                control.onStart();
                break;
            case KeyEvent.VK_F10:
                logger.info("Notify jamm");
                control.onStop();
                break;
            case KeyEvent.VK_F12:
                logger.info("Notify recover");
                control.onError();
                break;
            default:
        }
    }

    /**
     * Modifiers are checked in the order Alt, Ctrl, Shift: Alt drops the note, Ctrl reports it as
     * escrowed, Shift as accepted, and no modifier as rejected. For example, Ctrl+Shift+F2 gives
     * onUnitEscrow(2), because Ctrl is checked first.
     */
    private void notifyNote(KeyEvent t, int noteId) {
        logger.info("Notify note " + noteId);
        if (t.isAltDown()) {
            logger.info("Alt is pressed, skip");
            return;
        } else if (t.isControlDown()) {
            control.onUnitEscrow(noteId);
            return;
        } else if (t.isShiftDown()) {
            control.onUnitAccepted(noteId);
            return;
        }
        control.onUnitRejected(noteId);

    }

    /*(non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    @Override
    public final void keyReleased(KeyEvent e) {
    }

    /*(non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    @Override
    public final void keyTyped(KeyEvent e) {
    }

}
