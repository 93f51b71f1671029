/*
 * Base for payout modules: the final start method logs a localized module message, registers the
 * module as a listener on the shared AppContext, and then hands the environment to the subclass's
 * process method.
 */
package ru.torteza.module.payout;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.Environment;

public abstract class AbstractPayoutModule implements PayoutStarter {
    protected AppContext context;

    public AbstractPayoutModule(AppContext context) {
        this.context = context;
    }

    @Override
    public final void start(Environment environment) {
        Logger.getLogger("pay").info(LocalizedMessages.get("Module.payout", environment.getLocale()));
        context.addModuleListener(this);
        process(environment);
    }

    /**
     * Called by start after listener registration; subclasses choose the payout route from here.
     */
    protected abstract void process(Environment environment);

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public int getInactivityTimeout() {
        return -1;
    }

    @Override
    public void cancel(Action2 intent) {

    }
}
