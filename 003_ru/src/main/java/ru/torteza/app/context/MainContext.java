/*
 * Builds the terminal's runtime: a GUI shell placed in the main frame, the payment, payout, idle,
 * print, ending, menu-entry and lock modules, and a ModuleStore with its listeners. Modules
 * receive this object as their context and reach the injected print queue, server connector, fraud
 * queue and watchdog through it. Every navigation request goes through navigate, which closes any
 * popup and then picks the lock module or the menu entry module by terminal state severity. An
 * InactivityWatcher is scheduled on the supplied scheduler to cancel modules left idle.
 */
package ru.torteza.app.context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.MainFrameHolder;
import ru.torteza.app.context.handler.BarcodeListener;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.app.task.BackgroundTaskRunner;
import ru.torteza.application.CurrentModuleTypeStore;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.ValidatorJamReporter;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.timeout.InactivityWather;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.ModuleStore;
import ru.torteza.module.PaymentModuleFactory;
import ru.torteza.module.completion.CompletionModule;
import ru.torteza.module.payment.PaymentDispatcher2;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.module.ending.DefaultEndingModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.entry.MenuEntryModule;
import ru.torteza.module.entry.ServiceModule;
import ru.torteza.module.lock.LockModule;
import ru.torteza.module.lock.PinLockModule;
import ru.torteza.module.payout.PayoutModuleDispatcher;
import ru.torteza.module.payout.PayoutStarter;
import ru.torteza.module.present.PresentModule2;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.module.receipt.BasePrintModule;
import ru.torteza.module.receipt.ModuleEnvironmentHandler;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.BannerNotifier;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.fraud.PersistentOperationQueue;

public final class MainContext implements AppContext {

	private PrintQueue printerQueue;
	private QueuedServerConnector clientInterface;
	private PersistentOperationQueue fraudQueue;
	private WatchDog watchDog;
	private Shell shell;
	private BackgroundTaskRunner chequeContext;

	private PayoutStarter paymentModule;
	private SmsAgreeModule sessionModule;
	private ModuleEnvironmentHandler printModule;
	private EndingModule cashModule;
	private PaymentScreenHandler entryHandler;
	private ServiceModule entryModule;
	private LockModule checkModule;

	private ModuleStore moduleStore;
	private ExecutorService executor;
	private Logger logger;


	/**
	 * Only printerQueue, clientInterface and jammInformer are checked for null; fraudQueue and
	 * watchDog are stored as given. A null scheduler fails only at the last call, after the shell
	 * is already in the main frame.
	 */
	public MainContext(
			PrintQueue printerQueue,
			QueuedServerConnector clientInterface,
			PersistentOperationQueue fraudQueue,
			ValidatorJamReporter jammInformer,
			WatchDog watchDog,
			ScheduledExecutorService scheduler) {

		if (printerQueue == null) {
			throw new IllegalArgumentException("Нуждаюсь в PrinterQueue");
		}

		if (clientInterface == null) {
			throw new IllegalArgumentException("Нуждаюсь в ServerConnector");
		}

		if (jammInformer == null) {
			throw new IllegalArgumentException("Нуждаюсь в JammInformer");
		}

		logger = Logger.getLogger("gui");
		// With additivity off, messages on the "gui" logger are not also passed to parent
		// appenders such as the root logger's.
		logger.setAdditivity(false);

		this.printerQueue = printerQueue;
		this.clientInterface = clientInterface;
		this.fraudQueue = fraudQueue;
		this.watchDog = watchDog;

		// The shell must exist before the rest of the constructor, since the banner notifier is
		// built around it and showScreen, showWait, showDialog and navigate all use it.
		shell = ComponentFactory.getInstance().createShell();
		shell.setGuiContext(this);

		MainFrameHolder.getMainFrame().getContentPane().add(shell.getPanel());
		BannerNotifier.setDefaultInstance(new BannerNotifier(shell));
		chequeContext = new BackgroundTaskRunner(this);
		// A pool of three worker threads, handed out through getExecutor.
		executor = Executors.newFixedThreadPool(3);

		entryHandler = new PaymentDispatcher2(this);
		paymentModule = new PayoutModuleDispatcher(this);
		sessionModule = PaymentModuleFactory.createIdleModule(this);
		printModule = new BasePrintModule(this);
		cashModule = new DefaultEndingModule(this);
		// The menu entry module takes the other modules as constructor arguments, so it must be
		// built after all of them.
		entryModule = new MenuEntryModule(this, entryHandler, paymentModule, sessionModule, printModule, cashModule,
				new PresentModule2(this),
				new CompletionModule(this)
		);
		checkModule = new PinLockModule(this);


		moduleStore = new ModuleStore();

		moduleStore.addModuleListener(SafeReboot.getInstance());
		// The cast holds because entryModule was assigned a MenuEntryModule just above.
		moduleStore.addModuleListener(((MenuEntryModule) entryModule).getUserActionsListener());
		moduleStore.addModuleListener(BannerNotifier.getDefaultInstance());

		moduleStore.addModuleListener(CurrentModuleTypeStore.getInstance());
		moduleStore.addTimeoutListener(InactivityWather.getInstance());

		// Listeners named in modules.properties are registered after the built-in ones.
		loadModuleListeners();

		// The first check runs 10 seconds after construction, then every 2 seconds. The watcher
		// reads moduleStore, so the store must be built before this line.
		scheduler.scheduleAtFixedRate(new InactivityWatcher(this, moduleStore), 10, 2, TimeUnit.SECONDS);

	}


