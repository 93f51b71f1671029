/*
 * Every thirty minutes counts the entries in /proc/self/fd, which are this process's open
 * descriptors, logs the count and reports a fault once it exceeds 300.
 */
package ru.torteza.application;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FaultReporter;

public final class OpenFilesMonitor implements Runnable {

    private static final int MAX_OPEN_FILES = 300;

    private final File fdDir = new File("/proc/self/fd/");
    private final Logger log = Logger.getLogger("app");

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(30 * 60 * 1000L);
                File[] fileList;  //NOPMD - переменная используется дважды
                // Where the directory is absent or unreadable, the check is skipped silently and
                // the loop goes back to sleep.
                if (fdDir.isDirectory() && (fileList = fdDir.listFiles()) != null) {
                    log.info("Count of open files: " + fileList.length);
                    if (fileList.length > MAX_OPEN_FILES) {
                        FaultReporter.reportFaultOnce("Too many open files, count=" + fileList.length);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the owner of the thread see why it stopped.
            Thread.currentThread().interrupt();
        }
    }
}
