/*
 * Runs a print spooler on one worker thread in front of a PrinterDevice. Jobs are submitted from
 * any thread into a queue; the thread opens the printer and reads its identity and state, then
 * runs queued jobs one at a time and refreshes the state when idle. After each pass the status is
 * committed. On a print error the printer stays open and all queued jobs are failed; on an I/O or
 * unknown error the jobs are failed and the printer is closed and later reopened. The thread is
 * created here but not started; callers get it through getThreads.
 */
package ru.torteza.hdw.dev.printer.driver;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.ralriro.model.hardware.DeviceId;
import ru.torteza.hdw.base.DeviceBase;
import ru.torteza.hdw.dev.DeviceInfo;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.PrinterDevice;
import ru.torteza.hdw.dev.printer.PrinterSpooler;
import ru.torteza.hdw.dev.printer.PrinterStatus;

public class PrinterDriver extends DeviceBase implements Runnable, ThreadedDriver, PrinterSpooler {
    private final PrinterDevice printer;
    private final Logger log;
    private final List<Thread> threads;
    /**
     * Unbounded queue: submit never blocks, and only the worker thread takes jobs out of it.
     */
    private final BlockingQueue<PrinterJob> jobs;

    public PrinterDriver(PrinterDevice printer, DeviceId name, Logger log) {
        super(name, "c2.0.2", log);
        this.printer = printer;
        this.log = log;
        this.jobs = new LinkedBlockingQueue<>();
        this.threads = new LinkedList<>();
        // The thread runs this object's run(); it is created but not started here.
        this.threads.add(new Thread(this, "drv(prn)"));
    }


    @Override
    public void submit(PrinterJob job) {
        if (job == null) {
            throw new IllegalArgumentException("PrinterJob is null");
        }
        jobs.add(job);
        markActivity();
    }

    @Override
    public PrinterSpooler asSpooler() {
        return this;
    }

    @Override
    public List<Thread> getThreads() {
        return threads;
    }

    @Override
    public int getStatus() {
        return printer.getStatus();
    }

    @Override
    public PrinterStatus getPrinterStatus() {
        return printer.getPrinterStatus();
    }

    @Override
    public void run() {
        log.info("Thread start");

        int stage = 0;
        /*
        0 - запросить инфо
        1 - базовый режим
         */

        try {
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    // Stage 0 is reached again after an I/O or unknown error, so the printer is
                    // reopened and identified again before any further job runs.
                    if (stage == 0) {
                        printer.open();
                        update(printer.readIdentity());
                        pause(3000);
                        update(printer.readState());
                        stage = 1;
                    }

                    // The 5 s timeout also sets the idle refresh rate: with no jobs, the printer
                    // state is read about every 5 s.
                    PrinterJob job = jobs.poll(5, TimeUnit.SECONDS);
                    if (job != null) {
                        log.info("\n\n");
                        log.info("Get job: " + job);

                        try {
                            job.execute(printer);
                        } catch (Throwable t) {
                            job.fail(t);
                            throw t;
                        }

                    } else {
                        update(printer.readState());
                    }
                    commitStatus();
                } catch (PrintException e) {
                    log.info("Error", e);
                    reportError(e.getMessage());
                    commitStatus();
                    // Every job still queued is failed. The job whose execute threw was failed
                    // above.
                    failJobs(e);
                } catch (IOException e) {
                    // Stage 0 plus close means the next pass reopens the device from scratch.
                    reportException(e);
                    stage = 0;
                    printer.close();
                    failJobs(e);
                } catch (InterruptedException e) {
                    failJobs(e);
                    throw e;
                } catch (Throwable e) {
                    failJobs(e);
                    log.error("Unknown error", e);
                    reportError(e.getMessage());
                    stage = 0;
                    printer.close();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.info("Interrupted");
        }
        log.info("Close device");
        // The printer is closed whenever the loop ends, which in the shown code happens only
        // through an interrupt.
        printer.close();
        log.info("Thread stop");
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return printer.getDeviceInfo();
    }

    /**
     * Takes jobs until the queue is empty, so a job submitted while it drains is also failed with
     * the same error.
     */
    private void failJobs(Throwable e) {
        PrinterJob job;
        do {
            job = jobs.poll();
            if (job != null) {
                log.error("Kill job: {}", job);
                logEvent("Print spooler: kill job");
                job.fail(e);
            }
        } while (job != null);
    }


}
