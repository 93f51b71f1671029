/*
 * Gives snack-machine tasks their own background runner, built once per wrapper with a wait screen
 * for the given window name, or "snack" when none is given. getChequeContext returns that same
 * runner each time.
 */
package ru.torteza.module.input.snack;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.BackgroundTaskRunner;
import ru.torteza.gui.factory.ComponentFactory;

/**
 * Исполнитель задач снек-автомата со своим экраном ожидания (окно "snack" по умолчанию).
 */
final class ContextWrapper {

    private final BackgroundTaskRunner chequeContext;

    ContextWrapper(AppContext context) {
        this(context, "snack");
    }

    ContextWrapper(AppContext context, String window) {
        chequeContext = new BackgroundTaskRunner(context, ComponentFactory.getInstance().createWaitScreen(window, ""));
    }

    BackgroundTaskRunner getChequeContext() {
        return chequeContext;
    }
}