	@Override
	public final ModuleStore getModuleStore() {
		return moduleStore;
	}


	@Override
	public final QueuedServerConnector getClientInterface()
	{
		return clientInterface;
	}


	@Override
	public final PrintQueue getPrinterQueue() {
		return printerQueue;
	}


	@Override
	public final PersistentOperationQueue getFraudQueue() {
		return fraudQueue;
	}


	public final ExecutorService getExecutor() {
		return executor;
	}


	private void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}


	@Override
	public final void openIntent(Action2 intent)
	{
		// An intent alone takes the same route as the main menu, so a terminal in a severe state
		// opens the lock module instead.
		navigate(null, null, intent);
	}


	@Override
	public final void showScreen(ContentScreen screen) {
		shell.showContent(screen);
	}


	@Override
	public final void showWait(WaitScreen screen) {
		shell.showPopup(screen);
	}


	@Override
	public final void showDialog(DialogInterface dlg) {
		dlg.show(shell);
	}


	@Override
	public final Shell getShell() {
		return shell;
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
	public final void addModuleListener(Module module) {
		// Passes the module to moduleStore.openModule rather than registering a listener.
		moduleStore.openModule(module);
	}


	private void navigate(ServiceType type, MenuItem menu) {
		navigate(type, menu, null);
	}


	/**
	 * Callers set at most one argument: openMenuService passes only menu, openMenuGroup only type,
	 * openIntent only intent, and returnToMainMenu none. The log line reads "Return to main menu"
	 * for each of them.
	 */
	private void navigate(ServiceType type, MenuItem menu, Action2 intent) {

		logger.info("Return to main menu");

		// Close notifies
		shell.showPopup(null);
		// The state is read on every navigation, so a terminal whose state becomes severe is
		// locked on its next menu request.
		TerminalState ts = TerminalStateRegistry.getState();

		logger.info("Current terminal state: " + ts + ((ts.getSeverity() != 0) ? "(fatal)" : ""));

		// if terminal is broken
		if (ts.getSeverity() != 0) {
			// Here type, menu and intent are dropped; the lock module gets only the state.
			checkModule.enter(ts);
		}
		else {
			entryModule.openService(type, menu, intent);
		}
	}


	/**
	 * Reads up to ten listener class names under keys module.change.0.class to
	 * module.change.9.class in resources/modules.properties, and builds each with its no-argument
	 * constructor. The first missing index ends the scan, so with keys 0, 1 and 3 only 0 and 1
	 * load.
	 */
	private void loadModuleListeners() {

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(PathUtils.getAppHome() + "/resources/modules.properties"));
			Properties p = new Properties();
			p.load(fis);

			logger.info("Load module change listeners");

			int n = 0;
			while (n < 10) {
				String className = p.getProperty("module.change." + n + ".class");
				if (className == null) {
					break;
				}

				logger.info("  Load class: " + className);
				// A class that fails to load or construct, or that is not a ModuleTypeListener, is
				// logged and skipped, and the loop moves to the next index.
				try {
					Object o = Class.forName(className).newInstance();

					if (o instanceof ModuleTypeListener) {
						ModuleTypeListener mtl = (ModuleTypeListener) o;
						logger.info("  Add listener: " + mtl.getClass().getCanonicalName());
						moduleStore.addModuleListener(mtl);
					}
					else {
						throw new Exception("Class is not implement ModuleTypeListener");
					}
				}
				catch (Exception e) {
					logger.error("Can't create class: " + e.getMessage());
				}

				++n;
			}

		}
		catch (FileNotFoundException e) {
			// the listener configuration file is optional
		}
		catch (IOException e) {
			logger.info(e, e);
		}
		finally {
			// closeQuietly accepts null, which is the case when the file was not found.
			IOUtils.closeQuietly(fis);
		}


		// This runs whether or not the file loaded, since it follows the try block.
		BarcodeListener.setContext(this);
	}


	@Override
	public final void openMenuService(int serviceId) {

		// The visitor walks the whole menu for the item with this service id; only that item is
		// passed on, with no service type.
		MenuByServiceIdVisitor vis = new MenuByServiceIdVisitor(serviceId);
		MenuUtils.processMenu(vis);
		navigate(null, vis.getMenuItem());
	}


	@Override
	public final void openMenuGroup(int groupId) {

		// Only the service type found for the group id is used; the menu item argument stays null.
		GroupByLabelVisitor vis = new GroupByLabelVisitor(groupId);
		MenuUtils.processMenu(vis);
		navigate(vis.getServiceType(), null);
	}


	@Override
	public final void returnToMainMenu() {
		navigate(null, null);
	}


	@Override
	public final boolean isCanRedirect() {
		// True only for current module types 1 and 2. With no current module, getModule returns
		// null and this throws NullPointerException.
		return moduleStore.getModule().getType() == 1 ||
				moduleStore.getModule().getType() == 2;
	}

}
