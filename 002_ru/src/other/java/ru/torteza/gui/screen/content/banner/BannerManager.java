/*
 * Runs banner rotation on one daemon thread that is created and started with the singleton.
 * AdvHelper adds a task for each timed banner, and VideoHelper adds a stop callback for each video
 * player; the lock on tasks guards both lists. Once a second the rotator fires expired tasks.
 * reset, used when getImageBanner is asked to reset, stops the players and discards pending tasks.
 */
package ru.torteza.gui.screen.content.banner;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import ru.torteza.app.AppEnvironment;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.system.util.ThreadUtil;

public class BannerManager {

    private static BannerManager manager = new BannerManager();
    private final Thread rotatorThread;

    private LinkedList<BannerManagerTask> tasks = new LinkedList<BannerManagerTask>();
    private LinkedList<Runnable> stopMediaPlayersCallback = new LinkedList<Runnable>();

    public BannerManager() {
        rotatorThread = new Thread(new Rotator());
        // Daemon, so the endless rotator loop does not keep the application from exiting.
        rotatorThread.setDaemon(true);
        rotatorThread.start();
    }

    public static BannerManager getInstance() {
        return manager;
    }

    public void addTask(BannerManagerTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void addStopMediaPlayerCallback(Runnable run) {
        // The tasks lock also guards the callback list, so reset handles both lists under one
        // lock.
        synchronized (tasks) {
            stopMediaPlayersCallback.add(run);
        }
    }

    public void reset() {
        synchronized (tasks) {
            if (!stopMediaPlayersCallback.isEmpty()) {
                Iterator<Runnable> i = stopMediaPlayersCallback.iterator();
                while (i.hasNext()) {
                    Runnable r = i.next();
                    // Each stop callback runs once and is removed, so a later reset does not stop
                    // the same player again.
                    r.run();
                    i.remove();
                }
            }

            // Clearing the tasks means no banner scheduled before the reset is ever rotated.
            tasks.clear();
        }
    }

    private class Rotator implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (tasks) {
                    Iterator<BannerManagerTask> iterator = tasks.iterator();

                    while (iterator.hasNext()) {
                        final BannerManagerTask task = iterator.next();
                        // A task is due once the elapsed time strictly exceeds its show time. With
                        // the one-second sleep, a 5000 ms task fires between about 5 and 6 seconds
                        // after its start.
                        if (task.getShowTime() < (System.currentTimeMillis() - task.getStartTime())) {
                            if (task.getCallback() != null) {
                                // A custom callback runs on this rotator thread while the tasks
                                // lock is held; the default reload is posted to the Swing event
                                // thread instead.
                                task.getCallback().run();
                            } else {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {

                                        List<Integer> bi = new LinkedList<Integer>();

                                        // Reloads the same place into the same panel without a
                                        // reset, so other banners keep rotating; if the new banner
                                        // is timed, it adds its own task.
                                        AdvHelper.getImageBanner(task.getPanel(), task.getService(), task.getPlace(), task.getWidth(), task.getHeight(), task.getListener(), null, bi, false);

                                        // The ids collected in bi are recorded as a single show
                                        // event.
                                        AppEnvironment.getInstance().addAdvEvent(bi, AdvStatisticType.BannerShow);
                                    }
                                });
                            }

                            // Each due task is removed after firing, so it fires only once.
                            iterator.remove();
                        }
                    }
                }
                ThreadUtil.sleep(1000L);
            }
        }
    }
}
