/*
 * Periodic ping task: under the shared lock it sends event type 0, value 0, and records both the
 * attempt time and the success time. The controller reads these times to work out whether it is
 * online and operable. After 10 failures in a row it closes the port, so the next send reopens it.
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

	/**
	 * Set before each send, so a failed ping leaves it later than lastSuccessPing.
	 */
	private Date lastPing;

	private Date lastSuccessPing;

	private int error;

	CknoPingThread(Object sync, CknoApi api, FiscalControllerStatus status, Logger log) {
		if (api == null)
			throw new NullPointerException("api is null");
		this.sync = sync;
		this.api = api;
		this.log = log;
		this.lastPing = null;
		// Seeded from the saved status, so the 30-minute operable check has a baseline after a
		// restart.
		this.lastSuccessPing = status != null ? status.getLastSuccessPing() : null;

	}

	@Override
	public void run() {
		synchronized (sync) {
			String oldThreadName = Thread.currentThread().getName();
			// Renames the pooled scheduler thread for the log and restores the name in finally.
			Thread.currentThread().setName("CknoFiscalControllerPingThread");
			try {
				log.info("time to ping");
				lastPing = new Date();
				api.sendEvent(0, 0);
				log.info("success ping");
				// Sharing the same Date makes both times equal, which is how isErrorPing detects a
				// successful ping.
				lastSuccessPing = lastPing;
				error = 0;
			} catch (IOException ex) {
				log.error(ex);
				error++;
				log.info("error ping count " + error);
				if (error == 10) {
					log.error("error ping count 10. need restart ckno");
					api.close();
					// Resetting the count repeats the close after every 10 consecutive failures,
					// not only the first 10.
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
