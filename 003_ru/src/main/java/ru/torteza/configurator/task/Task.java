package ru.torteza.configurator.task;

/**
 * A job that TaskExecutor runs off the GUI thread under a wait box showing its title: execute
 * runs in the background, and its result (or the Throwable it threw) is handed to onResult on the
 * GUI thread.
 */
public abstract class Task {
    private final String title;

    /**
     * A task without a title: the wait box shows no text.
     */
    public Task() {
        this("");
    }

    public Task(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract Object execute() throws Exception;

    public abstract void onResult(Object result);
}
