/*
 * Print module that can first show a "print" screen before printing. On the first doPrint with
 * Module.print.delay above zero and the screen loaded, it opens the screen and defers printing
 * until the screen reports a redirect. Later calls, or a screen that fails to load or open, print
 * at once through BasePrintModule. A redirect picked on the screen is remembered and carried out
 * by finishModule after printing; otherwise the ending module is called.
 */
package ru.torteza.module.receipt;

import java.util.HashMap;

import ru.torteza.action.Action2;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.module.ModuleTimeouts;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;

/**
 * Печать с предварительным показом экрана
 */
public final class DelayedPrintModule extends BasePrintModule {

    /**
     * Static, so it is read once for the class. The default 0 turns the screen off and keeps the
     * common timeout.
     */
    private static final int printDelay = AppDefaults.getInstance().getIntegerValue("Module.print.delay", 0);
    private static final String SCREEN_NAME = "print";
    private ScreenListener listener = new RedirectListener2();
    private CommonScreen screen;
    /**
     * Never reset, so only the first doPrint on an instance can show the screen.
     */
    private boolean firstShow = true;
    private volatile boolean redirected;
    private int redirectService;

    public DelayedPrintModule(AppContext context) {
        super(context);
        try {
            screen = CommonScreenStore.getScreen(SCREEN_NAME);
        } catch (Exception ex) {
            log.error("Print module screen create exception -> " + ex.getMessage());
        }
    }

    @Override
    protected final void doPrint(Environment environment) {
        this.environment = environment;
        if (printDelay > 0 && firstShow) {
            firstShow = false;
            if (screen != null) {
                log.info("------ Show screen: " + SCREEN_NAME);
                // If openSearchScreen returns false, printing starts right away instead of waiting
                // for a redirect.
                boolean showScreen = PaymentHelper.openSearchScreen(context, screen, new HashMap(), environment, listener);
                if (!showScreen) {
                    super.doPrint(environment);
                }
            } else {
                log.warn("Screen not create, skip show");
                super.doPrint(environment);
            }
        } else {
            super.doPrint(environment);
        }
    }

    @Override
    public final int getInactivityTimeout() {
        // With a delay set, the delay itself is the inactivity timeout; for example,
        // Module.print.delay 30 gives 30. Otherwise the common timeout for this module type is
        // used.
        return printDelay > 0 ? printDelay : ModuleTimeouts.getInstance().getTimeout(getType());
    }

    /**
     * Показать экран Печать
     */
    private void showPrintScreen(Environment environment) {
        if (printDelay > 0 && firstShow) {
            firstShow = false;
            if (screen != null) {
                log.info("------ Show screen: " + SCREEN_NAME);
                boolean showScreen = PaymentHelper.openSearchScreen(context, screen, new HashMap(), environment, listener);
                if (!showScreen) {
                    super.doPrint(environment);
                }
            } else {
                log.warn("Screen not create, skip show");
                super.doPrint(environment);
            }
        } else {
            super.doPrint(environment);
        }
    }

    @Override
    protected final void finishModule() {
        // A redirect is tried only when the screen reported one. If redirectToService returns
        // false, the ending module is called instead.
        if (redirected && PaymentHelper.redirectToService(redirectService, null, environment, context)) {
            //успешно перешли
        } else {
            environment.getEndingModule().end(environment);
        }
    }

    final class RedirectListener2 extends ScreenAdapter {

        private DelayedPrintModule owner = DelayedPrintModule.this;

        @Override
        public final void onRedirect(int service) {
            // The target is stored before printing starts so that finishModule, reached at the end
            // of completePrint, redirects to it. BasePrintModule's doPrint is called directly, so
            // the delay check is not repeated.
            owner.redirected = true;
            owner.redirectService = service;
            DelayedPrintModule.super.doPrint(owner.environment);
        }
    }

    @Override
    public final void cancel(final Action2 intent) {
        // Before printing finishes, cancel completes it through BasePrintModule. Afterwards it
        // either runs the intent or, with no intent, returns to the main menu.
        if (!finished) {
            super.cancel(intent);
        } else {
            if (intent != null) {
                // After finishing, finishModule has already redirected or handed the payment to the
                // ending module, so a cancel with an intent runs the intent.
                intent.execute();
            } else {
                context.returnToMainMenu();
            }
        }
    }
}
