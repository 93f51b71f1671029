/*
 * Ends the whole program with exit status 25 as soon as the module starts, so it never shows a
 * screen; _createSSD throws UnsupportedOperationException and _restore does nothing.
 */
package ru.torteza.module.input.exit;

import ru.torteza.app.context.AppContext;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;

public final class ExitModule extends AbstractInputModule {

    public ExitModule(final AppContext context) {
        super(context);
    }

    @Override
    protected final void _start(final Environment env, final Restorable parent)
            throws DescriptionException, ModuleInitException {
        // System.exit does not return; shutdown hooks run and then the JVM stops.
        System.exit(25);
    }

    @Override
    protected final SumScreenDescription _createSSD(final Environment env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final void _restore() {
    }
}
