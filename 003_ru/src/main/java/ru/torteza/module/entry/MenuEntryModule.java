/*
 * Shows the service menu screen and routes menu and application events to the payment, payout,
 * processing, print and other modules given to the constructor. The constructor chains five menu
 * listeners, each wrapping the one before, and sets the outermost on the screen; MenuCallbacks
 * sits innermost and hands selections to PaymentOperations. openService sets the locale and sound,
 * then builds the menu on the AWT event thread via openMenu, which then opens the given menu item
 * or a default service. AppCallbacks lets the rest of the application open providers, menu items
 * or service groups on this menu.
 */
package ru.torteza.module.entry;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.application.EmptyUserActionsListener;
import ru.torteza.application.PayMenuListener;
import ru.torteza.application.PaymentDelayMenuListener;
import ru.torteza.application.PaymentMenuListener;
import ru.torteza.application.PaymentMenuListener2;
import ru.torteza.application.WarningMenuListener;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.completion.EnvironmentModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.payback.PaybackModule;
import ru.torteza.module.payback.ReinitableModule;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.module.payout.PayoutStarter;
import ru.torteza.module.present.Presentable;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.module.receipt.ModuleEnvironmentHandler;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.app.DefaultAppListener;

public final class MenuEntryModule extends ServiceModule {

    private static final Logger log = Logger.getLogger("gui");

    private final AppContext appContext;
    private final PaymentScreenHandler paymentModule;
    private final SmsAgreeModule processingModule;
    private final ModuleEnvironmentHandler printModule;
    private final PayoutStarter payoutModule;
    private final EndingModule endingModule;
    private final Presentable presentModule;
    private final EnvironmentModule completiveModule;

    private final EmptyUserActionsListener userActionsListener;

    /**
     * Null until openService first runs; read by every dispatch to PaymentOperations.
     */
    private Locale locale;

    private final MenuScreen menuScreen;
	/**
	 * Innermost listener of the chain; it turns menu selections into PaymentOperations calls.
	 */
	private final MenuCallbacks menuCallbacks;
    private final PaymentMenuListener providerRouter;
    /**
     * AppCallbacks sends menu items and string actions here, so they enter the chain below its two
     * outermost listeners.
     */
    private final PaymentDelayMenuListener serviceRouter;
    private final WarningMenuListener menuActions;
    private final PayMenuListener navigationRouter;
    private final PaymentMenuListener2 menuCoordinator;
    private final ReinitableModule eventBridge;
	
    public MenuEntryModule(
            AppContext context, PaymentScreenHandler paymentModule, PayoutStarter payoutModule,
            SmsAgreeModule processingModule, ModuleEnvironmentHandler printModule,
            EndingModule endingModule, Presentable presentModule, EnvironmentModule completiveModule) {

		this.appContext = context;
        this.paymentModule = paymentModule;
        this.payoutModule = payoutModule;
        this.processingModule = processingModule;
        this.printModule = printModule;
        this.endingModule = endingModule;
        this.presentModule = presentModule;
        this.completiveModule = completiveModule;

        eventBridge = new PaybackModule(context);

		// Registers AppCallbacks so application-wide open requests reach this module.
		AppEnvironment.getInstance().addListener(new AppCallbacks());

        menuScreen = ComponentFactory.getInstance().createMenu();
		this.menuCallbacks = new MenuCallbacks();
		// Each listener wraps the one built just before it: WarningMenuListener around
		// menuCallbacks, then PaymentMenuListener, PaymentDelayMenuListener, PayMenuListener and
		// PaymentMenuListener2, which the screen uses. The order is fixed because each constructor
		// needs the previous listener.
		menuActions = new WarningMenuListener(context, menuCallbacks);
		providerRouter = new PaymentMenuListener(context, menuActions);
		serviceRouter = new PaymentDelayMenuListener(context, providerRouter);
		navigationRouter = new PayMenuListener(context, serviceRouter);
		menuCoordinator = new PaymentMenuListener2(context, navigationRouter);
		menuScreen.setListener(menuCoordinator);

        this.userActionsListener = new EmptyUserActionsListener(context.getClientInterface());
    }

