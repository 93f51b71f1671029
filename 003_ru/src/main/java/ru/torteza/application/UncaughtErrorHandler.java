/*
 * Handles exceptions that escape any thread: it logs them, reports a fault once and restarts the
 * application for stack overflow, out-of-memory and illegal-state errors.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.system.util.FaultReporter;

/**
 * Обработчик неотловленных ошибок в потоках исполнения
 */
public final class UncaughtErrorHandler implements Thread.UncaughtExceptionHandler {

    private Logger logger = Logger.getLogger("start");

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        logger.error("Uncaught exception in thread " + t.getName() + ": ");
        logger.error(e, e);
        // Control characters in the message are replaced with "?" before the report.
        FaultReporter.reportFaultOnce(t.getName() + "->" + e.toString().replaceAll("\\p{C}", "?"));
        // Each of these three error types restarts with code 0 and stops further handling.
        if (e instanceof StackOverflowError) {
            SafeReboot.getInstance().restart(0);
            return;
        }
        if (e instanceof OutOfMemoryError) {
            SafeReboot.getInstance().restart(0);
            return;
        }
        if (e instanceof IllegalStateException) {
            SafeReboot.getInstance().restart(0);
            return;
        }

        String threadName = t.getName();
        boolean isImagePreLoader = "ImagePreLoader".equals(threadName);

    }
}
