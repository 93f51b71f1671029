/*
 * Wraps one JFlashPlayer that is created once and then shown or hidden by adding it to, or
 * removing it from, the centre of a BorderLayout.
 */
package ru.torteza.gui.component;

import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.components.JFlashPlayer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class FlashPanel extends JPanel {
    private JFlashPlayer flashPlayer;

    public FlashPanel() {
        this.setLayout(new BorderLayout());
        flashPlayer = new JFlashPlayer(new NSOption[]{JFlashPlayer.destroyOnFinalization()});
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Releases the player's native peer as soon as the panel leaves a displayable hierarchy.
        flashPlayer.disposeNativePeer();
    }

    public void setFlashVisible(boolean visible) {
        if (visible) {
            this.add(flashPlayer, BorderLayout.CENTER);
        } else {
            this.remove(flashPlayer);
        }
        // Layout and painting must be redone after the child is added or removed, or the change
        // stays invisible.
        this.revalidate();
        this.repaint();
    }

    public JFlashPlayer getFlashPlayer() {
        return flashPlayer;
    }
}
