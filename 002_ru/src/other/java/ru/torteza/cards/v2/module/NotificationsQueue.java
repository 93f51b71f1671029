/*
 * Runs queued notification tasks one at a time, in the order they were added, on a single
 * background thread shared by the whole process. start must be called before addTask, which
 * otherwise throws IllegalStateException. The first start launches the executor, and later calls
 * do nothing. Each task is wrapped with a name that is used only for logging.
 */
package ru.torteza.cards.v2.module;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class NotificationsQueue
{
    /**
     * Unbounded, so addTask does not wait for the executor to catch up.
     */
    private final static BlockingQueue<TaskWrapper> tasks = new LinkedBlockingQueue<TaskWrapper>();
    private static boolean started = false;

    public static void start(Logger log){

        // The logger is checked even when the executor is already running.
        if (log == null) throw new IllegalArgumentException("Logger is not set");

        if (!started){
            new LocalTaskExecutor(log).start();
            started = true;
        }
    }

    public static void addTask(Runnable task, String taskName)
    {
        if (!started) throw new IllegalStateException("NotificationsQueueThread was not launched");
        tasks.add(new TaskWrapper(task,taskName));
    }

    private final static class LocalTaskExecutor extends Thread{
        private final Logger log;

        public LocalTaskExecutor(Logger log){
            this.log = log;
        }

        @Override
        public final void run(){
            try{
                setName("NotificationsQueueThread");
                // An interrupt flag left set by a task ends the loop after that task finishes.
                while(!Thread.currentThread().isInterrupted()){
                    String taskName;
                    Runnable task;
                    {
                        // Blocks until a task arrives; an interrupt while waiting ends the thread
                        // through the outer catch.
                        TaskWrapper taskWrapper = tasks.take();
                        taskName = taskWrapper.getTaskName();
                        task = taskWrapper.getTask();
                    }

                    try{
                        if(task != null){
                            log.info("Execute task: " + taskName);
                            task.run();
                            log.info("Finish task: " + taskName);
                        }else{
                            log.warn("Null task: " + taskName);
                        }
                    }catch (Throwable ex){
                        log.error("Error on task: " + taskName,ex);
                    }
                }
            }catch (InterruptedException e){
                log.error("Notifications Queue was interrupt");
                Thread.currentThread().interrupt();
            }
        }
    }

    private final static class TaskWrapper{
        private final Runnable task;
        private final String taskName;

        public TaskWrapper(Runnable task, String TaskName){
            this.task = task;
            this.taskName = TaskName;
        }
        public final Runnable getTask() {
            return  task;
        }

        public final String getTaskName() {
            return taskName;
        }

    }
}
