/*
 * Runs a print queue for one printer on a single worker thread. print only adds the job to the
 * queue. The worker thread opens and initializes the printer when needed, then takes jobs one at a
 * time and passes each to the printer. It refreshes the device state whenever it waits five
 * seconds without a job. Connection failures close the printer, so the next pass through the loop
 * reopens it.
 */
package ru.torteza.hdw.dev.printer.spooler;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.PrintSpooler;
import ru.torteza.hdw.dev.printer.Printer;

public class DefaultPrintSpoolerDriver extends BaseDevice implements PrintSpooler, PrintSpoolerDriver, Runnable {

    private static final String BASE_VERSION = "c2.0.1";
    private final Printer printer;
    private final Logger log;
    private final List<Thread> threads;
    private final BlockingQueue<PrinterJob> queue;

    public DefaultPrintSpoolerDriver(Printer printer, DeviceId deviceId, Logger log) {
        super(deviceId, BASE_VERSION, log);
        this.printer = printer;
        this.log = log;
        this.queue = new LinkedBlockingQueue<>();
        threads = new LinkedList<>();
        // The thread is only created here; it is returned by getThreads and is not started in this
        // class.
        threads.add(new Thread(this, "drv(pos)"));
    }

    @Override
    public void print(PrinterJob job) {
        if (job == null) {
            throw new NullPointerException("PrinterJob is null");
        }
        queue.add(job);
        notifySleep();
    }

    @Override
    public PrintSpooler getPrintSpooler() {
        return this;
    }

    @Override
    public List<Thread> getThreads() {
        return threads;
    }

    @Override
    public short getPrinterClass() {
        return printer.getPrinterClass();
    }

    @Override
    public void run() {
        log.info("Thread start");
        // open records whether the printer has been opened and initialized since the last failure.
        // Setting it to false makes that setup run again on the next pass.
        boolean open = false;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (!open) {
                        printer.open();
                        updateDeviceInfo(printer.init());
                        sleep(3000);
                        updateState(printer.requestState());
                        open = true;
                    }
                    // The timed poll lets the loop re-check the interrupt flag and request the
                    // printer state at least every five seconds while idle.
                    PrinterJob job = queue.poll(5, TimeUnit.SECONDS);
                    if (job != null) {
                        log.info("Get job: " + job);
                        job.print(printer);
                    } else {
                        updateState(printer.requestState());
                    }
                    onConnSuccess();
                } catch (PrintException ex) {
                    // A PrintException is treated as a reachable printer with a problem, so the
                    // connection stays open and is reported as successful.
                    log.info("Error", ex);
                    notifyProblemOnce(ex.getMessage());
                    onConnSuccess();
                    clearOld();
                } catch (IOException ex) {
                    // An I/O failure drops the connection and marks it to be reopened on the next
                    // pass.
                    onConnErrorWithSleep(ex);
                    open = false;
                    printer.close();
                    clearOld();
                } catch (InterruptedException ex) {
                    // Rethrown so the outer handler restores the interrupt flag and ends the loop.
                    throw ex;
                } catch (Throwable ex) {
                    log.error("Unknown error", ex);
                    notifyProblemOnce(ex.getMessage());
                    open = false;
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

    /**
     * Keeps at most three waiting jobs by removing from the head, where the oldest jobs are. For
     * example, with five queued, two are removed and logged.
     */
    private void clearOld() {
        while (queue.size() > 3) {
            log.error("Clear old " + queue.poll());
        }
    }

}
