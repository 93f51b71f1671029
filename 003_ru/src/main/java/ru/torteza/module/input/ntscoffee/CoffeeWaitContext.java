/*
 * Wraps another AppContext for coffee screens. Every call goes to the wrapped context, except
 * getChequeContext, which returns a BackgroundTaskRunner built once in the constructor. That
 * runner combines the wrapped context with a wait screen created for the given window name, which
 * is "coffee" by default.
 */
package ru.torteza.module.input.ntscoffee;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.BackgroundTaskRunner;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.fraud.PersistentOperationQueue;

/**
 * Passes every call to the wrapped context except getChequeContext. That one returns a runner bound
 * to this context's own wait screen.
 */
public class CoffeeWaitContext implements AppContext {

    /**
     * The runner is created once per wrapper, so every getChequeContext call returns the same
     * object.
     */
    private BackgroundTaskRunner waitContext;
    private AppContext context;

    public CoffeeWaitContext(AppContext context) {
	this(context, "coffee");
    }

    public CoffeeWaitContext(AppContext context, String window) {
        this.context = context;
        // The wait screen is created here from the window name, so whoever runs tasks through
        // getChequeContext gets this window's wait screen.
        waitContext =
            new BackgroundTaskRunner(context, ComponentFactory.getInstance().createWaitScreen(window, ""));
    }

    @Override
    public final void returnToMainMenu() {
        context.returnToMainMenu();                
    }

    @Override
    public final void openIntent(Action2 action) {
        context.openIntent(action);
    }

    @Override
    public final void addModuleListener(Module module) {
        context.addModuleListener(module);
    }

    @Override
    public final ModuleStore getModuleStore() {
        return context.getModuleStore();
    }

    @Override
    public final QueuedServerConnector getClientInterface() {
        return context.getClientInterface();
    }

    @Override
    public final PrintQueue getPrinterQueue() {
        return context.getPrinterQueue();
    }

    @Override
    public final PersistentOperationQueue getFraudQueue() {
        return context.getFraudQueue();
    }

    @Override
    public final Shell getShell() {
        return context.getShell();
    }

    @Override
    public final WatchDog getWatchDog() {
        return context.getWatchDog();
    }

    @Override
    public final BackgroundTaskRunner getChequeContext() {
        return waitContext;
    }

    /**
     * showScreen, showWait, showDialog and isCanRedirect are the only methods not declared final,
     * so only these can be overridden in a subclass.
     */
    @Override
    public void showScreen(ContentScreen screen) {
        context.showScreen(screen);
    }

    @Override
    public void showWait(WaitScreen screen) {
        context.showWait(screen);
    }

    @Override
    public void showDialog(DialogInterface dialog) {
        context.showDialog(dialog);
    }

    @Override
    public final void openMenuService(int sid) {
        context.openMenuService(sid);
    }

    @Override
    public final void openMenuGroup(int mid) {
        context.openMenuGroup(mid);
    }

    @Override
    public boolean isCanRedirect() {
        return context.isCanRedirect();
    }
}
