package ru.torteza.hdw.dev.printer.job;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.printer.ListenablePrinter;
import ru.torteza.hdw.dev.printer.ManagedPrinter;
import ru.torteza.hdw.dev.printer.PrintException;

/**
 * @version c2.0.1
 */
@SuppressWarnings("WeakerAccess")
public final class PrintQueueThread extends BaseDevice implements Runnable, JobWorker, ListenablePrinter {
	private static final String version = "c2.0.1";

	private final ManagedPrinter printer;
	private final Logger log;
	private final List<Thread> threads;
	private final BlockingQueue<PrintJob> jobs;

	public PrintQueueThread(ManagedPrinter deviceDriver, DeviceId devId, Logger log) {
		super(devId, version, log);
		this.printer = deviceDriver;
		this.log = log;
		jobs = new LinkedBlockingQueue<PrintJob>();
		threads = new LinkedList<Thread>();
		threads.add(new Thread(this, "drv(pos)"));
	}

	@Override
	public final void setStatusListener(PrintJob printJob) {
		if ( printJob == null ) throw new NullPointerException("PrinterJob is null");
		jobs.add(printJob);
        wakeUp();
	}

	@Override
	public final ListenablePrinter getPrintService() {
		return this;
	}

	@Override
	public final List<Thread> getThreads() {
		return threads;
	}

	@Override
	public final short getDeviceType() {
		return printer.getDeviceType();
	}

	@Override
	public final void run() {
		log.info("Thread start");
		boolean connected = false;
		try {
			while ( ! Thread.currentThread().isInterrupted() ) {
				try {
					if ( ! connected ) {
						printer.open();
						updateInfo(printer.getDeviceInfo());
                        pause(3000);
						setState(printer.getState());
						connected = true;
					}
					PrintJob job;
					if ((job = jobs.poll(5, TimeUnit.SECONDS)) != null) {
						log.info("Get job: " + job);
						job.print(printer);
					} else {
						setState(printer.getState());
					}
					onSuccess();
				} catch (PrintException ex) {
					log.info("Error", ex);
					notifyProblemOnce(ex.getMessage());
					onSuccess();
					clearOldJobs();
				} catch (IOException ex) {
					handleErrorWithDelay(ex);
					connected = false;
					printer.close();
					clearOldJobs();
				} catch (InterruptedException ex) {
					throw ex;
				} catch (Throwable ex) {
					log.error("Unknown error", ex);
					notifyProblemOnce(ex.getMessage());
					connected = false;
					printer.close();
				}
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			log.info("Interrupted");
		}
		log.info("Close device");
		printer.close();
		log.info("Thread stop");
	}

	private void clearOldJobs() {
		while (jobs.size() > 3) {
			log.error("Clear old " + jobs.poll());
		}
	}

}
