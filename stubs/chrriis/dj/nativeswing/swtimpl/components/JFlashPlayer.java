package chrriis.dj.nativeswing.swtimpl.components;

import javax.swing.JPanel;

import chrriis.dj.nativeswing.NSOption;

/**
 * Stand-in for DJ Native Swing's Flash player component (the embedded native browser/Flash
 * library, not served here). No native peer exists: the player is a plain, empty panel, and
 * disposing the peer has nothing to free.
 */
public class JFlashPlayer extends JPanel {
    private static final long serialVersionUID = 1L;

    public JFlashPlayer(NSOption... options) {
    }

    public static NSOption destroyOnFinalization() {
        return new NSOption("destroyOnFinalization");
    }

    public void disposeNativePeer() {
    }
}
