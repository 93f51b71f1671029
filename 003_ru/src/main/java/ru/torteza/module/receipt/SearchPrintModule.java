/*
 * Print module that, after printing, shows a "print" screen offering a jump to search. It runs
 * BasePrintModule's flow, but finishModule shows this screen instead of ending directly. The
 * screen's actions open the search service, redirect to a service or end the module. The
 * inactivity timeout switches to AbstractPrintModule's value while a dialog waits and back to the
 * common one once printing finishes.
 */
package ru.torteza.module.receipt;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.action.Action2;
import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.AppContext;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.module.ModuleTimeouts;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.provider.ProviderType;

/**
 * Печать с экраном перехода к поиску
 */
public final class SearchPrintModule extends BasePrintModule {

    private static final String SCREEN_NAME = "print";
    private ScreenListener listener = new PrintScreenListener();
    private CommonScreen screen;
    private boolean firstShow = true;
    private volatile boolean redirected;
    /**
     * Starts at the common timeout for this module type; doPrint and onPrintFinished switch it
     * back and forth.
     */
    private int timeout = ModuleTimeouts.getInstance().getTimeout(getType());

    public SearchPrintModule(AppContext context) {
        super(context);
        try {
            screen = CommonScreenStore.getScreen(SCREEN_NAME);
        } catch (Exception ex) {
            log.error("Print module screen create exception -> " + ex.getMessage());
        }
    }

    @Override
    public final int getInactivityTimeout() {
        return timeout;
    }

    @Override
    protected final void doPrint(Environment environment) {
        super.doPrint(environment);
        // A shown dialog means the flow is waiting for the customer, so the timeout becomes 120
        // from AbstractPrintModule until onPrintFinished restores the common value.
        if (dialogShown) {
            timeout = super.getInactivityTimeout();
        }
    }

    /**
     * Показать экран Печать поиска
     */
    private void showPrintScreen(Environment environment) {
        // Shown only once per instance. On later runs, or if the screen is missing or cannot open,
        // the ending module is called directly.
        if (firstShow) {
            firstShow = false;
            if (screen != null) {
                log.info("------ Show screen: " + SCREEN_NAME);
                boolean showScreen = PaymentHelper.openSearchScreen(context, screen, new HashMap(), environment, listener);
                if (!showScreen) {
                    environment.getEndingModule().end(environment);
                }
            } else {
                log.warn("Screen not create, skip show");
                environment.getEndingModule().end(environment);
            }
        } else {
            environment.getEndingModule().end(environment);
        }
    }

    @Override
    protected final void onPrintFinished() {
        UserAction.getInstance().update();
        // Printing is done, so the common timeout applies again while the search screen is up.
        timeout = ModuleTimeouts.getInstance().getTimeout(getType());
    }

    @Override
    protected final void finishModule() {
        this.showPrintScreen(this.environment);
    }

    final class PrintScreenListener extends ScreenAdapter {

        private SearchPrintModule owner = SearchPrintModule.this;

        @Override
        public final void onAction(String type, Map<String, Object> data, Runnable cancelListener) {
            // "Search" opens the search service; any other action ends the module through the
            // ending module.
            if ("Search".equals(type)) {
                AppEnvironment.getInstance().open(ProviderType.SearchService);
            } else {
                owner.environment.getEndingModule().end(owner.environment);
            }
        }

        @Override
        public final void onRedirect(int service) {
            // Stores whether the redirect succeeded; cancel reads this to choose between ending
            // the module and running the intent.
            owner.redirected = PaymentHelper.redirectToService(service, null, owner.environment, owner.context);
        }
    }

    @Override
    public final void cancel(final Action2 intent) {
        // Before printing finishes, cancel completes it through BasePrintModule. Afterwards, a
        // cancel with an intent ends the module, unless the environment is null or a redirect
        // succeeded, in which case the intent runs. With no intent it returns to the main menu.
        if (!finished) {
            super.cancel(intent);
        } else {
            if (intent != null) {
                if (environment != null && !redirected) {
                    environment.getEndingModule().end(environment);
                } else {
                    intent.execute();
                }
            } else {
                context.returnToMainMenu();
            }
        }
    }
}
