/*
 * Runs report closing only when a report-close thread exists, is not locked and has a schedule. It
 * waits for the terminal to go idle, then locks it and copies reports. It polls every five seconds
 * for up to thirty minutes and logs that the terminal is in use if it never goes idle.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.AppServices;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.system.util.ThreadUtil;

/**
 * Анализ готовности терминала провести закрытие периода
 * 
 */
public final class ZReportProcessor implements Runnable {
	/**
	 * Хранилище модулей
	 */
	private final ModuleStore moduleStore;

	private final Logger logger;

	/**
	 * Конструктор
	 * 
	 * @param store
	 *            Хранилище модулей
	 */
	public ZReportProcessor(final ModuleStore store) {
		if (store == null) {
			throw new NullPointerException("Module store is null");
		}
		moduleStore = store;
		logger = Logger.getLogger("zrep");
	}

	@Override
	public void run() {
		ZReportCloseThread zReportCloseThread;
		if ((zReportCloseThread = AppServices.getReportCloseThread()) != null && !zReportCloseThread.isLocked()
				&& zReportCloseThread.getSchedule() != null) {
			logger.info("Run reports process. Check the possibility");
			boolean canLock = true;
			long start = System.currentTimeMillis();
			Keeper keeper;
			Module module;
			// Ждём, пока касса пуста и текущий модуль имеет тип 1 или 0
			while (((keeper = Session.getInstance().getCurrentKeeper()) != null && !keeper.getSum().isEmpty())
					|| (module = moduleStore.getModule()) == null
					|| (module.getType() != 1 && module.getType() != 0)) {
				// The loop keeps waiting while the current keeper holds a non-empty sum, no module
				// is current, or the module type is neither 0 nor 1. The limit is 1000*60*30 =
				// 1,800,000 ms with 5,000 ms sleeps, which gives about 360 checks.
				if (System.currentTimeMillis() - start < 1000 * 60 * 30) {
					ThreadUtil.sleep(1000 * 5);
				} else {
					canLock = false;
					break;
				}
			}
			if (canLock) {
				logger.info("Can process reports");
				try {
					zReportCloseThread.lockTerminal(1000 * 60 * 5);
					zReportCloseThread.copyReports();
					logger.info("Finish process reports");
					// The terminal is unlocked here only when there is no ZR info or no last ZR
					// date, and otherwise it stays locked.
					if (zReportCloseThread.getZRInfo() == null || zReportCloseThread.getZRInfo().getLastZRDate() == null) {
						zReportCloseThread.unlockTerminal();
					}
				} catch (InterruptedException e) {
					// This restores the interrupt flag so the thread running this task can still
					// see the interruption.
					Thread.currentThread().interrupt();
				}
			} else {
				logger.info("Terminal in use, can't process reports");
			}
		}
	}
}
