/*
 * Runs a single daemon thread that scans the queued BannerTasks once a second. For each task whose
 * display time has elapsed, it re-runs BannerPlacer.showBanner on the Swing event thread, records
 * a show event and drops the task. Because showBanner queues a new task for the banner it shows,
 * each display schedules the next, and banners rotate until the queue is cleared.
 */
package ru.torteza.skin.smoke.utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import ru.torteza.app.AppEnvironment;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.system.util.ThreadUtil;

public final class BannerScheduler {

	private static BannerScheduler instance;
	private final Thread thread;
	private final LinkedList<BannerTask> tasks = new LinkedList<BannerTask>();

	static {
		instance = new BannerScheduler();
	}

	public BannerScheduler() {
		thread = new Thread(new TaskRunner());
		thread.setDaemon(true);
		thread.start();
	}

	public static BannerScheduler getInstance() {
		return instance;
	}

	public final void addTask(BannerTask task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}

	public final void clearTasks() {
		synchronized (tasks) {
			tasks.clear();
		}
	}

	final class TaskRunner implements Runnable {

		private BannerScheduler owner;

		{
			owner = BannerScheduler.this;
		}

		@Override
		public final void run() {

			while (!Thread.currentThread().isInterrupted()) {
				// All access to tasks uses this same list monitor, so addTask and clearTasks wait
				// while a scan is in progress.
				synchronized (owner.tasks) {
					List<BannerTask> listT = owner.tasks;
					Iterator<BannerTask>  list = listT.iterator();
					while (list.hasNext()) {
						final BannerTask task = list.next();
						if (task != null) {
							long q = task.getShowTime();
							long w = (System.currentTimeMillis() - task.getStartTime());
							// Fires once elapsed time exceeds showTime, for example 30000 ms; with
							// one-second polling a banner may stay up to about a second longer.
							if (q < w) {
								SwingUtilities.invokeLater(new Runnable() {

									private TaskRunner runner = TaskRunner.this;

									@Override
									public final void run() {
										BannerPlacer.showBanner(task.getPanel(),
												 task.getService(),
												task.getPlace(),
												task.getSize(),
												task.getListener(),
												null, false);
                                        AppEnvironment.getInstance().addAdvEvent(task.getBannerId(), AdvStatisticType.BannerShow);
									}
								});
								list.remove();
							}
						}
					}
				}
                ThreadUtil.sleep(1000L);
			}
		}
	}
}
