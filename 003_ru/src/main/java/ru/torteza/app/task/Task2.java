/*
 * Work for BackgroundTaskRunner: execute runs on a pool thread, onComplete on the event thread.
 */
package ru.torteza.app.task;

public interface Task2 {
    public String getTitle();

    public Object execute();

    public void onComplete(Object result);
}
