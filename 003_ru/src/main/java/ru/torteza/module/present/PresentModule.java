/*
 * Base for modules that show an operation's result. present logs a localized entry in the "pay"
 * log and registers the module as a listener on the shared context. It then hands off to the
 * subclass's doPresent.
 */
package ru.torteza.module.present;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.Environment;

/**
 * Показ результата операции
 */
public abstract class PresentModule implements Presentable {

    protected AppContext context;

    public PresentModule(AppContext context) {
        this.context = context;
    }

    /**
     * present is final, so every subclass gets the logging and listener registration before its
     * own doPresent runs.
     */
    @Override
    public final void present(Environment environment) {
        Logger.getLogger("pay").info(LocalizedMessages.get("Module.present", environment.getLocale()));
        context.addModuleListener(this);
        doPresent(environment);
    }

    protected abstract void doPresent(Environment environment);

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public int getInactivityTimeout() {
        return -1;
    }

    @Override
    public void cancel(final Action2 intent) {
    }
}
