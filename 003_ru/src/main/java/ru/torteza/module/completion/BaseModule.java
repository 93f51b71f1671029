/*
 * Base for modules started with an Environment: start logs a localized message, registers the
 * module as a listener with the app context, then hands over to the subclass's onStart.
 */
package ru.torteza.module.completion;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.Environment;

public abstract class BaseModule implements EnvironmentModule {

    protected AppContext context;

    public BaseModule(AppContext context) {
        this.context = context;
    }

    @Override
    public final void start(final Environment environment) {

        Logger.getLogger("pay").info(LocalizedMessages.get("Module.completive", environment.getLocale()));
        context.addModuleListener(this);
        onStart(environment);
    }

    protected abstract void onStart(Environment environment);

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public int getInactivityTimeout() {
        return -1;
    }

    @Override
    public void cancel(Action2 actionOnCancel) {
        //do nothing
    }
}
