package ru.torteza.module.search;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.Environment;

/**
 * Асбтрактный класс для реализации произвольного экрана в роли модуля
 */
public abstract class ScreenModule implements Module {

    private AppContext context;

    protected ScreenModule(AppContext context) {
        this.context = context;
    }

    @Override
    public final void start(Environment environment) {
        // The environment is not used; this module is handed to the context, and subclasses draw
        // the screen in execute.
        context.addModuleListener(this);
    }

    /**
     * Непосредственно в этом методе реализуется показ всего
     */
    protected abstract void execute();

    @Override
    public void cancel(Action2 intent) {
        // Cancelling runs the given intent at once, with no confirmation step.
        intent.execute();
    }

    @Override
    public int getInactivityTimeout() {
        return 90;
    }

    @Override
    public int getType() {
        return 8;
    }
}