	@Override
	public final void restore() {
        // Pending card operations are cancelled before the menu is shown again, as openService
        // also does; the menu is not rebuilt here.
        PaymentHelper.cancelCardOperations();
        (KeyboardDevice.getInstance()).getKeyboardState();

        menuScreen.restore();
        appContext.showScreen(menuScreen);
        appContext.addModuleListener(this);
	}

    /**
     * Takes the locale from PaymentHelper for sound, dialogs and the listener chain, plays the
     * greeting, then builds the menu. Building must run on the AWT event thread, so it runs
     * directly when already there and is queued with invokeLater otherwise; in the queued case
     * this method returns before the menu appears.
     */
    @Override
    public final void openService(final ServiceType st, final MenuItem mi, final Action2 intent) {
        PaymentHelper.cancelCardOperations();
        (KeyboardDevice.getInstance()).getKeyboardState();

        // Get locale
        locale = PaymentHelper.getLocale();
        SoundPlayer.getInstance().setLocale(locale);
        SoundPlayer.getInstance().play("hello.mp3");
        DC.setLocale(locale);
		// Passes the locale in Locale.toString form, for example "ru_RU".
		menuCoordinator.onLangSelection(locale.toString());

		if (EventQueue.isDispatchThread()) {
        	openMenu(st, mi, intent);
		} else {
			EventQueue.invokeLater(new Runnable() {
			
				@Override
				public final void run() {
					openMenu(st, mi, intent);
				}
			
			});
		}
	}

	/**
	 * Builds MenuParams from reference data and the session, then shows the menu at its root
	 * layer. If any step throws, an error dialog appears, yet listener registration and the
	 * follow-up opening below still run.
	 */
	private void openMenu(ServiceType st, MenuItem mi, Action2 intent) {
        MenuParams mp;
		try {
			ReferenceManager refm = ReferenceManager.getInstance();

			Keeper ck = Session.getInstance().getCurrentKeeper();
			// No keeper gives null change; otherwise its sum goes to the menu with
			// ChangeTimeoutTask's cancel timeout.
			Sum change = ck==null? null: ck.getSum();

			mp = new MenuParams();
			mp.setMenu(refm.getMenu());
			mp.setStates(refm.getMenuItemStates());
			mp.setDealer(refm.getDealer());
			mp.setContacts(refm.getContacts());
			mp.setPoint(refm.getPoint());
			mp.setPointOptions(refm.getPointOptions());
			mp.setLocale(locale);
			mp.setChange(change);
			mp.setChangeTimeout(ChangeTimeoutTask.getCancelTimeout());
			mp.setStartGroup(st);
			mp.setIntentType(intent!=null ? Integer.valueOf(intent.getType()) : null);

			menuScreen.setMenu(mp);
            menuScreen.toRootLayer();
			appContext.showScreen(menuScreen);
		} catch(Exception ex) {
			log.error("Can't get menu", ex);
            PaymentHelper.showErrorDialog(
                    appContext, 30,
                    LocalizedMessages.get("Module.entry.create.menu"),
                    null);
            log.error(ex,ex);
		}

		appContext.addModuleListener(this);

        // A given menu item takes precedence; the default service is tried only when mi is null.
        if (mi != null) {
            menuCallbacks.onUserAction(mi, null);
        } else {
            openDefaultService();
        }
    }

