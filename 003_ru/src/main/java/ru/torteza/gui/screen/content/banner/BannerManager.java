/*
 * Keeps timed banner rotations and video stop actions in one shared instance. Its daemon thread
 * checks pending tasks about once a second. When a task's show time has passed, the thread runs
 * the task's callback or, if there is none, reloads a banner into the task's panel on the Swing
 * event thread and records a show event. The task is then dropped. Both lists are guarded by the
 * lock on tasks.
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

    private class Rotator implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (tasks) {
                    Iterator<BannerManagerTask> i = tasks.iterator();
                    while (i.hasNext()) {
                        BannerManagerTask task;
                        // A task fires only once elapsed time exceeds its show time. With 1000 ms
                        // sleeps, a 5000 ms task fires between about 5000 and 6000 ms after its
                        // start.
                        if ((task = i.next()).getShowTime() < (System.currentTimeMillis() - task.getStartTime())) {
                            if (task.getCallback() != null) {
                                task.getCallback().run();
                            } else {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Integer> bannerIds = new LinkedList<Integer>();

                                        // reset is false so other pending tasks survive. The
                                        // rebuilt banner registers its own task when it has a show
                                        // time, which keeps the rotation going.
                                        AdvHelper.getImageBanner(task.getPanel(), task.getService(), task.getPlace(),
                                                task.getWidth(), task.getHeight(), task.getListener(), null, bannerIds,
                                                false);

                                        AppEnvironment.getInstance().addAdvEvent(bannerIds, AdvStatisticType.BannerShow);
                                    }
                                });
                            }

                            // Each task fires at most once.
                            i.remove();
                        }
                    }
                }

                ThreadUtil.sleep(1000L);
            }
        }
    }

    /**
     * Each instance starts its own daemon rotator thread, which does not keep the JVM alive.
     */
    public BannerManager() {
        rotatorThread = new Thread(new Rotator());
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

    public void addStopMediaPlayerCallback(Runnable callback) {
        synchronized (tasks) {
            stopMediaPlayersCallback.add(callback);
        }
    }

    public void reset() {
        synchronized (tasks) {
            if (!stopMediaPlayersCallback.isEmpty()) {
                Iterator<Runnable> i = stopMediaPlayersCallback.iterator();
                while (i.hasNext()) {
                    Runnable stopCallback;
                    (stopCallback = i.next()).run();

                    i.remove();
                }
            }

            // Clearing the list also cancels rotations that are not yet due.
            tasks.clear();
        }
    }
}
