/*
 * Runs submitted tasks one at a time, in submission order, on whichever thread calls run.
 */
package ru.torteza.hdw;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

/**
 * A very simple queue handler.
 */
public final class TaskWorker implements Runnable {
    private final BlockingQueue<Runnable> tasks;
    private final Logger logger;

    /**
     * The queue is created without a capacity bound, so submit does not wait. A null task is
     * rejected by LinkedBlockingQueue.add.
     */
    public TaskWorker(Logger log) {
        if (log == null) throw new NullPointerException("Logger is not set");
        this.logger = log;
        this.tasks = new LinkedBlockingQueue<>();
    }

    public final void submit(Runnable task) {
        tasks.add(task);
    }

    @Override
    public final void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Runnable task = tasks.take();
                try {
                    // A failing task is logged and the loop carries on with the next one.
                    task.run();
                } catch (Throwable th) {
                    logger.error("Error on task: " + task, th);
                }
            }
        } catch (InterruptedException consumed) {
            logger.error("Tus bus was interrupt");
            // Restores the interrupt flag that take cleared, so the owning thread still sees the
            // interruption after run returns.
            Thread.currentThread().interrupt();
        }
    }
}