    /**
     * Opens the menu item for each state marked DefaultService, so several such states open
     * several items in turn. Any exception is swallowed, leaving nothing further opened.
     */
    private void openDefaultService() {
        MenuItemState[] states;
        try {
            if ((states=ReferenceManager.getInstance().getMenuItemStates()) != null) {
                for (MenuItemState mis: states) {
                    if (ButtonStatus.DefaultService.equals(mis.getButtonStatus())) {
                        Keeper keeper = Session.getInstance().getCurrentKeeper();
                        // Non-empty change blocks every default service; the loop continues, but
                        // each later match fails this same check.
                        if (keeper != null && keeper.getSum() != null && !keeper.getSum().isEmpty()) {
                            log.info("Can't open default service: Keeper is not empty");
                            continue;
                        }

                        MenuByServiceIdVisitor visitor;
                        // Searches the menu by service id with false as the visitor's second
                        // argument; when no item matches, nothing opens.
                        MenuUtils.processMenu(visitor = new MenuByServiceIdVisitor(mis.getServiceId(), false));
                        if (visitor.getMenuItem() != null) {
                            log.info("Open default service: "+visitor.getMenuItem().getService().getName());
                            menuCallbacks.onUserAction(visitor.getMenuItem(), null);
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    public final EmptyUserActionsListener getUserActionsListener() {
        return userActionsListener;
    }
	
	/**
	 * Holds the outer module and forwards selections to PaymentOperations together with all
	 * collaborating modules.
	 */
	final class MenuCallbacks implements MenuListener {
	
	    private MenuEntryModule module;
		
		private MenuCallbacks() {
			module = MenuEntryModule.this;
		}
		
	    @Override
	    public final void onUserAction(MenuItem menuItem, Map<String, Object> data) {
            // The flag is true when bit 0 of the terminal state flags is set: flags 5 gives 5 & 1
            // = 1, so true, while flags 4 gives 0, so false.
            PaymentOperations.runModuleByMenuItem(menuItem, module.appContext, module.locale, module,
                    module.paymentModule, module.payoutModule, module.processingModule, module.printModule,
                    module.endingModule, module.eventBridge, module.presentModule, module.completiveModule,
                    ( TerminalStateRegistry.getState().getFlags() & 1 ) > 0, data, null);
	    }
		
	    /**
	     * Splits lang on underscores: "en_US" gives Locale("en", "US"), while "en" keeps the
	     * current country, so with ru_RU active it becomes Locale("en", "RU"). The new locale also
	     * goes to sound and dialogs and is returned.
	     */
	    @Override
	    public final Locale onLangSelection(String lang) {
            log.info("Set lang: "+lang);
            String[] split = lang.split("_");
            module.locale = new Locale(split[0],
                    (split.length>1? split[1]: module.locale.getCountry()));

            SoundPlayer.getInstance().setLocale(module.locale);
            DC.setLocale(module.locale);

            return module.locale;
	    }
		
	    @Override
	    public final void onRedirect(int serviceId) {
	    }
		
	    /**
	     * Same dispatch as the menu-item case but chosen by provider type, with no data.
	     */
	    @Override
	    public final void onProvider(ProviderType type) {
            log.info("Open provider: "+type);
            PaymentOperations.runModuleByProvider(type, module.appContext, module.locale, module,
                    module.paymentModule, module.payoutModule, module.processingModule, module.printModule,
                    module.endingModule, module.eventBridge, module.presentModule, module.completiveModule,
                    ( TerminalStateRegistry.getState().getFlags() & 1 ) > 0, null, null);
	    }
		
	    /**
	     * Handles two actions: "complaint" opens the service whose id is configured under
	     * Service.complaint.id, and "menu-screen-exit" counts a screen exit on the user actions
	     * listener; any other action is ignored.
	     */
	    @Override
	    public final void onUserAction(String action) {
	    	
            if ("complaint".equals(action)) {
            	
                Integer id;
                // A missing id or an id with no menu item only logs an error; nothing opens.
                if ( (id=AppDefaults.getInstance().getIntegerValue("Service.complaint.id")) == null) {
                    log.error( "ID of complaint service not set" );
                } else {
                    MenuByServiceIdVisitor visitor;
                    MenuUtils.processMenu(visitor = new MenuByServiceIdVisitor(id.intValue()));
                    if (visitor.getMenuItem() == null) {
                        log.error("Can't find service with CODE = "+id);
                        return;
                    }
                    // Goes through the menu-item dispatch, so a complaint runs like any other
                    // selected service.
                    onUserAction(visitor.getMenuItem(), null);
                }
                
            } else if ("menu-screen-exit".equals(action)) {
                module.userActionsListener.incScreenOpen();
			}
	    	
	    }
	
	}
	
	/**
	 * Registered with AppEnvironment in the constructor; lets other code open a provider, a menu
	 * item, a labelled group or a service type on this module's menu.
	 */
	final class AppCallbacks extends DefaultAppListener {
	
	    private MenuEntryModule module;
		
		private AppCallbacks() {
			module = MenuEntryModule.this;
		}

	    @Override
	    public final void open(ProviderType type, Map<String, Object> data) {
            log.info("Open provider: " + type);
        	PaymentOperations.runModuleByProvider(type, module.appContext, module.locale, module,
        			module.paymentModule, module.payoutModule, module.processingModule, module.printModule,
        			module.endingModule, module.eventBridge, module.presentModule, module.completiveModule,
        			( TerminalStateRegistry.getState().getFlags() & 1 ) > 0, data, null);
        }

	    @Override
	    public final void open(ProviderType type) {
        	open(type, null);
        }

	    /**
	     * Menu items enter the listener chain at serviceRouter rather than calling menuCallbacks
	     * directly.
	     */
	    @Override
	    public final void open(MenuItem menuItem) {
        	log.info("Open menuItem: "+menuItem);
        	module.serviceRouter.onUserAction(menuItem, null);
        }

    	@Override
    	public final void open(MenuItem menuItem, Map<String, Object> data) {
        	log.info("Open menuItem: "+menuItem+" "+data);
        	module.serviceRouter.onUserAction(menuItem, data);
        }

        /**
         * Switches to the group found for the label only when the keeper holds no change; a null
         * label, non-empty change or unmatched label does nothing.
         */
        @Override
        public final void open(Integer label) {
        	
            if (label != null) {
                Keeper ck = Session.getInstance().getCurrentKeeper();
                Sum change = ck==null? null: ck.getSum();

                if (change == null || change.isEmpty()) {
                	GroupByLabelVisitor visitor;
                    MenuUtils.processMenu(visitor=new GroupByLabelVisitor(label.intValue()));
                    
                    if (visitor.getServiceType() != null) {
						try {
							// A failed switch shows the same error dialog that openMenu uses.
							module.menuScreen.toServiceType(visitor.getServiceType());
							module.appContext.showScreen(module.menuScreen);
						} catch(Exception ex) {
							PaymentHelper.showErrorDialog(
									module.appContext, 30, 
									LocalizedMessages.get("Module.entry.create.menu"),
									null
							);
							log.error(ex, ex);
						}
						
                    }
                }
            }
            
        }

	    /**
	     * Like open(Integer), but with a known service type and no check of the keeper's change.
	     */
	    @Override
	    public final void open(ServiceType serviceType) {
			try {
				module.menuScreen.toServiceType(serviceType);
				module.appContext.showScreen(module.menuScreen);
			} catch(Exception ex) {
				PaymentHelper.showErrorDialog(
						module.appContext, 30, 
						LocalizedMessages.get("Module.entry.create.menu"),
						null
				);
				log.error(ex, ex);
			}
	    }
	
	    /**
	     * Only logs; this module's locale field is left unchanged here.
	     */
	    @Override
	    public final void onLocaleChanged(Locale locale) {
            log.info("Set locale: "+locale);
	    }

        @Override
        public final void onUserAction(String action) {
            module.serviceRouter.onUserAction(action);
        }

	}

}
