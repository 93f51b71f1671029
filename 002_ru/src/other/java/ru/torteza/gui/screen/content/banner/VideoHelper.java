/*
 * Plays a local video file on a loop inside a panel using vlcj. The native libvlc library is
 * loaded at most once per process, from a configured path or a per-OS default. Playback waits
 * until the panel is added to a component hierarchy. Each player is registered with BannerManager,
 * so a reset stops and releases it.
 */
package ru.torteza.gui.screen.content.banner;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import info.clearthought.layout.TableLayout;

import java.io.File;
import java.io.Serializable;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.system.util.OsDetector;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

public class VideoHelper implements Serializable {

    /**
     * Set after the first load attempt, whether it succeeded or not.
     */
    private static boolean vlcLoaded;

    /**
     * Synchronized so concurrent callers cannot both attempt the library load.
     */
    public static synchronized void play(JPanel panel, String path) {
        try {
            if (!vlcLoaded) {

                String vlcLibPath = null;
                // A configured library path takes precedence over the built-in defaults.
                if (SystemProp.getVlcLibPath() != null) {
                    vlcLibPath = SystemProp.getVlcLibPath();
                } else {
                    // 2 is the Windows OS code
                    if (OsDetector.current() == 2) {
                        vlcLibPath = "C:\\Program Files\\VideoLAN\\VLC";
                    } else {
                        vlcLibPath = "/usr/lib";
                    }
                }

                // The search path is added before loading so that JNA looks for libvlc in that
                // directory.
                NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcLibPath);
                Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);

                vlcLoaded = true;
            }
        } catch (Throwable e) {
            // Marking it loaded even after a failure means later calls do not retry the load.
            vlcLoaded = true;

            e.printStackTrace();
        }

        try {
            final File f = new File(path);
            // A missing file leaves the panel empty, with no player and no stop callback.
            if (f.exists()) {

                final EmbeddedMediaPlayerComponent player = new EmbeddedMediaPlayerComponent();
                // A one-cell TableLayout with fill constraints makes the player cover the whole
                // panel.
                panel.setLayout(new TableLayout(new double[]{TableLayout.FILL}, new double[]{TableLayout.FILL}));
                panel.add(player, "0,0,f,f");

                panel.addAncestorListener(new AncestorListener() {
                    @Override
                    public void ancestorAdded(AncestorEvent event) {
                        // Playback starts when the panel gets an ancestor, and the listener then
                        // removes itself, so later re-parenting does not restart it.
                        player.getMediaPlayer().prepareMedia(path);
                        player.getMediaPlayer().setRepeat(true);
                        player.getMediaPlayer().play();

                        panel.removeAncestorListener(this);
                    }

                    @Override
                    public void ancestorRemoved(AncestorEvent event) {
                    }

                    @Override
                    public void ancestorMoved(AncestorEvent event) {
                    }
                });

                BannerManager.getInstance().addStopMediaPlayerCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Errors while stopping are swallowed, so one failing player does not keep
                        // reset from running the remaining callbacks.
                        try {
                            player.getMediaPlayer().stop();
                            player.release(true);
                        } catch (Throwable e1) {
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
