/*
 * Wraps an AsyncTask as a Task2: execute runs the task and returns its result, onComplete hands
 * that result back to the task's onResult, and getTitle supplies the "Dialog.wait" text in the
 * stored locale.
 */
package ru.torteza.module.input.advanced;

import i18n.LocalizedMessages;

import java.util.Locale;

import ru.torteza.app.task.Task2;
import ru.torteza.input.model.advanced.AsyncTask;

public final class TaskAdapter implements Task2 {

    private AsyncTask asyncTask;
    private Locale locale;

    public TaskAdapter(AsyncTask asyncTask, Locale locale) {
        this.asyncTask = asyncTask;
        this.locale = locale;
    }

    @Override
    public final Object execute() {
        return this.asyncTask.execute();
    }

    @Override
    public final void onComplete(Object result) {
        this.asyncTask.onResult(result);
    }

    @Override
    public final String toString() {
        // Shows only the wrapped task, not the locale.
        return "TaskAdapter{" +
                "asyncTask=" + asyncTask +
                '}';
    }

    @Override
    public final String getTitle() {
        return LocalizedMessages.get("Dialog.wait", locale);
    }

}
