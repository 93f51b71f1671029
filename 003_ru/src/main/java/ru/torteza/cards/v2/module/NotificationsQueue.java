package ru.torteza.cards.v2.module;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Очередь задач уведомления
 * В частности - блокирует выполнение основного потока на время ожидания ответа уведомления
 */
public class NotificationsQueue {

    /**
     * One queue and one executor thread for the whole process. Tasks run strictly one after
     * another in the order added, so a task that blocks delays every later notification.
     */
    private static final BlockingQueue<TaskWrapper> tasks;
    private static boolean started;

    private NotificationsQueue() {
    }

    static {
        tasks = new LinkedBlockingQueue<>();
    }

    /**
     * Поднять поток, обрабатывающий очередь уведомлений
     *
     * @param log логгер
     */
    public static void start(final Logger log) {
        if (log == null) throw new IllegalArgumentException("Logger is not set");
        // Repeated calls do nothing, and the logger from the first call stays in use.
        if (!started) {
            new LocalTaskExecutor(log).start();
            started = true;
        }
    }

    /**
     * Добавить задание (будет выполнено асинхронно)
     *
     * @param task     задание
     * @param taskName имя задания
     * @throws IllegalStateException если не был запуск поток
     */
    public static void addTask(final Runnable task, final String taskName) {
        // Fails fast before start. Otherwise queued tasks would never run, and a UIHelper caller,
        // whose wait has no timeout, would never be released.
        if (!started) throw new IllegalStateException("NotificationsQueueThread was not launched");
        tasks.add(new TaskWrapper(task, taskName));
    }

    private static final class LocalTaskExecutor extends Thread {
        private final Logger log;

        public LocalTaskExecutor(final Logger log) {
            this.log = log;
            // Like the task runners' threads, it keeps no process alive after the stop.
            setDaemon(true);
        }

        @Override
        public final void run() {
            try {
                setName("NotificationsQueueThread");
                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks until a task arrives. An interrupt here ends the thread.
                    final TaskWrapper taskWrapper = tasks.take();
                    final String taskName = taskWrapper.getTaskName();
                    final Runnable task = taskWrapper.getTask();

                    try {
                        // A null task is logged and skipped, not treated as an error.
                        if (task != null) {
                            log.info("Execute task: " + taskName);
                            task.run();
                            log.info("Finish task: " + taskName);
                        } else {
                            log.warn("Null task: " + taskName);
                        }
                    } catch (Throwable ex) {
                        //Ошибка задачи не останавливает обработку очереди
                        log.error("Error on task: " + taskName, ex);
                    }
                }
            } catch (InterruptedException e) {
                log.error("Notifications Queue was interrupt");
                Thread.currentThread().interrupt();
            }

        }

    }

    private static final class TaskWrapper {
        private final Runnable task;
        private final String taskName;

        public TaskWrapper(final Runnable task, final String TaskName) {
            this.task = task;
            this.taskName = TaskName;
        }

        public final Runnable getTask() {
            return task;
        }

        public final String getTaskName() {
            return taskName;
        }
    }
}
