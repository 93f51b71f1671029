/*
 * Runs a task away from the Swing event thread while a wait box is shown over the given frame,
 * then passes the task's outcome back to the GUI thread. execute wraps the task in an
 * ExecutorThread and submits it to the executor service. That worker queues the showing of the
 * wait box, runs task.execute(), and then queues ResultRunnable and the wait box disposal on the
 * event queue, in that order. One WaitBox instance is shared by every task submitted through the
 * same executor.
 */
package ru.torteza.configurator.task;

import java.awt.EventQueue;
import java.util.concurrent.ExecutorService;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import ru.torteza.configurator.WaitBox;

public class TaskExecutor {

    private JFrame frame;
    private WaitBox waitBox;
    private ExecutorService executorService;

    public TaskExecutor(JFrame frame, ExecutorService executorService) {
        if (frame == null) {
            throw new NullPointerException("JFrame");
        }
        this.frame = frame;
        // Created once here and reused for each task, which shows and disposes it in turn.
        this.waitBox = new WaitBox(frame, true);
        waitBox.setLocationRelativeTo(null);
        this.executorService = executorService;
    }

    public void execute(Task task) {
        if (task == null) {
            throw new NullPointerException("Task");
        }
        // Returns at once and drops the Future, so a task's failure reaches the caller only as the
        // result handed to onResult.
        executorService.submit(new ExecutorThread(task));
    }

    /**
     * Класс потока задачи и визуального ожидания
     */
    private class ExecutorThread implements Runnable {

        private final Task task;

        public ExecutorThread(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Showing the box is queued and not awaited, so task.execute() may start before the
            // box is visible.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    waitBox.setText(task.getTitle());
                    waitBox.setLocationRelativeTo(frame);
                    waitBox.setVisible(true);
                }
            });
            Object result;
            try {
                result = task.execute();
            } catch (Throwable ex) {
                // Any Throwable, Errors included, becomes the result, so onResult gets either the
                // return value or the exception and has to check which one it received.
                result = ex;
            }
            // Posted before the dispose runnable, and the event queue runs them in posting order,
            // so onResult runs while the wait box still exists.
            EventQueue.invokeLater(new ResultRunnable(result, task));
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    waitBox.dispose();
                }
            });
        }
    }

    /**
     * Класс передачи результата в GUI
     */
    private class ResultRunnable implements Runnable {

        private final Object result;
        private final Task task;

        public ResultRunnable(Object result, Task task) {
            this.result = result;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.onResult(result);
            } catch (Throwable ex) {
                // Failures in onResult are logged at info level to the "start" logger and are not
                // rethrown, so the queued dispose still runs.
                Logger.getLogger("start").info(ex, ex);
            }
        }
    }
}
