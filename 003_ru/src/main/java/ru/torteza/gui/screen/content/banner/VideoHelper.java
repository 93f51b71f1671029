/*
 * Plays a local video file in a panel through vlcj. It loads the native libvlc library once and
 * embeds a media player that fills the panel. Looped playback starts only when the panel joins a
 * component hierarchy. A stop action registered with BannerManager lets reset stop and release the
 * player. Errors are printed, not thrown.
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

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.system.util.OsType;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

public class VideoHelper implements Serializable {
    /**
     * Set after the first load attempt, whether it succeeded or not, so the library search runs at
     * most once per process.
     */
    private static boolean vlcLoaded;

    public static synchronized void play(final JPanel panel, final String path) {
        try {
            if (!vlcLoaded) {
                String vlcLibPath;
                if (SystemProperties.getVlcLibPath() != null) {
                    vlcLibPath = SystemProperties.getVlcLibPath();
                } else {
                    // A configured path takes precedence. Otherwise a fixed default directory is
                    // chosen by whether OsType.detectOs returns 2.
                    if (OsType.detectOs() == 2) {
                        vlcLibPath = "C:\\Program Files\\VideoLAN\\VLC";
                    } else {
                        vlcLibPath = "/usr/lib";
                    }
                }

                NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcLibPath);
                Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(), LibVlc.class);

                vlcLoaded = true;
            }
        } catch (Throwable e) {
            // Marked as loaded even on failure, so later calls skip the load attempt; they still
            // try to create the player below.
            vlcLoaded = true;

            e.printStackTrace();
        }

        try {
            File file;
            // A missing file leaves the panel empty, with no player and no stop action registered.
            if ((file = new File(path)).exists()) {
                final EmbeddedMediaPlayerComponent player = new EmbeddedMediaPlayerComponent();

                //встраиваем в панель
                panel.setLayout(new TableLayout(new double[] {TableLayout.FILL},
                        new double[] {TableLayout.FILL}));
                // A single FILL row and column with "f,f" alignment stretch the player over the
                // whole panel.
                panel.add(player, "0,0,f,f");

                //ждем появления панели, что бы добавить в панель видео
                panel.addAncestorListener(new AncestorListener() {
                    @Override
                    public void ancestorAdded(AncestorEvent event) {
                        player.getMediaPlayer().prepareMedia(path);
                        player.getMediaPlayer().setRepeat(true);
                        player.getMediaPlayer().play();

                        // Removing the listener means playback starts only once, even if the panel
                        // is added again later.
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
                        try {
                            player.getMediaPlayer().stop();
                            // Failures while stopping are swallowed so that one broken player does
                            // not abort reset before it runs the remaining callbacks.
                            player.release(true);
                        } catch (Throwable e) {

                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
