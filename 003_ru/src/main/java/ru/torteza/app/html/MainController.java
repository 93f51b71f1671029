package ru.torteza.app.html;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.MainFrameHolder;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.MainContext;
import ru.torteza.app.html.connector.model.ConnectorCallback;
import ru.torteza.app.html.connector.websocket.WebSocketServer;
import ru.torteza.app.html.connector.utils.ModemInfoTask;
import ru.torteza.app.task.BackgroundTaskRunner;
import ru.torteza.application.CommandLauncher;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.ValidatorJamReporter;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.cash.control.CashManager;
import ru.torteza.gui.component.BaseFrame;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.StatusListener;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.fraud.PersistentOperationQueue;
import ru.torteza.system.util.net.BooleanListener;
import ru.torteza.system.util.net.IntListener;

/**
 * The kiosk's controller: it holds the main window and the screens (a MainContext with all its
 * modules) and is the context that input modules, collection handlers and the problem handler
 * work through. It also listens to the bill acceptor, print queue and server statuses, and when
 * one changes while the current module may be left, it goes back to the main menu, where the
 * terminal state decides between the menu and the lock screen.
 */
public final class MainController implements AppContext, ValidatorStatusListener, StatusListener,
        BooleanListener, IntListener {

    private final Logger logger = Logger.getLogger("gui");
    private final CashManager cashManager;
    private final WatchDog watchDog;
    private final ModemInfoTask modemUtils;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final PrintQueue printQueue;
    private final QueuedServerConnector clientConnector;
    /** The window, the screens and their task runner; null for the HTML front end, whose screens are the browser's. */
    private final JFrame mainFrame;
    private final MainContext context;
    /** The HTML front end's handlers; null for the Swing kiosk. */
    private final HtmlController connector;
    private final ModuleStore moduleStore;
    private final BackgroundTaskRunner chequeContext;
    private CommandLauncher commandLauncher;
    private SafeReboot safeReboot;
    private MoneyCollector cashCollectionHandler;
    private MoneyCollector coinCollectionHandler;

    private ValidatorStatus validatorStatus;
    private PrinterStatus printerStatus;
    private Boolean networkOn;
    private Integer remoteStatus;

    public MainController(CashManager cashManager, PrintQueue printQueue, QueuedServerConnector clientConnector,
            ValidatorJamReporter jamInformer, WatchDog watchDog, ModemInfoTask modemUtils) {
        this(cashManager, printQueue, clientConnector, jamInformer, watchDog, modemUtils, false);
    }

    /**
     * With htmlFrontEnd the requests of the browser client (WebSocket) are served and no window is
     * built; otherwise the Swing window with its screens.
     */
    public MainController(CashManager cashManager, PrintQueue printQueue, QueuedServerConnector clientConnector,
            ValidatorJamReporter jamInformer, WatchDog watchDog, ModemInfoTask modemUtils, boolean htmlFrontEnd) {
        this.cashManager = cashManager;
        this.watchDog = watchDog;
        this.modemUtils = modemUtils;
        this.printQueue = printQueue;
        this.clientConnector = clientConnector;
        if (htmlFrontEnd) {
            mainFrame = null;
            context = null;
            moduleStore = new ModuleStore();
            chequeContext = null;
            connector = new HtmlController(this, WebSocketServer.getInstance(), clientConnector);
            return;
        }
        connector = null;
        // The screens are built into the main window, so the window comes first.
        if (MainFrameHolder.getMainFrame() == null) {
            MainFrameHolder.setMainFrame(new BaseFrame());
        }
        mainFrame = MainFrameHolder.getMainFrame();
        // No fraud queue is configured for the kiosk; the modules work without one.
        context = new MainContext(printQueue, clientConnector, null, jamInformer, watchDog, scheduler);
        moduleStore = context.getModuleStore();
        chequeContext = context.getChequeContext();
    }

    /**
     * Shows the main window and opens the main menu (or the lock screen); for the HTML front end it
     * starts the WebSocket server.
     */
    public final void start() {
        if (connector != null) {
            WebSocketServer.getInstance().start(8000);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrame.setVisible(true);
                context.returnToMainMenu();
            }
        });
    }

    public final void shutdown() {
        scheduler.shutdownNow();
        if (connector != null) {
            WebSocketServer.getInstance().stop();
            connector.shutdown();
            return;
        }
        context.getExecutor().shutdownNow();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrame.dispose();
            }
        });
    }

    /**
     * The HTML front end's callback; null for the Swing kiosk.
     */
    public final ConnectorCallback getConnector() {
        return connector;
    }

    public final void setCommandLauncher(CommandLauncher commandLauncher) {
        this.commandLauncher = commandLauncher;
    }

    public final void setSafeReboot(SafeReboot safeReboot) {
        this.safeReboot = safeReboot;
    }

    public final void setCollectionHandlers(MoneyCollector cashCollectionHandler, MoneyCollector coinCollectionHandler) {
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
        if (connector != null) {
            connector.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
        }
    }

    private void stateChanged(String what) {
        logger.info("Controller: " + what);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (context != null && context.getModuleStore().getModule() != null && context.isCanRedirect()) {
                    context.returnToMainMenu();
                }
            }
        });
    }

    // Bill acceptor status
    @Override
    public final void update(ValidatorStatus status) {
        if (status != validatorStatus) {
            validatorStatus = status;
            stateChanged("validator status " + status);
        }
    }

    // Print queue status
    @Override
    public final void update(DeviceClass deviceClass, PrinterStatus status) {
        if (status != null && !status.equals(printerStatus)) {
            printerStatus = status;
            stateChanged(deviceClass + " status " + status);
        }
    }

    @Override
    public final void errorEvent(String description) {
        logger.error("Controller: printer error " + description);
    }

    // Network state
    @Override
    public final void update(boolean isOn) {
        if (networkOn == null || networkOn != isOn) {
            networkOn = isOn;
            stateChanged("network " + (isOn ? "on" : "off"));
        }
    }

    // Server (remote) status
    @Override
    public final void update(int value) {
        if (remoteStatus == null || remoteStatus != value) {
            remoteStatus = value;
            stateChanged("remote status " + value);
        }
    }

    // The screens exist only in the Swing kiosk: for the HTML front end the calls that show or
    // open one have nothing to show.
    @Override
    public final ModuleStore getModuleStore() {
        return moduleStore;
    }

    @Override
    public final void openMenuService(int serviceId) {
        if (context != null) {
            context.openMenuService(serviceId);
        }
    }

    @Override
    public final void openMenuGroup(int menuId) {
        if (context != null) {
            context.openMenuGroup(menuId);
        }
    }

    @Override
    public final void returnToMainMenu() {
        if (context != null) {
            context.returnToMainMenu();
        }
    }

    @Override
    public final void openIntent(Action2 action) {
        if (context != null) {
            context.openIntent(action);
        }
    }

    @Override
    public final QueuedServerConnector getClientInterface() {
        return clientConnector;
    }

    @Override
    public final PrintQueue getPrinterQueue() {
        return printQueue;
    }

    @Override
    public final PersistentOperationQueue getFraudQueue() {
        return context == null ? null : context.getFraudQueue();
    }

    @Override
    public final Shell getShell() {
        return context == null ? null : context.getShell();
    }

    @Override
    public final WatchDog getWatchDog() {
        return watchDog;
    }

    @Override
    public final BackgroundTaskRunner getChequeContext() {
        return chequeContext;
    }

    @Override
    public final void addModuleListener(Module m) {
        if (context != null) {
            context.addModuleListener(m);
        }
    }

    @Override
    public final void showScreen(ContentScreen screen) {
        if (context != null) {
            context.showScreen(screen);
        }
    }

    @Override
    public final void showWait(WaitScreen screen) {
        if (context != null) {
            context.showWait(screen);
        }
    }

    @Override
    public final void showDialog(DialogInterface dlg) {
        if (context != null) {
            context.showDialog(dlg);
        }
    }

    @Override
    public final boolean isCanRedirect() {
        return context == null || context.isCanRedirect();
    }
}
