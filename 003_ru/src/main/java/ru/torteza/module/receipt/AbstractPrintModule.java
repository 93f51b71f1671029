/*
 * Base for printing modules. bindEnvironment logs a localized entry in the "pay" log, registers
 * the module as a context listener and then calls the subclass's doPrint. The module reports type
 * 11 and an inactivity timeout of 120, and cancel does nothing at this level.
 */
package ru.torteza.module.receipt;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.Environment;

public abstract class AbstractPrintModule implements ModuleEnvironmentHandler {

    protected AppContext context;

    public AbstractPrintModule(AppContext context) {
        this.context = context;
    }

    @Override
    public final void bindEnvironment(Environment environment) {
        Logger.getLogger("pay").info(LocalizedMessages.get("Module.print", environment.getLocale()));
        context.addModuleListener(this);
        doPrint(environment);
    }

    protected abstract void doPrint(Environment environment);

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public int getInactivityTimeout() {
        return 120;
    }

    @Override
    public void cancel(final Action2 intent) {
    }
}
