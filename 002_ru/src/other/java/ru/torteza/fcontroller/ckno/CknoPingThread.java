/*
 * Scheduled task that sends a zero event as a ping while holding the controller's sync lock. It
 * records the time of each attempt and of each success for CknoFiscalController to read. A success
 * resets the failure count; ten failures in a row close the API and start the count again.
 */
package ru.torteza.fcontroller.ckno;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.fcontroller.FiscalControllerStatus;

class CknoPingThread implements Runnable {

	private final Object sync;
	private final CknoApi api;
	private final Logger log;
	private Date lastPing;
	private Date lastSuccessPing;
	/**
	 * Number of ping failures in a row since the last success or the last forced close.
	 */
	private int error;

	CknoPingThread(Object sync, CknoApi api, FiscalControllerStatus status, Logger log) {
		if (api == null) {
			throw new NullPointerException("api is null");
		}
		this.sync = sync;
		this.api = api;
		this.log = log;
		this.lastPing = null;
		// Starts from the saved success time, so the controller does not treat a restart as a ping
		// error if the saved time is recent.
		this.lastSuccessPing = (status != null) ? status.getLastSuccessPing() : null;
	}

	@Override
	public void run() {
		synchronized (sync) {
			String oldThreadName = Thread.currentThread().getName();
			// The pool thread is renamed only during the ping and gets its old name back in
			// finally, so log lines from the ping carry this name.
			Thread.currentThread().setName("CknoFiscalControllerPingThread");
			try {
				log.info("time to ping");
				lastPing = new Date();
				api.sendEvent(0, 0);
				log.info("success ping");
				// Reuses the attempt's Date, so isErrorPing sees equal times and reports no error.
				lastSuccessPing = lastPing;
				error = 0;
			} catch (IOException ex) {
				log.error(ex);
				error++;
				log.info("error ping count " + error);
				if (error == 10) {
					log.error("error ping count 10. need restart ckno");
					api.close();
					error = 0;
				}
			} finally {
				Thread.currentThread().setName(oldThreadName);
			}
		}
	}

	public Date getLastPing() {
		return lastPing;
	}

	public Date getLastSuccessPing() {
		return lastSuccessPing;
	}
}
