/*
 * Runs a Task2 on a pool thread while a wait screen is shown and user activity keeps being
 * updated, then hands the outcome back on the AWT event thread. execute shows the wait screen and
 * submits an ActivityEmulator and a TaskWorker. The worker runs the task, hides the screen, stops
 * the emulator and queues a ResultDelivery that calls onComplete. submit uses the same pool for
 * plain callables.
 */
package ru.torteza.app.task;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;

public final class BackgroundTaskRunner {
    // The pools' threads keep no process alive after the stop (the sale modules build runners of
    // their own that nothing ends).
    private static final ThreadFactory DAEMON_THREADS = r -> {
        Thread thread = new Thread(r, "task-runner");
        thread.setDaemon(true);
        return thread;
    };
    private WaitScreen waitScreen;
    private AppContext context;
    private ExecutorService executor;
    private Logger logger;

    public BackgroundTaskRunner(AppContext applicationContext) {
        this.context = applicationContext;
        this.waitScreen = ComponentFactory.getInstance().createWaitScreen("");
        // Each execute holds two of these three threads while its task runs. With two tasks at
        // once, the second worker waits in the queue until the first one finishes and frees a
        // thread.
        this.executor = Executors.newFixedThreadPool(3, DAEMON_THREADS);
        this.logger = Logger.getLogger("pay");
    }

    public BackgroundTaskRunner(AppContext applicationContext, WaitScreen waitScreen) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Нуждаюсь в ApplicationContext");
        }

        this.context = applicationContext;
        this.waitScreen = waitScreen;
        this.executor = Executors.newFixedThreadPool(3, DAEMON_THREADS);
        this.logger = Logger.getLogger("pay");
    }

    public final void execute(Task2 task) {
        if (task == null) {
            throw new IllegalArgumentException("Нуждаюсь в Task");
        }

        // One wait screen serves every call, so a later execute overwrites the text of a screen
        // still on show.
        this.waitScreen.setText(task.getTitle() != null ? task.getTitle() : LocalizedMessages.get("Dialog.wait"));
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                BackgroundTaskRunner.this.context.showWait(BackgroundTaskRunner.this.waitScreen);
            }
        });
        ActivityEmulator emulator = new ActivityEmulator(logger);
        executor.submit(emulator);
        executor.submit(new TaskWorker(task, emulator));
    }

    public final Future submit(Callable callable) {
        return this.executor.submit(callable);
    }

    final class TaskWorker
            implements Runnable {
        private final Task2 task;
        private final ActivityEmulator emulator;

        public TaskWorker(Task2 task, ActivityEmulator emulator) {
            this.task = task;
            this.emulator = emulator;
        }

        @Override
        public final void run() {
            UserAction.getInstance().update();
            Object result;

            try {
                result = this.task.execute();
            } catch (Throwable throwable) {
                // A thrown Throwable becomes the result, so onComplete gets either the return
                // value or the throwable and must tell them apart.
                result = throwable;
            }
            // This is queued before the ResultDelivery, and invokeLater runs tasks in order, so
            // the wait screen is gone before onComplete runs.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    context.showWait(null);
                }
            });
            // Wakes the emulator so that it makes its final update and frees its pool thread.
            this.emulator.requestStop();
            EventQueue.invokeLater(new ResultDelivery(result, this.task));
        }
    }

    final class ResultDelivery
            implements Runnable {
        private final Object result;
        private final Task2 task;
        private BackgroundTaskRunner owner;

        public ResultDelivery(Object result, Task2 task) {
            this.result = result;
            this.task = task;
        }

        @Override
        public final void run() {
            this.task.onComplete(this.result);
        }
    }

}
