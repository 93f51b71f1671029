/*
 * Runs the terminal's service menu. _start shows a login screen; a successful login lets initTabs
 * rebuild the admin screen's tabs and buttons from that user's permissions and then show it.
 * Button presses reach the inner LocalAdminListener. It confirms risky actions with dialogs, sends
 * documents to the printer queue, and hands server, modem and fiscal calls to the task executor as
 * Task objects whose onResult shows a dialog. Status callbacks store the latest device and network
 * state in fields, and updateStates and refreshNetworkInfo copy that state into the states panel
 * on the Swing event thread.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JTabbedPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.DeviceSummary;
import ru.torteza.app.FrameStore;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.application.QueueAgentListener;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.application.collection.DenominationComparator;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.screen.ScreenPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hardware.currency.SumFormatter;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.admin.log.LimitLinesDocumentListener;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.admin.panels.CashDispenserPanel;
import ru.torteza.module.input.admin.panels.CashPanel;
import ru.torteza.module.input.admin.panels.CoffeMachinePanel;
import ru.torteza.module.input.admin.panels.DepotPanel;
import ru.torteza.module.input.admin.panels.KkmOnlinePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.LogPanel;
import ru.torteza.module.input.admin.panels.MainPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;
import ru.torteza.module.input.depot.LatestRentsTask;
import ru.torteza.module.input.depot.Rent;
import ru.torteza.module.input.depot.RentByDateTask;
import ru.torteza.module.input.depot.RentCreateTask;
import ru.torteza.module.input.ntscoffee.CoffeeMachineUtil;
import ru.torteza.module.input.ntscoffee.FullnessStatusTask;
import ru.torteza.module.input.ntscoffee.FullnessUpdateTask;
import ru.torteza.module.input.ntscoffee.MakeFastDrinkTask;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.Store;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceLoader;
import ru.torteza.system.util.UsersUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.system.util.os.OsException;

/**
 * Implements several observer and listener interfaces so the validator, printer, remote-status and
 * network layers can push state in. The validator, printer and remote callbacks redraw the states
 * panel only when the new value differs from the stored one. The network callback only updates
 * counters, which are drawn later by refreshNetworkInfo.
 */
public class AdminInputModule extends BaseInputModule implements NetObserver,RemoteStatusObserver,PrinterStatusObserver, ValidatorStatusListener,ModuleTypeListener {
    /**
     * Map key under which onFillCoinHopper hands the logged-in service user to the coin hopper
     * provider.
     */
    public static final String MENU_USER_KEY="menu-user";
        /**
     * Холдлер для управления инкассацией
     */
    private MoneyCollectionHandler cashCollectionHandler;
    /**
     * Coin counterpart of cashCollectionHandler; both are set together by setCollectionHandlers.
     * initTabs reads both boxes on every successful login, so both handlers must be set before a
     * user logs in.
     */
    private MoneyCollectionHandler coinCollectionHandler;
    /**
     * Экран сервурного меню
     */
    private BaseAdminScreen adminScreen;
    /**
     * Optional window helper; every use in this class checks it for null first, so leaving it
     * unset only skips the minimise and on-top adjustments.
     */
    private FrameMaximizer frameMaximizer;
    /**
     * Service user from the last login attempt. It is assigned the authentication result before
     * that result is checked, so a failed attempt leaves it null. It is recorded in events,
     * printouts, collection calls and server requests.
     */
    private ServerUser menuUser;
    /**
     * Last validator status received; null means none has arrived yet, which updateStates shows as
     * "-".
     */
    private ValidatorStatus validatorStatus;
    /**
     * Last printer status received; null is drawn as "-" and a status whose isWork() is false is
     * drawn as an error.
     */
    private PrinterStatus printerStatus;
    /**
     * Boxed so null can mean no remote status yet. updateStates reads only its lowest bit.
     */
    private Integer remoteStatus;
    /**
     * Time of the most recent successful network report; it stays null until the first success and
     * is not cleared by later failures.
     */
    private Date lastConnect;
    /**
     * Null until any network report arrives, 0 right after a success, and otherwise the number of
     * failures since the last success. For example, success, failure, failure gives 2.
     */
    private Integer errCount;
    /**
     * Injected manager used only to switch note acceptance off; switching it on goes through
     * CashManager.getDefaultInstance() instead.
     */
    private CashManager cashManager;
    /**
     * Dark green used for every "ok" label so it stays readable; red marks errors and null
     * restores the default foreground.
     */
    private Color okColor=new Color(0, 127, 0);
    private MainPanel mainPanel;
    private StatesPanel statesPanel;
    private DepotPanel depotPanel;
    private LogPanel logPanel;
    /**
     * One listener per log4j view appender that was found at construction. The admin-loggers
     * property and onChange flip them between active and inactive.
     */
    private List<LogListener> loggers;
    private QueueAgentListener queueAgentListener;
    /**
     * Set in _start; most listener actions read the locale, point or menu item from it, so they
     * rely on _start having run.
     */
    private Environment environment;
    private Locale locale;
    /**
     * Kept as a field so CollectionNominalScreenListener can fall back to a full coin collection
     * through the same handler the admin screen uses.
     */
    private LocalAdminListener adminListener;

    /**
     * Builds the admin screen and caches its panels, so later code can reach them without walking
     * the panel tree. It then connects the five log text areas to log4j and registers the button
     * listener. The queue listener is created here but only takes effect once a caller obtains it
     * through getQueueAgentListener.
     */
    public AdminInputModule(ApplicationContext context) {
        super(context);
        adminScreen=new BaseAdminScreen();
        mainPanel=adminScreen.getAdminPanel().getMainPanel();
        statesPanel=adminScreen.getAdminPanel().getStatesPanel();
        logPanel=adminScreen.getAdminPanel().getLogPanel();
        
        // Each of the five log text areas gets its own LimitLinesDocumentListener built with 500;
        // the same value is used for all five.
        logPanel.getNetworkLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getCashinLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getPrintLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getModemLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getUpdateLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));

        loggers=new LinkedList<>();

        // Each log view is connected only when the named appender on that logger exists and is a
        // ViewAppender. If a log4j configuration lacks it, that text area simply receives nothing
        // and no listener is added to loggers.
        Appender appender = Logger.getLogger("net").getAppender("netview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getNetworkLogTextArea());
            // With the property absent the default true makes this false, so every view listener
            // starts inactive. initTabs activates them after a login when the same property is
            // true.
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }
        // Same wiring as the network log, repeated for the cash-in logger; the text area must
        // match the tab whose title _start sets at index 1.
        appender = Logger.getLogger("cashin").getAppender("cashinview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getCashinLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }
        // Print logger wiring; its text area is the one titled at index 2 in _start.
        appender = Logger.getLogger("print").getAppender("printview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getPrintLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }
        
        // Modem logger wiring; its text area is the one titled at index 3 in _start.
        appender = Logger.getLogger("modem").getAppender("modemview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getModemLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }
        // Update logger wiring; its text area is the one titled at index 4 in _start.
        appender = Logger.getLogger("update").getAppender("updateview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getUpdateLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        // The screen forwards button presses to this listener, which is why the handlers inside
        // LocalAdminListener can reach the outer module's fields directly.
        adminListener=new LocalAdminListener();
        adminScreen.addListener(adminListener);
        queueAgentListener=new LocalQueueAgentListener();
    }

    @Override
    public void onChange(int moduleType) {
        // Only module type 1 is acted on. When the admin-loggers property is true (the default),
        // every active view listener is switched off, undoing the activation that initTabs
        // performs after login.
        if (moduleType == 1){
            if(AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)){
                for(LogListener ll : loggers){
                    if (ll.isActive()){
                        ll.setActive(false);
                    }
                }
            }
        }
    }

    /**
     * Установка холдлеров дли управления коллекцией денежных средст (купюры/монеты)
     */
    public void setCollectionHandlers(MoneyCollectionHandler cashCollectionHandler,MoneyCollectionHandler coinCollectionHandler){
        // Both handlers are replaced together; passing null for either leaves later initTabs and
        // collection code without a box to read.
        this.cashCollectionHandler=cashCollectionHandler;
        this.coinCollectionHandler=coinCollectionHandler;
    }

    public void setFrameMaximizer(FrameMaximizer frameMaximizer) {
        this.frameMaximizer = frameMaximizer;
    }

    public void setCashManager(CashManager cashManager) {
        this.cashManager = cashManager;
    }

    /**
     * Stores the environment and locale, retitles the log tabs, then builds a two-field login form
     * (login, then password) on the "letter" screen and shows it. Successful logins continue in
     * CommonScreenListener.
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException{
        this.environment = environment;
        this.locale=environment.getLocale();
        // Titles are set by position, so the log panel's tabbed pane must already hold at least
        // five tabs in the order net, cash-in, print, modem, update. JTabbedPane.setTitleAt throws
        // for an index it does not have.
        logPanel.getTabbedPane().setTitleAt(0, LocalizedMessages.get("AdminPanel.loggerPanel.net",locale));
        logPanel.getTabbedPane().setTitleAt(1, LocalizedMessages.get("AdminPanel.loggerPanel.cashin",locale));
        logPanel.getTabbedPane().setTitleAt(2, LocalizedMessages.get("AdminPanel.loggerPanel.print",locale));
        logPanel.getTabbedPane().setTitleAt(3, LocalizedMessages.get("AdminPanel.loggerPanel.modem",locale));
        logPanel.getTabbedPane().setTitleAt(4, LocalizedMessages.get("AdminPanel.loggerPanel.update",locale));
        
        // One keyboard and one validator are shared by both fields, so any change here applies to
        // login and password alike.
        Keyboard keyboard = new Keyboard(KeyboardType.Any, Arrays.asList(new String[]{"en", "symb"}), KeyboardCase.Lower, true, null);
        // \W and \w together match any character, so the pattern only demands at least six
        // characters of any kind at the start. Combined with the length cap of 20 below, this
        // allows 6 to 20 characters.
        RegexValidator validator = new RegexValidator(Arrays.asList(new String[]{"^(\\W|\\w){6,}"}), null);
        TextField lf = new TextField();
        lf.setId("login");
        lf.setKeyboard(keyboard);
        lf.setMaxLength(20);
        lf.setValidator(validator);
        lf.setTitle(LocalizedMessages.get("ServiceMenu.auth.login", environment.getLocale()));
        // Applies the optional on-top setting from AppDefaults; processOnTop leaves the field
        // untouched when the property is missing or empty.
        processOnTop(lf);
        
        TextField pf = new TextField();
        pf.setId("password");
        pf.setKeyboard(keyboard);
        pf.setMaxLength(20);
        pf.setSecure(true);
        pf.setValidator(validator);
        pf.setTitle(LocalizedMessages.get("ServiceMenu.auth.password", environment.getLocale()));
        processOnTop(pf);
           
        // The order in this list is the order the fields are asked for; CommonScreenListener reads
        // them back by the ids "login" and "password", not by position.
        FieldSequence fs = new FieldSequence(Arrays.asList(new IdentityField[]{lf, pf}));
        
        UniScreenDescription uniScreenDescription = new UniScreenDescription("letter");
        uniScreenDescription.setSequence(fs);
        uniScreenDescription.setTitle(LocalizedMessages.get("ServiceMenu.auth.title",environment.getLocale()));
        
        // The screen type is looked up by the same "letter" string given to the
        // UniScreenDescription, so the two must name the same screen.
        CommonScreen cs = CommonScreenStore.getScreen("letter");
        ScreenInit si = new ScreenInit(environment.getMenuItem().getService(), environment.getMenuItem().getCommission(), environment.getDealer(),
                environment.getPoint(), new HashMap(), null, 0, 0,
                environment.getLocale(), null, null,environment.isPrinterError(),
                environment.getAllowedNotes(), environment.getAllowedCoins(),
                environment.getDateOfStartPayment(), null, environment.getMenuItem(),null);
        // The listener is attached before the screen is shown, so no action from the screen can
        // arrive without a handler.
        try {
            cs.init(uniScreenDescription, si);
            cs.setListener(new CommonScreenListener());
            
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException ex) {
            // An init failure is rethrown as ModuleInitException, so the module does not start
            // rather than showing a half-built login screen.
            throw new ModuleInitException(ex);
        }
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void errorEvent(String comment) {
    }

    /**
     * The comparison is done on the incoming status, so the first status always differs from the
     * initial null and triggers a redraw.
     */
    @Override
    public void update(ValidatorStatus status) {
        if (!status.equals(validatorStatus)){
            validatorStatus=status;
            updateStates();
        }
    }

    @Override
    public void update(int remoteStatus) {
        // Null check first because the field starts unset. The comparison then unboxes the stored
        // Integer, so equal values such as 3 and 3 do not redraw.
        if (this.remoteStatus==null || this.remoteStatus!=remoteStatus){
            this.remoteStatus=remoteStatus;
            updateStates();
        }
    }

    @Override
    public void update(DeviceClass deviceClass, PrinterStatus status) {
        // Like the validator callback: the first printer status always redraws, and later ones
        // only when equals reports a change.
        if (!status.equals(printerStatus)) {
            printerStatus=status;
            updateStates();
        }
    }

    /**
     * Only updates the counters and timestamp and does not touch the UI. The states panel shows
     * them the next time refreshNetworkInfo runs: after login, after a range report, or on the
     * refresh button.
     */
    @Override
    public void update(boolean netError) {
        if (!netError) {
            errCount=0;
            lastConnect=new Date();
        } else{
            // The first failure before any report starts the count at 1, since the field is still
            // null; after a success it counts up from 0.
            if (errCount==null){
                errCount=1;
            } else{
                errCount++;
            }
        }
    }

    /**
     * Receives every button press from the admin screen. Each handler runs the matching action
     * directly, asks for confirmation through a dialog, or submits a Task to the executor.
     * Handlers that record who acted use the outer menuUser.
     */
    private class LocalAdminListener implements AdminListener{
        @Override
        public void onCashMoneyCollection() {
            // Nothing happens without a cash handler. After the collection both boxes are redrawn
            // on the cash panel, so the coin handler must also be set.
            if (cashCollectionHandler!=null) {
                cashCollectionHandler.onMoneyCollection(menuUser);
                adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(),
                        coinCollectionHandler.getBox());


                // An optional script named in system properties is run from the application's bin
                // directory after the collection. It receives point id, user id, login and
                // password as arguments in that order. A script failure is only logged and does
                // not undo the collection.
                String moneyCollScript = SystemProp.getMoneyCollScript();
                if (moneyCollScript != null && !moneyCollScript.isEmpty()) {
                    try {
                        OsApi.getInstance().runScript(PathUtils.getAppHome()+"/bin/"+moneyCollScript,
                                new String[] {Integer.toString(environment.getPoint().getId()),
                                Integer.toString(menuUser.getId()), menuUser.getLogin(), menuUser.getPassword()});
                    } catch (OsException ex) {
                        log.error("Cant unlock.", ex);
                    }
                }
            }
        }

        @Override
        public void onExitConfigurator() {
            log.info("Вышли в главное меню");
            // cancel(null) leaves the service menu module; it is the same path taken by Exit and
            // Prev on the login screen.
            cancel(null);
        }

        @Override
        public void onReportX() {
            // X, Z and Z-memory reports all run as a ReportTask on the executor, differing only in
            // the KkmOperation passed.
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportX,context));
        }

        @Override
        public void onReportZ() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportZ,context));
        }

        @Override
        public void onReportZMem() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportZMem,context));
        }

        @Override
        public void onReportZCopy(int copyCount) {
            // Copies go through a separate task that takes the number of copies instead of an
            // operation.
            context.getTaskExecutor().execute(new ReportCopyTask(copyCount,context));
        }
        
        @Override
        public void onReportZService() {
            try{
                ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
                log.info("onReportZService: Всего Сервисных z-отчётов: " + storage.getSnapshots().size());
                
                
                // With no stored snapshots, only an error dialog is shown and nothing is printed.
                if (storage.getSnapshots().isEmpty()) {
                     log.info("No Snapshots of service z-report");
                     DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        LocalizedMessages.get("AdminPanel.zreport.empty",environment.getLocale()), 10,
                        DC.cases(1, environment.getLocale()), UserCase.Ok);
                     context.showDialog(dlg);
                } else {
                    // historySum and historyCount run across the loop, so each printed snapshot
                    // carries the total of itself and every earlier one. For example, snapshots
                    // with sums 100 and 250 print resultsum 100, then 350.
                    ru.torteza.cash.Sum historySum = new ru.torteza.cash.Sum(0);
                    int historyCount = 0;
                    for (int i = 0; i < storage.getSnapshots().size(); i++){
                       ServiceZReportStorage.ServiceZReportSnapshot snap = (ServiceZReportStorage.ServiceZReportSnapshot) storage.getSnapshots().get(i); 
                       
                       historySum = historySum.add(snap.getAllCurrentSum());
                       historyCount += snap.getAllCurrentCount();           

                       CustomData doc = new CustomData();
                       doc.setTemplate("service-z-report");
                       doc.setCustomData(new HashMap<>());
                       
                       // Point attributes go in first, so the snapshot keys put after them
                       // override any attribute with the same name.
                       if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null){
                            doc.getCustomData().putAll(environment.getPoint().getAttributes());
                        }

                        // Keys are added in order and later puts replace earlier ones:
                        // snap.toMap() can override user or keeper entries, while resultsum and
                        // resultcount always win because they come last.
                        doc.getCustomData().put("zreportdate", snap.getCreatedDate().toString());
                        doc.getCustomData().put("user", menuUser);
                        doc.getCustomData().put("coinboxkeeper", coinCollectionHandler.getBox().getKeeper());
                        doc.getCustomData().put("cashboxkeeper", cashCollectionHandler.getBox().getKeeper());
                        doc.getCustomData().putAll(snap.toMap());
                        doc.getCustomData().put("resultsum", historySum);
                        doc.getCustomData().put("resultcount", historyCount);

                        log.info("doc.getCustomData() = " + (doc != null && doc.getCustomData() != null ? doc.getCustomData().toString() : ""));
                        // Each snapshot becomes its own "service-z-report" document, sent to the
                        // printer queue inside the loop.
                        context.getPrinterQueue().printCustomDocument(doc); 
                    }
                }
            } catch (Exception ex){
                log.error(ex,ex);
            }
            
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onRebootTerminal() {
            log.info("Перезагрузка терминала. Прошу подтверждения");
            // The confirmation dialog is built with UserCase.Cancel as its last argument; the
            // reboot itself happens only in the listener below.
            DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.reboot.confirm",locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    // Only an explicit Ok reboots through SafeReboot; every other way of closing
                    // the dialog just logs the cancellation.
                    if (userCase== UserCase.Ok){
                        log.info("Пользователь подтвердил перезагрузку");
                        SafeReboot.getInstance().reboot();
                    } else{
                        log.info("Пользователь отменил перезагрузку");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public void onRestartSoftware() {
            log.info("Закрытие ПО. Прошу подтверждения");
            DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.restart.confirm",locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase==UserCase.Ok) {
                        // The exit flag is created before System.exit, since nothing after exit
                        // runs. Restart exits with status 0, while close and configurator below
                        // use 15 and 16 with the same flag name.
                        DaemonUtil.createExitFlag("_flag_servmenu");
                        log.info("Пользователь подтвердил закрытие ПО");
                        System.exit(0);
                    } else{
                        log.info("Пользователь отменил закрытие ПО");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public void onMinimizeSoftware() {
            if (frameMaximizer!=null) {
                // The maximizer, when present, is marked minimised before the shared frame is
                // iconified; the same pair of steps is repeated before GSM, control panel and
                // coffee-machine setup.
                frameMaximizer.setMinimized(true);
            }
            FrameStore.getFrame().setState(Frame.ICONIFIED);
        }

        @Override
        public void onCoinMoneyCollection() {
            // The coin keeper is taken before the collection call, and it is this same object that
            // the hopper dialog below empties.
            final Keeper keeper=coinCollectionHandler.getBox().getKeeper();
            if (coinCollectionHandler!=null) {
                coinCollectionHandler.onMoneyCollection(menuUser);
                adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(),
                        coinCollectionHandler.getBox());
            }
            // The dispense question is asked only when a default hopper exists; without one, the
            // collection above is the whole action.
            if (Hopper.getDefaultHopper()!=null){
                DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Question,
                        LocalizedMessages.get("ServiceMenu.collection.dispense.select",locale), 20,
                        DC.cases(16, locale), UserCase.Cancel);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        try {
                            // Ok passes 1 to clear (logged as dispensing on top); any other
                            // answer, including a timeout, passes 0 (logged as bottom).
                            if (userCase==UserCase.Ok) {
                                log.info("Dispense on top");
                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 1, keeper);
                            } else{
                                log.info("Dispense on bottom");
                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 0, keeper);
                            }
                        } catch (HopperException ex) {
                            log.error(ex, ex);
                            DialogScreen d=ComponentFactory.getInstance().createDialog(DialogType.Error,
                                    MessageFormat.format(LocalizedMessages.get("ServiceMenu.collection.dispense.failure", locale),ex.getMessage()), 15,
                                    DC.cases(8, locale), UserCase.Ok);
                            context.showDialog(d);
                        } catch (IOException ex) {
                            log.error(ex,ex);
                        }
                    }
                });
                context.showDialog(dialog);
            }
        }


       @Override
       public void onCoinMoneyCollectionNominal(){
		   final Keeper keeper=coinCollectionHandler.getBox().getKeeper();
           // An empty keeper shows an info dialog and returns before any selector is built.
           if (keeper.getSum().isEmpty()){
               DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Info,
                        LocalizedMessages.get("ServiceMenu.collection.keeper.empty",locale), 15,
                        DC.cases(8, locale), UserCase.Cancel);
               context.showDialog(dialog);
			   return;
           }
           SelectorField sf=new SelectorField();
           sf.setId("nominal");
           sf.setTitle(LocalizedMessages.get("ServiceMenu.collection.nominal.title", environment.getLocale()));
           sf.setHelp(LocalizedMessages.get("ServiceMenu.collection.nominal.help", environment.getLocale()));
           List<SelectorItem> items=new LinkedList<>();
           // Only units with a positive count become choices. The item text is the nominal's
           // toString and the item value is its basic sum as a string, which
           // CollectionNominalScreenListener later parses back.
           for(Map.Entry<CashUnit,Integer> e : keeper.getCashUnits().entrySet()){
               if (e.getValue()!=null && e.getValue()>0) {
                   items.add(new SelectorItem(e.getKey().getNominal().toString(), "" + e.getKey().getNominal().getBasicSum()));
               }
           }
           // The final "all" item has a null value; the nominal listener treats any value that is
           // not 1 to 5 digits as a request for a full coin collection.
           items.add(new SelectorItem(LocalizedMessages.get("ServiceMenu.collection.nominal.all", environment.getLocale()), null));
           sf.setStore(new StaticStore(items));

           FieldSequence fs = new FieldSequence(Arrays.asList(new IdentityField[]{sf}));

           // Uses the "selector" screen with the "button" decor; the same type string is used for
           // CommonScreenStore below.
           UniScreenDescription uniScreenDescription = new UniScreenDescription("selector");
           uniScreenDescription.setDecor("button");
           uniScreenDescription.setSequence(fs);
           uniScreenDescription.setTitle(LocalizedMessages.get("ServiceMenu.collection.screen.title", environment.getLocale()));

           CommonScreen cs = CommonScreenStore.getScreen("selector");
           ScreenInit si = new ScreenInit(environment.getMenuItem().getService(), environment.getMenuItem().getCommission(), environment.getDealer(),
                   environment.getPoint(), new HashMap(), null, 0, 0,
                   environment.getLocale(), null, null, environment.isPrinterError(),
                   environment.getAllowedNotes(), environment.getAllowedCoins(),
                   environment.getDateOfStartPayment(), null, environment.getMenuItem(), null);
           try {
               cs.init(uniScreenDescription, si);
               // A failed init is only logged, and the admin screen stays as it was.
               cs.setListener(new CollectionNominalScreenListener());
               context.showScreen(new ContentScreenAdapterKbr(cs));
           } catch (InitException ex) {
               log.error(ex, ex);
           }
       }

        @Override
        public void onFlowDownCoinMoneyCollection() {
            if (coinCollectionHandler!=null) {
                // Flow-down collection is delegated to the coin handler with the current user and
                // is skipped when no coin handler is set.
                coinCollectionHandler.onFlowDownMoneyCollection(menuUser);
            }
        }

        @Override
        public void onPowerOffTerminal() {
            log.info("Выключение терминала");
            DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.poweroff.confirm",locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase==UserCase.Ok){
                        log.info("Пользователь подтвердил выключение терминала");
                        // Power-off mirrors reboot: only Ok calls SafeReboot.poweroff().
                        SafeReboot.getInstance().poweroff();
                    } else{
                        log.info("Пользователь отменил выключение терминала");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public void onCloseSoftware() {
            log.info("Полный останов ПО. Прошу подтверждения");
            DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.close.confirm",locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase==UserCase.Ok) {
                        DaemonUtil.createExitFlag("_flag_servmenu");
                        log.info("Пользователь подтвердил останов ПО");
                        System.exit(15);
                    } else{
                        log.info("Пользователь отменил останов ПО");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public void onTestPrinter() {
            log.info("Тестирую принтер");
            // A test print is a collection record built with id -1, an empty Keeper and the
            // cash-acceptor class, sent through the normal print path.
            MoneyCollection mc=new MoneyCollection(-1,new Keeper(), DeviceClass.CashAcceptor,null,menuUser);
            context.getPrinterQueue().print(mc);
        }

        @Override
        public void onTestNetwork() {
            log.info("Тестирую сеть");
            // The ping runs in the NetworkTest task and its result is reported by a dialog from
            // onResult.
            context.getTaskExecutor().execute(new NetworkTest());
        }

        @Override
        public void onStartConfig() {
            log.info("Запускаю конфигуратор. Прошу подтверждения");
            DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.configurator.confirm",locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase==UserCase.Ok) {
                        log.info("Пользователь подтвердил запуск конфигуратора");
                        DaemonUtil.createExitFlag("_flag_servmenu");
                        // Launching the configurator leaves the program through exit status 16,
                        // after creating the same exit flag as restart and close.
                        System.exit(16);
                    } else{
                        log.info("Пользователь отменил запуск конфигуратора");
                    }
                }
            });
            context.showDialog(dialog);
        }

       @Override
       public void onStartGSM(){
           log.info("Запускаю измерение GSM");
           if (frameMaximizer!=null) {
               frameMaximizer.setMinimized(true);
           }
           FrameStore.getFrame().setState(Frame.ICONIFIED);
           try {
               // The window is iconified first so the OS tool opened by OsApi can be seen; an
               // OsException here is swallowed.
               OsApi.getInstance().openControlGSM();
           } catch (OsException e){
           }
       }

        @Override
        public void onCheckDealerBalance() {
            log.info("Проверяю баланс");
            // The balance request uses the logged-in user's id, so it relies on a successful
            // login.
            context.getTaskExecutor().execute(new CheckBalanceTask());
        }

        @Override
        public void onRequestMoneyCollections() {
            log.info("Запрашиваем инкассации с сервера");
            // The fetched collections fill the admin screen's collection list in
            // RequestMoneyCollections.onResult.
            context.getTaskExecutor().execute(new RequestMoneyCollections());
        }

        @Override
        public void onPrintMoneyCollections(MoneyCollection mc) {
            log.info("Печатаю дубль инкассации: "+mc);
            // A duplicate is printed from the record the user picked, with no server call.
            context.getPrinterQueue().print(mc);
        }

        @Override
        public void onRentRequestByRange(Date startDate, Date endDate, Boolean paymentType, Boolean paymentLater)
        {
            log.info("Requesting rent report," + " from: " + startDate + " to: " + endDate + " with payment_type " + paymentType);
            // The task receives point and user ids plus the screen and logger, and updates the
            // depot view itself; the payment flags are passed through unchanged.
            context.getTaskExecutor().execute(new RentByDateTask(startDate, endDate, environment.getPoint().getId(), menuUser.getId(), paymentType, paymentLater, context, adminScreen, locale, log));
        }

        @Override
        public void onRequestLatestRents() {
            log.info("Depot: getTaskExecutor from AdminInputModule.");
            // The latest rents are loaded by LatestRentsTask with the whole environment rather
            // than single ids.
            context.getTaskExecutor().execute(new LatestRentsTask(context, adminScreen, environment, locale, log));
        }

		@Override
        public void onRentSave(Rent rent, Boolean paymentType, Boolean paymentLater) {
            DialogScreen dialog;

            // paymentLater takes precedence over paymentType. When it is set, only "later" becomes
            // "1"; when only paymentType is set, only "type" becomes "1"; otherwise both are set
            // to "0". Each branch also picks its own confirmation text.
            if (paymentLater) {
                rent.getPayment().setLater("1");
                dialog = ComponentFactory.getInstance()
                        .createDialog(DialogType.Question,
                                LocalizedMessages.get("AdminPanel.depotPanel.rent.save.later", locale), 15,
                                DC.cases(2, locale), UserCase.Cancel);
            } else if (paymentType) {
                rent.getPayment().setType("1");
                dialog = ComponentFactory.getInstance()
                        .createDialog(DialogType.Question,
                                LocalizedMessages.get("AdminPanel.depotPanel.rent.save.bank", locale), 15,
                                DC.cases(2, locale), UserCase.Cancel);
            }
            else {
                rent.getPayment().setLater("0");
                rent.getPayment().setType("0");
                dialog = ComponentFactory.getInstance()
                        .createDialog(DialogType.Question,
                                LocalizedMessages.get("AdminPanel.depotPanel.rent.save.confirm", locale), 15,
                                DC.cases(2, locale), UserCase.Cancel);
            }

            // The rent is only sent to the server by RentCreateTask after the user confirms with
            // Ok.
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase==UserCase.Ok) {
                        context.getTaskExecutor().execute(new RentCreateTask(rent, context, adminScreen,
                                locale, log));
                    } else{
                        log.info("User dismiss");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public void onRentPrint(Rent rent, String type) {
            log.info("Starting Rent printing");
            CustomData doc = new CustomData();
            doc.setCustomData(new HashMap<>());
            // The print type picks one of three templates. Any other string logs a warning and
            // returns before anything is queued.
            switch (type) {
                case "invoice": {
                    log.info("Switch to Invoice Template");
                    doc.setTemplate("depot-rent-invoice");
                    break;
                }
                case "sales": {
                    log.info("Switch to Sales Template");
                    doc.setTemplate("depot-rent-sales");
                    break;
                }
                case "full": {
                    log.info("Use the full Template with Invoice and Sales");
                    doc.setTemplate("depot-rent-full");
                    break;
                }
                default: {
                    log.warn("Unsupported print type: " + type);
                    return;
                }
            }
            if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null) {
                doc.getCustomData().putAll(environment.getPoint().getAttributes());
            }
            // Rent and user are put after the point attributes, so they replace any attribute with
            // the same key.
            doc.getCustomData().put("rent", rent);
            doc.getCustomData().put("user", menuUser);
            log.info("Ending Rent printing with data: "+doc.getCustomData());
            context.getPrinterQueue().printCustomDocument(doc);
        }

        @Override
        public void onRefreshNetworkInfo() {
            log.info("Обновляю информацию по связи");
            // Redraws the network, disk, queue and last-connect labels from stored state; nothing
            // is requested from the server here.
            refreshNetworkInfo();
        }

        @Override
        public void onSignalModemUpdate() {
            log.info("Запрашиваю уровень сигнала модема");
            // Reading the modem signal interrupts the data connection, so it runs in
            // ModemSignalTask, which disconnects and reconnects around the read.
            context.getTaskExecutor().execute(new ModemSignalTask());
        }

        @Override
        public void onReportByRange(Date start, Date end,boolean detailed) {
            // Asks for a password again before a date-range report. Its validator accepts any
            // single line, and the password is passed to the report in
            // ReportByRangerScreenListener.
            TextField pf = new TextField();
            pf.setId("password");
            pf.setKeyboard(new Keyboard(KeyboardType.Any, Arrays.asList(new String[]{"en", "symb"}), KeyboardCase.Lower, true, null));
            pf.setMaxLength(20);
            pf.setSecure(true);
            pf.setValidator(new RegexValidator(Arrays.asList(new String[]{"^.*$"}), null));
            pf.setTitle(LocalizedMessages.get("ServiceMenu.auth.password", environment.getLocale()));

            FieldSequence fs = new FieldSequence(Arrays.asList(new IdentityField[]{pf}));

            UniScreenDescription uniScreenDescription = new UniScreenDescription("letter");
            uniScreenDescription.setSequence(fs);
            uniScreenDescription.setTitle(LocalizedMessages.get("ServiceMenu.auth.password", environment.getLocale()));

            CommonScreen cs = CommonScreenStore.getScreen("letter");
            ScreenInit si = new ScreenInit(environment.getMenuItem().getService(), environment.getMenuItem().getCommission(), environment.getDealer(),
                    environment.getPoint(), new HashMap(), null, 0, 0,
                    environment.getLocale(), null, null,environment.isPrinterError(),
                    environment.getAllowedNotes(), environment.getAllowedCoins(),
                    environment.getDateOfStartPayment(), null, environment.getMenuItem(), null);
            try {
                cs.init(uniScreenDescription, si);
                // The chosen dates and detail flag are kept in the listener until the password is
                // entered.
                cs.setListener(new ReportByRangerScreenListener(start,end,detailed));

                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }
        }

        @Override
        public void onCashManagerControl(boolean enable) {
            log.info("Управляем принятием купюр: "+enable);
            if (enable) {
                // Enabling goes through the default CashManager with null arguments and 65535,
                // while disabling uses the injected cashManager field.
                CashManager.getDefaultInstance().enable( null, null, null, null, null,65535,false);
            } else{
                cashManager.disable();
            }
        }

        @Override
        public void onNetworkUpdate() {
            log.info("Check network update from menu");
            // The updater gets the admin panel's progress bar to report on; checkUpdate is started
            // right here.
            NetworkUpdater updater = new NetworkUpdater(context, AdminInputModule.this, locale,
                    adminScreen.getAdminPanel().getProgressBar());
            updater.checkUpdate();
        }

        @Override
        public void onLocalUpdate() {
            log.info("Check local update from menu");
            // The on-top flag is saved and cleared so the OS file explorer opened by the local
            // update can appear above the kiosk window. It is put back once checkUpdate returns.
            boolean top = false;
            if (frameMaximizer!=null) {
                top = frameMaximizer.isTop();
                log.info("Change \"on_top flag\" for open OS explorer. Old value=" + top + ", set value=false");
                frameMaximizer.setTop(false);
            }
            
            LocalUpdater updater = new LocalUpdater(context, AdminInputModule.this, locale);
            updater.checkUpdate();
            if (frameMaximizer!=null) {
                log.info("Change \"on_top flag\" for open OS explorer. New value=" + top);
                frameMaximizer.setTop(top);
            }
        }

        @Override
        public void onCalibrate() {
            // For OS type 1 the first calibration program found wins, checked in order: app
            // bin/calib, user bin/calib, then user xic. If none exists, an error dialog is shown.
            if (OsDetector.current() == 1){
                String cPath = null;
                if (new File(PathUtils.getAppHome()+"/bin/"+"calib").exists()){
                    cPath = PathUtils.getAppHome()+"/bin/"+"calib";
                } else if (new File(SystemProp.getUserHome()+"/"+"bin/"+"calib").exists()){
                    cPath = SystemProp.getUserHome()+"/"+"bin/"+"calib";
                } else if (new File(SystemProp.getUserHome()+"/"+"xic").exists()){
                    cPath = SystemProp.getUserHome()+"/"+"xic";
                }
                if (cPath!=null){
                    try {
                        Runtime.getRuntime().exec(cPath);
                    } catch (IOException ex) {
                        log.error(ex, ex);
                        DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Error,
                                LocalizedMessages.get("Provider.admin.caliberror"), 15,
                                DC.cases(8, locale), UserCase.Ok);
                        context.showDialog(dialog);
                    }
                } else{
                    DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Error,
                            LocalizedMessages.get("Provider.admin.nocalib"), 15,
                            DC.cases(8, locale), UserCase.Ok);
                    context.showDialog(dialog);
                }
            } else if (OsDetector.current()==2){
                try {
                    Runtime.getRuntime().exec("control panel");
                } catch (IOException ex) {
                    log.error(ex, ex);
                    DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Error,
                            LocalizedMessages.get("Provider.admin.caliberror"), 15,
                            DC.cases(8, locale), UserCase.Cancel);
                    context.showDialog(dialog);
                }
            } else{
                log.error("Невозможно определить тип ОС");
                DialogScreen dialog=ComponentFactory.getInstance().createDialog(DialogType.Error,
                        LocalizedMessages.get("Provider.admin.nocalib"), 15,
                        DC.cases(8, locale), UserCase.Cancel);
                context.showDialog(dialog);
            }
        }

        @Override
        public void onOpenControlPanel() {
            // Same minimise-then-open pattern as GSM; an OsException from opening the control
            // panel is swallowed.
            if (frameMaximizer!=null) {
                frameMaximizer.setMinimized(true);
            }
            FrameStore.getFrame().setState(Frame.ICONIFIED);
            try {
                OsApi.getInstance().openControlPanel();
            } catch (OsException e) {
            }
        }

        @Override
        public void onFillCoinHopper() {
            // Opens the coin hopper provider with an immutable single-entry map carrying the
            // current user under MENU_USER_KEY.
            AppEnvironment.getInstance().open(ProviderType.CoinHopperProvider, Collections.singletonMap(MENU_USER_KEY, menuUser));
        }

        @Override
        public void onTestFiscalClient() {
            log.info("Запрашиваем инкассации с сервера");
            context.getTaskExecutor().execute(new RequestTestFiscalServer());
        }
       
        @Override
        public void onPrintCoffeeFullness(){
            context.getTaskExecutor().execute(new FullnessStatusTask((ApplicationContext) context,locale,log));
        }
        
        @Override
        public void onUpdateCoffeeFullness(){
            // The coffee tasks receive the module itself as well as the context and environment,
            // so they can call back into it.
            context.getTaskExecutor().execute(new FullnessUpdateTask(AdminInputModule.this, (ApplicationContext) context,environment));
        }
        
        @Override
        public void onMakeCoffeeDrink(){
           String login = (menuUser == null ? "-" : menuUser.getLogin());
           String fio = (menuUser == null ? "-" : menuUser.getFio());
           // A drink made without a logged-in user is recorded with "-" for both name and login.
           context.getTaskExecutor().execute(new MakeFastDrinkTask(AdminInputModule.this, (ApplicationContext) context,environment,fio,login));
        }
        
        @Override
        public void onUnloadPayments(){
            // The unloader is given the main panel's unload button and 180, and runs immediately.
            UnloaderPayments unloader = new UnloaderPayments(context, AdminInputModule.this, locale, log,
                    mainPanel.getUnloadPaymentsButton(), 180);
            unloader.unloadPayments();
        }
        
        @Override
        public void onSwitchCoffeeMode(){        
        }

        @Override
        public void onCashDispenserStatus() {
            // The dispenser handlers do nothing when no Cdm instance exists, even though the
            // button may be shown.
            if (Cdm.getInstance() != null) {
                cashDispenserStatus();
            }
        }

        @Override
        public void onCashDispenserPopup(Map<Box, Integer> values) {
            if (Cdm.getInstance() != null) {
                cashDispenserPopup(values);
            }
        }

        @Override
        public void onDispenserMoneyCollection() {
            if (Cdm.getInstance() != null) {
                cashDispenserCollection();
            }
        }


        @Override
        public void onStartCMSetup(){
            if (frameMaximizer!=null) {
                frameMaximizer.setMinimized(true);
            }
            FrameStore.getFrame().setState(Frame.ICONIFIED);
            try {
                // The short user id is passed as its decimal string together with the login.
                OsApi.getInstance().startCMSetup(Short.toString(menuUser.getId()),menuUser.getLogin());
            } catch (OsException e) {
            }
        }
    }

    /**
     * Builds the payments table from the queue agent's snapshot. It redraws only when the total
     * record count changes.
     */
    private class LocalQueueAgentListener implements QueueAgentListener{
        /**
         * Starts at 0, so an empty first snapshot is skipped as unchanged.
         */
        private int prevSize;

        @Override
        public void onPaymentsInfo(Operation[] operations, GroupOperation[] groupOperations, MoneyCollection[] moneyCollections) {
            int size=0;
            if (operations!=null){
                size+=operations.length;
            }
            if (groupOperations!=null){
                size+=groupOperations.length;
            }
            if (moneyCollections!=null){
                size+=moneyCollections.length;
            }
            // Only the total is compared. Three operations replaced by two operations and one
            // collection still sum to 3, so the table is not redrawn.
            if (prevSize==size){
                return;
            }
            prevSize=size;
            List<PaymentsCollectionRecord> records=new LinkedList<>();
            if (operations!=null){
                for(Operation op : operations){
                    // Operations and group operations both take their label, date, "id1" view and
                    // income; the "id1" view must be a String or the cast fails.
                    records.add(new PaymentsCollectionRecord(LocalizedMessages.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(),(String)op.getViews().get("id1"), op.getSumResult().getIncome()));
                }
            }
            if (groupOperations!=null){
                for(GroupOperation op : groupOperations){
                    records.add(new PaymentsCollectionRecord(LocalizedMessages.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(),(String)op.getViews().get("id1"), op.getSumResult().getIncome()));
                }
            }
            if (moneyCollections!=null){
                for(MoneyCollection mc : moneyCollections){
                    // Collections have no id and are shown with "-" and their keeper's sum.
                    records.add(new PaymentsCollectionRecord(LocalizedMessages.get("AdminPanel.paymentsPanel.type.collection", locale),
                            mc.getDate(),"-", mc.getKeeper().getSum()));
                }
            }
            // Sorted by PaymentsCollectionRecord's natural order, so the three sources end up
            // mixed in one list.
            Collections.sort(records);
            adminScreen.setPaymentsCollection(records.toArray(new PaymentsCollectionRecord[records.size()]));
        }
    }

    /**
     * The queue agent registers this listener to receive payment snapshots; it is created once in
     * the constructor.
     */
    public QueueAgentListener getQueueAgentListener() {
        return queueAgentListener;
    }

    @Override
    protected void _restore() {
        // Returns to the admin screen as it was last built. The nominal collection listener calls
        // this after every action.
        context.showScreen(adminScreen);
    }

    /**
     * Every label update is posted to the Swing event thread, so the network callbacks may call it
     * from any thread.
     */
    private void refreshNetworkInfo(){
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Usable space of the app home in whole MiB (bytes divided by 1048576, then cast
                // to int). For example, 5368709120 bytes shows 5120.
                statesPanel.getDiskSpaceLabel().setText(""+(int)(new File(PathUtils.getAppHome()).getUsableSpace()/1048576));
                // Three cases: no report yet shows "-" in the default colour; errCount 0 shows ok
                // with minutes since lastConnect; a positive count shows the error text with the
                // count, in red.
                if (errCount==null){
                    statesPanel.getNetworkLabel().setText("-");
                    statesPanel.getNetworkLabel().setForeground(null);
                    statesPanel.getLastConnectLabel().setText("-");
                    statesPanel.getLastConnectLabel().setForeground(null);
                } else if (errCount==0){
                    statesPanel.getNetworkLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok"));
                    statesPanel.getNetworkLabel().setForeground(okColor);
                    // Milliseconds divided by 60000 with integer division, so 150000 ms since the
                    // last connect shows 2.
                    statesPanel.getLastConnectLabel().setText(""+(new Date().getTime()-lastConnect.getTime())/60000);
                    statesPanel.getLastConnectLabel().setForeground(okColor);
                } else{
                    statesPanel.getNetworkLabel().setText(MessageFormat.format(LocalizedMessages.get("ServiceMenu.status.net-error"),errCount));
                    statesPanel.getNetworkLabel().setForeground(Color.red);
                    // After failures with no success ever, lastConnect is still null, so "-" is
                    // shown instead of a minute count.
                    if (lastConnect!=null) {
                        statesPanel.getLastConnectLabel().setText("" + (new Date().getTime() - lastConnect.getTime()) / 60000);
                    } else{
                        statesPanel.getLastConnectLabel().setText("-");
                    }
                    statesPanel.getLastConnectLabel().setForeground(Color.red);
                }
                Operation[] ops = context.getServerConnector().getQueue().getAllOperations();
                statesPanel.getQueueLabel().setText(""+(ops==null?0:ops.length));
                // The unload button is enabled whenever the queue returns an array, even an empty
                // one; initTabs uses the same test.
                mainPanel.getUnloadPaymentsButton().setEnabled(ops!=null);
            }
        });
    }

    /**
     * Handles the login screen. Exit and Prev leave the module; Next authenticates and, on
     * success, opens the admin screen through initTabs.
     */
    private class CommonScreenListener extends ScreenAdapter {
        @Override
        @SuppressWarnings("unchecked")
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The field ids "login" and "password" from _start are the keys into the action
                // data.
                InputElement login=(InputElement) data.get("login");
                InputElement pass=(InputElement) data.get("password");
                menuUser=UsersUtil.authentication(login.getValue(),pass.getValue());
                // A user without any permissions is refused exactly like a failed login, so an
                // account must have a non-empty access list to open the menu.
                if (menuUser!=null && menuUser.getAccessList()!=null && !menuUser.getAccessList().isEmpty()) {
                    log.info("Authentification procedure passed. Open service menu");
                    log.info("User permissions: "+menuUser.getAccessList());

                    // A login event with login and full name goes to the server before the screen
                    // is built. updateStates and refreshNetworkInfo run before initTabs shows the
                    // panels.
                    context.getServerConnector().sendEvent(new Event(EventType.ServiceMenuLogin,"login="+menuUser.getLogin()+
                        ",fio="+menuUser.getFio()));
                    updateStates();
                    refreshNetworkInfo();
                    initTabs(menuUser);
                } else{
                    // The failure dialog is built on the event thread, and its close is handled in
                    // a further invokeLater, so the cancel or retry runs after the dialog has been
                    // dismissed.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance()
                                    .createDialog(DialogType.Error,
                                            LocalizedMessages.get("ServiceMenu.open.error", locale), 6,
                                            DC.cases(3, locale), UserCase.Ok);
                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(final UserCase userCase) {
                                    EventQueue.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Cancel leaves the module. Any other close passes the
                                            // screen's cancelListener to ModuleHelper.invoke, so
                                            // the login screen stays open for another try.
                                            if (userCase == UserCase.Cancel) {
                                                cancel(null);
                                            } else {
                                                ModuleHelper.invoke(cancelListener);
                                            }
                                        }
                                    });
                                }
                            });
                            context.showDialog(dialog);
                        }
                    });
                }
           }
        }

        /**
         * Builds a popup of the requested type and decor. If the type is unknown or init fails,
         * the caller's listener receives "Exit" with an empty map instead of an exception.
         */
        @Override
        public void showPopup(ScreenDescription sd, ScreenInit si, ScreenListener listener) {
            CommonScreen sc = ComponentFactory.getInstance().create(sd.getType(), sd.getDecor());
            if (sc == null) {
                listener.onAction("Exit", Collections.emptyMap(), null);
            } else {
                try {
                    sc.init(sd, si);
                    // The popup is shown as a dialog with 30 and "Exit" passed to it, using the
                    // caller's listener for its actions.
                    context.showDialog(new ScreenPopupDialog(sc, 30, "Exit", true, listener));
                } catch (InitException ex) {
                    listener.onAction("Exit", Collections.emptyMap(), null);
                }
            }
        }
    }

    /**
     * Waits for the password asked in onReportByRange and then starts the date-range report with
     * the dates chosen earlier.
     */
    private class ReportByRangerScreenListener extends ScreenAdapter {
        private Date start;
        private Date end;
        private boolean detailed;

        public ReportByRangerScreenListener(Date start, Date end, boolean detailed) {
            this.start = start;
            this.end = end;
            this.detailed = detailed;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // The action type is not checked: any action that carries a password element starts
            // the report, and one without it does nothing.
            Object obj = data.get("password");
            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                // The report runs on the executor. Meanwhile the admin screen is rebuilt and
                // shown, since the password screen replaced it.
                context.getTaskExecutor().execute(new ReportByDateTask(new ReportByDate(start, end, detailed, ie.getValue()), context));
                updateStates();
                refreshNetworkInfo();
                // initTabs recreates all tabs, so the KKM tab index has to be looked up again
                // afterwards.
                initTabs(menuUser);
                if (UsersUtil.canShowTab(menuUser, "kkm")) {
                    AdminPanel adminPanel = adminScreen.getAdminPanel();
                    int idx = -1;
                    // The index is taken from whichever KKM panel matches the printer type; other
                    // printer types leave it at -1, so no tab is selected.
                    if (context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {
                        idx = adminPanel.getTabbedPane().indexOfComponent(adminPanel.getKkmPanel().getPanel());
                    } else if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline) {
                        idx = adminPanel.getTabbedPane().indexOfComponent(adminPanel.getKkmOnlinePanel().getPanel());
                    }
                    if (idx != -1) {
                        adminScreen.getAdminPanel().getTabbedPane().setSelectedIndex(idx);
                    }
                }
            }
        }
    }

    /**
     * Pings the server. execute returns the ping result or the ConnectorException itself, so
     * onResult can tell them apart by type.
     */
    private class NetworkTest implements Task {
        @Override
        public Object execute() {
            try {
                return context.getServerConnector().ping();
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            String text = null;
            DialogType dt;
            // Null or a Date counts as success; an exception gives the failure text, and any other
            // object gives "?" as an error.
            if (object != null && !(object instanceof Date)) {
                if (object instanceof Exception) {
                    text = LocalizedMessages.get("ServiceMenu.network-test.failure", locale);
                    dt = DialogType.Error;
                } else {
                    text = "?";
                    dt = DialogType.Error;
                }
            } else {
                text = LocalizedMessages.get("ServiceMenu.network-test.result", locale);
                dt = DialogType.Info;
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, text, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Request.wait");
        }
    }

    /**
     * Reads the modem signal level. execute returns an Integer on success, a String marking where
     * it stopped, or an Exception when the data link could not be restored.
     */
    private class ModemSignalTask implements Task {
        @Override
        public Object execute() {
            Configuration conf = Configuration.getInstance();
            // Without a modem configuration and port, execute returns "serialPort" before touching
            // any connection.
            if (conf.getModemConfiguration() != null && conf.getModemConfiguration().getPort() != null) {
                ConnectionManager manager = ManagerFactory.getInstance().getManager();
                log.info("Пытаюсь остановить ppp соединения");
                // All ppp connections are dropped first so the serial port is free. If that fails,
                // "disconnect" is returned and the modem is never opened.
                OperationResult disconnect = manager.disconnectAll();
                log.info("Результат остановки: " + disconnect);
                if (disconnect.isError()) {
                    log.error("Не удалось остановить соединение, не запрашиваю уровень сигнала");
                    return "disconnect";
                }
                SerialPort port = (SerialPort) conf.getModemConfiguration().getPort();
                GenericModemApi modemApi = new GenericModemApi(port);
                Object object;
                try {
                    log.info("Пытаюсь получить уровень сигнала");
                    modemApi.open();
                    // The modem is opened and run through ModemIniter before the level is read;
                    // any failure in these three steps yields "modem".
                    new ModemIniter(modemApi).process();
                    object = modemApi.getSignalLevel();
                } catch (Exception ex) {
                    log.error("Ошибка при взаимодействии с модемом ", ex);
                    object = "modem";
                } finally {
                    // ppp соединение восстанавливается в любом случае
                    modemApi.close();
                    // This runs in finally, so the modem is closed and the configured ppp link is
                    // reconnected whether or not the reading worked.
                    log.info("Пытаюсь восстановить ppp соединения");
                    OperationResult connect = manager.connect(conf.getPppName());
                    log.info("Результат восстановления: " + connect);
                    if (connect.isError()) {
                        // A failed reconnect replaces whatever was read with a new Exception, so
                        // even a good level is then reported as a failure.
                        object = new Exception();
                    }
                }
                return object;
            }
            log.error("Нуждаюсь в SerialPort");
            return "serialPort";
        }

        @Override
        public void onResult(Object object) {
            String text;
            DialogType dt;
            // An Integer updates both the states panel and the shared modem state. String markers
            // give the error text, exceptions the failure text, and anything else "?".
            if (object instanceof Integer) {
                Integer result = (Integer) object;
                log.info("Получен уровень сигнала: " + result);
                text = LocalizedMessages.get("Modem.Signal.Request.success", locale);
                dt = DialogType.Info;
                statesPanel.setSignalStrength(result);
                if (DeviceSummary.getModemState() != null) {
                    DeviceSummary.getModemState().setSignalLevel(result);
                }
            } else if (object instanceof String) {
                text = LocalizedMessages.get("Modem.Signal.Request.error", locale);
                dt = DialogType.Error;
            } else if (object instanceof Exception) {
                text = LocalizedMessages.get("Modem.Signal.Request.failure", locale);
                dt = DialogType.Error;
            } else {
                text = "?";
                dt = DialogType.Error;
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, text, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Modem.Signal.Request.wait");
        }
    }

    /**
     * Asks the server for the dealer balance of the logged-in user. execute returns the Long
     * balance or the ConnectorException.
     */
    private class CheckBalanceTask implements Task {
        @Override
        public Object execute() {
            try {
                return context.getServerConnector().getBalance(menuUser.getId());
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            String text = null;
            DialogType dt;
            // A Long is shown through SumFormatter after conversion with intValue; an exception's
            // text is put into the failure message.
            if (object instanceof Long) {
                text = MessageFormat.format(LocalizedMessages.get("ServiceMenu.balans.result", locale),
                        ru.torteza.hardware.utils.SumFormatter.format(((Long) object).intValue()));
                dt = DialogType.Info;
            } else if (object instanceof Exception) {
                text = MessageFormat.format(LocalizedMessages.get("ServiceMenu.balans.failure", locale), object);
                dt = DialogType.Error;
            } else {
                text = "?";
                dt = DialogType.Error;
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, text, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Request.wait", locale);
        }
    }

    /**
     * Fetches money collections from the server. Any exception is returned rather than thrown, so
     * onResult can report it.
     */
    private class RequestMoneyCollections implements Task {
        @Override
        public Object execute() {
            try {
                log.info("Запрашиваю инкассации с сервера");
                return context.getServerConnector().getCollections();
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            if (object instanceof MoneyCollection[]) {
                MoneyCollection[] mcs = (MoneyCollection[]) object;
                // A non-empty array fills the admin screen's list; an empty one shows "not found".
                // A null result matches no branch and shows nothing.
                if (mcs != null && mcs.length != 0) {
                    adminScreen.setMoneyCollections(mcs);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            LocalizedMessages.get("ServiceMenu.collection.notfound", locale), 15,
                            DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                }
            } else if (object instanceof Exception) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("ServiceMenu.collection.failure", locale), object), 15,
                        DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            }
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Request.wait", locale);
        }
    }

    /**
     * Queries the fiscal server status through the printer queue, returning the Integer code or
     * the exception raised.
     */
    private class RequestTestFiscalServer implements Task {
        @Override
        public Object execute() {
            try {
                log.info("Запрашиваю статус фискального сервера");
                return context.getPrinterQueue().getFiscalServerStatus();
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            // Code 0 shows success. Any other code is shown, still as an info dialog, inside the
            // error message.
            if (object instanceof Integer) {
                Integer val = (Integer) object;
                if (val.intValue() == 0) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            LocalizedMessages.get("Module.print.fiscal.client.request.success", locale), 15,
                            DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.error", locale), val), 15,
                            DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                }
            } else if (object instanceof IOException) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.failure", locale),
                                LocalizedMessages.get("Module.print.fiscal.client.notinit")), 15,
                        DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            } else if (object instanceof UnsupportedOperationException) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.failure", locale),
                                LocalizedMessages.get("Module.print.fiscal.client.notclient")), 15,
                        DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            } else if (object instanceof Exception) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.failure", locale), object), 15,
                        DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            }
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Request.wait", locale);
        }
    }

    /**
     * Rebuilds the admin screen for one user. All tabs are removed and re-added in a fixed order,
     * each shown only if the user's permissions or the present hardware allow it, and the screen
     * is shown at the end.
     */
    private void initTabs(ServerUser user){
        JTabbedPane pane=adminScreen.getAdminPanel().getTabbedPane();
        // The tabs are cleared first so a second login, or the rebuild after a range report, does
        // not duplicate them; the order of the addTab calls below is the tab order.
        pane.removeAll();

        // The screen is reinitialised with the current locale before the panels are filled, so
        // their texts match the environment set in _start.
        adminScreen.init(locale);

        // Both collection handlers must be set by now; their boxes fill the cash panel even if the
        // cash tab is not shown.
        adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(),
                coinCollectionHandler.getBox());

        // Main tab buttons are enabled or disabled per permission string under "main"; a disabled
        // button stays visible.
        if (UsersUtil.canShowTab(user, "main")){
            MainPanel m=adminScreen.getAdminPanel().getMainPanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.mainPanel.TabConstraints.tabTitle",locale),
                    ResourceLoader.getIcon("/icon/x48/home.png"),m.getPanel());
                        
            m.getCashMoneyCollection().setEnabled(UsersUtil.canShowButton(user,"main","cashMoneyCollection"));
            m.getCoinMoneyCollection().setEnabled(UsersUtil.canShowButton(user,"main","coinMoneyCollection"));
            // The nominal and flow-down buttons share the "coinMoneyCollection" permission with
            // the plain coin collection.
            m.getCoinMoneyCollectionNominal().setEnabled(UsersUtil.canShowButton(user,"main","coinMoneyCollection"));
            m.getFlowDownHopperButton().setEnabled(UsersUtil.canShowButton(user,"main","coinMoneyCollection"));
            m.getTestPrinter().setEnabled(UsersUtil.canShowButton(user,"main","testPrinter"));
            m.getTestNetwork().setEnabled(UsersUtil.canShowButton(user,"main","testNetwork"));
            m.getCheckBalance().setEnabled(UsersUtil.canShowButton(user,"main","checkBalance"));
            m.getCalibrateButton().setEnabled(UsersUtil.canShowButton(user,"main","calibrate"));
            m.getMinimizeSoftware().setEnabled(UsersUtil.canShowButton(user,"main","minimizeSoftware"));
            m.getRestartSoftware().setEnabled(UsersUtil.canShowButton(user,"main","restartSoftware"));
            m.getCloseSoftware().setEnabled(UsersUtil.canShowButton(user,"main","closeSoftware"));
            m.getRebootTerminal().setEnabled(UsersUtil.canShowButton(user,"main","rebootTerminal"));
            m.getPoweroffTerminal().setEnabled(UsersUtil.canShowButton(user,"main","poweroffTerminal"));
            m.getUpdateButton().setEnabled(UsersUtil.canShowButton(user,"main","update"));
            m.getLocalUpdateButton().setEnabled(UsersUtil.canShowButton(user,"main","localUpdate"));
            // The unload button is enabled when the queue has an array of operations, but shown
            // only with the "unloadPayments" permission.
            m.getUnloadPaymentsButton().setEnabled(context.getServerConnector().getQueue().getAllOperations()!=null);
            m.getUnloadPaymentsButton().setVisible(UsersUtil.canShowButton(user,"main","unloadPayments"));
            m.getControlPanelButton().setEnabled(UsersUtil.canShowButton(user,"main","controlPanel"));
            m.getStartConfig().setEnabled(UsersUtil.canShowButton(user,"main","startConfig"));
            // Hardware presence decides visibility: the hopper buttons need a default hopper
            // (flow-down also needs isFlowDownSupported), the dispenser button needs a Cdm, and
            // the setup button needs a coffee machine.
            m.getCoinHopperButton().setVisible (Hopper.getDefaultHopper() != null);
            m.getFlowDownHopperButton().setVisible (Hopper.getDefaultHopper() != null && Hopper.getDefaultHopper().isFlowDownSupported());
            m.getDispenserCollectionButton().setVisible (Cdm.getInstance() != null);
            m.getStartCMSetupButton().setVisible(CoffeeMachineUtil.isCoffeeMachinePresent());
            m.getCoinMoneyCollectionNominal().setVisible(Hopper.getDefaultHopper() != null);
            
            m.getStartGSM().setVisible(AppDefaults.getInstance().getBooleanProperty("AdminPanel.startGSM.enabled", false));
            
            
            m.getzReportService().setVisible(false); //Сервисный z-отчёт по дефолту не показываем
            
            if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null){
                Map<String, String> pointAttributes = environment.getPoint().getAttributes();  
                // The button appears only when the point attribute equals the exact string "true";
                // any other value or a missing attribute keeps it hidden.
                if ("true".equals(pointAttributes.get("zreport-service-enable"))){ //если у точки zreport-service-enable=true, то показываем кнопку
                    m.getzReportService().setVisible(true);
                    
                    String buttonTitle = pointAttributes.get("zreport-service-name");
                    if (StringUtils.isNotBlank(buttonTitle)){
                        // A custom title is wrapped in <html> tags unless it already contains one,
                        // so the Swing label renders it as HTML and can wrap long text.
                        if (!buttonTitle.contains("<html>"))
                            m.getzReportService().getTitleLabel().setText("<html>"+buttonTitle+"</html>");
                        else
                            m.getzReportService().getTitleLabel().setText(buttonTitle);    
                    }
                }
            }
        }

        // The depot tab depends only on a global property, not on the user's permissions.
        if (AppDefaults.getInstance().getBooleanProperty("Module.depotPanel.enabled",false)){
            DepotPanel d=adminScreen.getAdminPanel().getDepotPanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.depotPanel.TabConstraints.tabTitle",locale),
                    ResourceLoader.getIcon("/icon/x48/depot.png"),d.getPanel());
        }

        if (CoffeeMachineUtil.isCoffeeMachinePresent()){
            CoffeMachinePanel m=adminScreen.getAdminPanel().getCoffeePanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.coffeMachinePanel.TabConstraints.tabTitle",locale),
                    ResourceLoader.getIcon("/icon/x48/coffee.png"),m.getPanel());
        }

        if (Cdm.getInstance() != null) {
            CashDispenserPanel m=adminScreen.getAdminPanel().getCashDispenserPanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.cashDispenserPanel.TabConstraints.tabTitle",locale),
                    ResourceLoader.getIcon("/icon/x48/cash_machine.png"),m.getPanel());
        }
        
        // When the admin-loggers property is true, all view listeners are switched on for the open
        // menu; onChange switches them off again for module type 1.
        if (AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)) {
            for (LogListener ll : loggers) {
                if (ll != null) {
                    ll.setActive(true);
                }
            }
        }
        
        // The KKM tab follows the printer type: a classic KKM and an online KKM use different
        // panels, and other printers get no KKM tab.
        if (UsersUtil.canShowTab(user, "kkm")) {
           if (context.getPrinterQueue().getPrinterType() == PrinterType.Kkm){
               KkmPanel k=adminScreen.getAdminPanel().getKkmPanel();
               pane.addTab(LocalizedMessages.get("AdminPanel.kkmPanel.TabConstraints.tabTitle",locale),
                       ResourceLoader.getIcon("/icon/x48/cash_register.png"),k.getPanel());

               k.getzReport().setEnabled(UsersUtil.canShowButton(user,"kkm","zReport"));
               k.getxReport().setEnabled(UsersUtil.canShowButton(user,"kkm","xReport"));
               k.getzReportMem().setEnabled(UsersUtil.canShowButton(user,"kkm","zReportMem"));
               k.getTestSellButton().setEnabled(UsersUtil.canShowButton(user,"kkm","testSell"));
               k.getReportByRangeButton().setEnabled(UsersUtil.canShowButton(user,"kkm","printDateRange"));



               // The test button is shown, then a status call probes support:
               // UnsupportedOperationException hides it, while any other exception leaves it
               // visible.
               k.getTestFiscalServer().setVisible(true);
               try {                   
                   context.getPrinterQueue().getFiscalServerStatus();
               } catch (Exception ex) {
                   if (ex instanceof UnsupportedOperationException){
                       k.getTestFiscalServer().setVisible(false);
                   }
               }
           } else if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline){
               KkmOnlinePanel k=adminScreen.getAdminPanel().getKkmOnlinePanel();
               pane.addTab(LocalizedMessages.get("AdminPanel.kkmPanel.TabConstraints.tabTitle",locale),
                       ResourceLoader.getIcon("/icon/x48/cash_register.png"),k.getPanel());

               k.getzReport().setEnabled(UsersUtil.canShowButton(user, "kkm", "zReport"));
               k.getxReport().setEnabled(UsersUtil.canShowButton(user, "kkm", "xReport"));
               // On the online panel, the Z-report copy button uses the "zReportMem" permission.
               k.getzReportCopy().setEnabled(UsersUtil.canShowButton(user, "kkm", "zReportMem"));
               k.getTestSellButton().setEnabled(UsersUtil.canShowButton(user, "kkm", "testSell"));

               k.getTestFiscalServer().setVisible(true);
               try {
                   context.getPrinterQueue().getFiscalServerStatus();

               } catch (UnsupportedOperationException uoex) {
                   k.getTestFiscalServer().setVisible(false);
               } catch (Exception ex) {

               }
           }
        }
        if (UsersUtil.canShowTab(user,"collection")) {
            pane.addTab(LocalizedMessages.get("AdminPanel.collectionPanel.TabConstraints.tabTitle",locale),
                    ResourceLoader.getIcon("/icon/x48/edit-copy.png"),adminScreen.getAdminPanel().getCollectionPanel().getPanel());
        }
        if (UsersUtil.canShowTab(user,"log")) {
           pane.addTab(LocalizedMessages.get("AdminPanel.logPanel.TabConstraints.tabTitle",locale),
                   ResourceLoader.getIcon("/icon/x48/logs.png"),adminScreen.getAdminPanel().getLogPanel());
        }
        if (UsersUtil.canShowTab(user,"cash")) {
            CashPanel c=adminScreen.getAdminPanel().getCashPanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.cashPanel.TabConstraints.tabTitle",locale),
                    ResourceLoader.getIcon("/icon/x48/cash.png"),c.getPanel());
            c.getCashMoneyCollection().setEnabled(UsersUtil.canShowButton(user,"cash","cashMoneyCollection"));
            c.getCoinMoneyCollection().setEnabled(UsersUtil.canShowButton(user,"cash","coinMoneyCollection"));
        }

        // The payments tab has no permission check and is added for every user.
        pane.addTab(LocalizedMessages.get("AdminPanel.paymentsPanel.TabConstraints.tabTitle",locale),
                ResourceLoader.getIcon("/icon/x48/payments.png"),adminScreen.getAdminPanel().getPaymentsPanel().getPanel());

        if (UsersUtil.canShowTab(user,"states")) {
            pane.addTab(LocalizedMessages.get("AdminPanel.statesPanel.TabConstraints.tabTitle",locale),
                    ResourceLoader.getIcon("/icon/x48/hwinfo.png"),adminScreen.getAdminPanel().getStatesPanel().getPanel());
        }
        // Showing the screen last means the user sees it only once every tab and button state is
        // set.
        context.showScreen(adminScreen);
    }

    /**
     * Redraws the validator, printer, remote-state and signal indicators on the Swing event thread
     * from the stored fields. Each label has three states: "-" for no data, red for an error and
     * green for ok.
     */
    private void updateStates(){
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (validatorStatus==null) {
                    statesPanel.getCashLabel().setText("-");
                    statesPanel.getCashLabel().setForeground(null);
                } else if (validatorStatus.isError()) {
                    statesPanel.getCashLabel().setText(LocalizedMessages.get("ServiceMenu.status.error", locale));
                    statesPanel.getCashLabel().setForeground(Color.red);
                } else{
                    statesPanel.getCashLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok", locale));
                    statesPanel.getCashLabel().setForeground(okColor);
                }

                if (printerStatus==null) {
                    statesPanel.getPrinterLabel().setText("-");
                    statesPanel.getPrinterLabel().setForeground(null);
                } else if (!printerStatus.isWork()) {
                    statesPanel.getPrinterLabel().setText(LocalizedMessages.get("ServiceMenu.status.error", locale));
                    statesPanel.getPrinterLabel().setForeground(Color.red);
                } else{
                    statesPanel.getPrinterLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok", locale));
                    statesPanel.getPrinterLabel().setForeground(okColor);
                }

                if (remoteStatus==null) {
                    statesPanel.getStateLabel().setText("-");
                    statesPanel.getStateLabel().setForeground(null);
                } else if ((remoteStatus&1)!=0){
                    statesPanel.getStateLabel().setText(LocalizedMessages.get("ServiceMenu.status.lock", locale));
                    statesPanel.getStateLabel().setForeground(Color.red);
                } else{
                    statesPanel.getStateLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok", locale));
                    statesPanel.getStateLabel().setForeground(okColor);
                }

                // Without a modem state the signal indicator is reset to 0 rather than left at its
                // last value.
                ModemState modemState= DeviceSummary.getModemState();
                if (modemState==null){
                    statesPanel.setSignalStrength(0);
                } else{
                    statesPanel.setSignalStrength(modemState.getSignalLevel());
                }
            }
        });
    }

    @Override
    public String toString() {
        return "AdminProvider";
    }

    /**
     * The property value is passed as is to setOnTop; with no value or an empty one the field
     * keeps its own setting.
     */
    private void processOnTop(TextField field){
        String onTop = AppDefaults.getInstance().getProperty("Module.admin.input.on-top", null);
        if (onTop != null && !onTop.isEmpty()) {
            field.setOnTop(onTop);
        }
    }

    /**
     * Prints the current dispenser contents with the "dispenser-status" template and changes
     * nothing.
     */
    private void cashDispenserStatus(){
        log.info("Print cash dispenser status");

        printCashDispenserStatus("dispenser-status");
    }

    /**
     * Adds the entered note counts to the dispenser boxes of type 3 and then prints the result. An
     * empty map shows an error dialog and returns without printing.
     */
    private void cashDispenserPopup(Map<Box, Integer> values){
        log.info("Cash dispenser popup: " + values);
        if (values.isEmpty()){
            DialogScreen dialog = ComponentFactory.getInstance()
                    .createDialog(DialogType.Error,
                            LocalizedMessages.get("Module.admin.cashDispenser.popup.empty", locale), 15,
                            DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
            return;
        }
        try {
            Store store = Cdm.getInstance().getStore();
            Box[] boxes = store.getBoxes();
            for (Box b: boxes) {
                // Only type 3 boxes with a requested value of at least 1 are filled; boxes missing
                // from the map or given 0 are skipped.
                if (b.getBoxInfo().getType() == 3){
                    Integer value = values.get(b);
                    if (value!=null && value>=1) {
                        // A box that is not operable is logged but still receives the notes.
                        if (!b.getPhysicalBox().isOperable()) {
                            log.error("Box " + b + " not operable");
                        }
                        // The first denomination in the box's counts is the one added to, so a box
                        // needs at least one counted denomination. The whole loop sits in one try,
                        // so an exception stops the remaining boxes and the printout.
                        Denomination denomination = b.getCounts().keySet().iterator().next();
                        log.info("Popup box "+b.getId()+" "+value + " " + denomination);
                        b.add(denomination, value);
                    }
                }
            }
            // The printout runs after all boxes are updated, so it shows the counts including the
            // notes just added.
            printCashDispenserStatus("dispenser-popup");
        } catch (Exception e) {
            log.error("Error on dispenser collection", e);
        }
    }

    /**
     * Prints the dispenser contents and then resets every box; the order keeps the pre-reset
     * counts on the printed slip.
     */
    private void cashDispenserCollection(){
        log.info("Cash dispenser collection");

        printCashDispenserStatus("dispenser-collection");
        try {
            Store store = Cdm.getInstance().getStore();
            Box[] boxes = store.getBoxes();
            for (Box b: boxes) {
                // Every box is reset whatever its type, with null arguments; an exception stops
                // the remaining resets and is only logged.
                b.reset(null, null, null);
            }
        } catch (Exception e) {
            log.error("Error on dispenser collection", e);
        }
    }

    /**
     * Builds and prints one dispenser document. Type 3 boxes go into the store maps and type 4
     * boxes into the reject maps, and both feed one total sum and note count. The template name is
     * chosen by the caller.
     */
    private void printCashDispenserStatus(String template){
        try {
            Store store = Cdm.getInstance().getStore();
            Box[] boxes = store.getBoxes();
            // TreeMaps with DenominationComparator keep the denominations in that comparator's
            // order on the slip.
            Map<Denomination, Integer> storeMap = new TreeMap<>(new DenominationComparator());
            Map<Denomination, Sum> storeSumMap = new TreeMap<>(new DenominationComparator());
            Map<Denomination, Integer> rejectMap = new TreeMap<>(new DenominationComparator());
            Map<Denomination, Sum> rejectSumMap = new TreeMap<>(new DenominationComparator());

            // The running total starts at zero in the configured currency; each box amount is
            // added to it.
            Sum total = new Sum(0, SystemProp.getCurrency());

            int totalNotes = 0;
            for (Box b: boxes) {
                if (b.getBoxInfo().getType() == 3){
                    // Type 3 boxes with no counts are skipped, which also avoids reading a first
                    // denomination from an empty map.
                    if (b.getCounts().isEmpty()){
                        continue;
                    }
                    // Only one denomination per type 3 box is counted; the box's value is nominal
                    // times count, for example 100 times 30 gives 3000 in that denomination's
                    // currency.
                    Denomination denomination = b.getCounts().keySet().iterator().next();
                    int count = b.getCounts().getOrDefault(denomination, 0);
                    totalNotes += count;
                    storeMap.put(denomination, b.getCounts().getOrDefault(denomination, 0));

                    Sum amount = new Sum(denomination.getNominal()*count, denomination.getCurrency());
                    storeSumMap.put(denomination, amount);
                    total = total.add(amount);
                }
                // Reject boxes are counted per denomination, and only entries with a positive
                // count are included.
                if (b.getBoxInfo().getType() == 4){
                    for (Map.Entry<Denomination, Integer> entry: b.getCounts().entrySet()) {
                        if (entry.getValue() != null && entry.getValue() > 0) {
                            rejectMap.put(entry.getKey(), entry.getValue());

                            Sum amount = new Sum(entry.getKey().getNominal()*entry.getValue(), entry.getKey().getCurrency());
                            rejectSumMap.put(entry.getKey(), amount);
                            total = total.add(amount);
                            totalNotes += entry.getValue();
                        }
                    }
                }
            }
            // Passed to the template as "SF" to format denominations and sums; a trailing ",00" or
            // ".00" is removed, so "100,00" prints as "100". Any other type yields null.
            Function<Object, String> sumFormatter = (val) -> {
                if (val instanceof Denomination){
                    return SumFormatter.asStr((Denomination)val).replace(",00","").replace(".00","");
                }
                if (val instanceof Sum){
                    return SumFormatter.asStr((Sum)val).replace(",00","").replace(".00","");
                }

                return null;
            };

            CustomData doc = new CustomData();
            doc.setTemplate(template);
            doc.setCustomData(new HashMap<>());

            doc.getCustomData().put("store", storeMap);
            doc.getCustomData().put("storeSum", storeSumMap);

            doc.getCustomData().put("reject", rejectMap);
            doc.getCustomData().put("rejectSum", rejectSumMap);

            doc.getCustomData().put("now", new Date());
            doc.getCustomData().put("user", menuUser);

            doc.getCustomData().put("total", total);
            doc.getCustomData().put("totalNotes", totalNotes);

            // Any failure while reading boxes or queueing the print is only logged, so no dialog
            // tells the user that the slip was not printed.
            doc.getCustomData().put("SF", sumFormatter);
            context.getPrinterQueue().printCustomDocument(doc);

        } catch (Exception e) {
            log.error("Error on dispenser collection", e);
        }
    }

    /**
     * Handles the nominal selector from onCoinMoneyCollectionNominal. A numeric choice collects
     * coins of that nominal only, and any other value falls back to the full coin collection.
     */
    private class CollectionNominalScreenListener extends ScreenAdapter{
        @Override
        @SuppressWarnings("unchecked")
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                Object obj = data.get("nominal");
                if (obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;
                    // The selected value must be 1 to 5 digits, so it always fits parseInt. The
                    // "all" item and any other value go to adminListener.onCoinMoneyCollection
                    // instead.
                    if (ie.getValue()!=null && ie.getValue().matches("^\\d{1,5}$")) {
                        int nominal = Integer.parseInt(ie.getValue());
                        Keeper k = coinCollectionHandler.getBox().getKeeper();
                        Keeper keeper=new Keeper();
                        CashUnit cu=null;
                        // The first unit whose basic sum equals the chosen value is copied with
                        // its count into a new Keeper. For example, choosing 10 with 25 coins of
                        // that unit gives a keeper holding those 25.
                        for (Map.Entry<CashUnit, Integer> e : k.getCashUnits().entrySet()) {
                            if (nominal == e.getKey().getNominal().getBasicSum()) {
                                cu=e.getKey();
                                keeper.addCash(e.getKey(), e.getValue());
                                break;
                            }
                        }
                        // With no matching unit, or a zero sum, only a log line is written and
                        // nothing is collected.
                        if (cu!=null && !keeper.getSum().isEmpty()) {
                            if (coinCollectionHandler != null) {
                                // The collection is passed the chosen unit so the handler can
                                // limit it to that nominal, and the cash panel is then redrawn
                                // from both boxes.
                                coinCollectionHandler.onMoneyCollection(menuUser, cu);
                                adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(),
                                        coinCollectionHandler.getBox());
                            }
                            if (Hopper.getDefaultHopper() != null) {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                        LocalizedMessages.get("ServiceMenu.collection.dispense.select", locale), 20,
                                        DC.cases(16, locale), UserCase.Cancel);
                                dialog.addListener(new DialogListener() {
                                    @Override
                                    public void dialogClosed(UserCase userCase) {
                                        try {
                                            if (userCase == UserCase.Ok) {
                                                log.info("Dispense on top");
                                                // As in the full coin collection, Ok passes 1 and
                                                // any other answer passes 0. Only the single-nominal
                                                // keeper is handed to the hopper.
                                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 1, keeper);
                                            } else {
                                                log.info("Dispense on bottom");
                                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 0, keeper);
                                            }
                                        } catch (HopperException ex) {
                                            log.error(ex, ex);
                                            DialogScreen d = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                                    MessageFormat.format(LocalizedMessages.get("ServiceMenu.collection.dispense.failure", locale), ex.getMessage()), 15,
                                                    DC.cases(8, locale), UserCase.Ok);
                                            context.showDialog(d);
                                        } catch (IOException ex) {
                                            log.error(ex, ex);
                                        }
                                    }
                                });
                                context.showDialog(dialog);
                            }
                        } else {
                            log.info("Номинал " + nominal + " отсутствует в кошельке " + k);
                        }
                    } else{
                        // Reached when the data has no InputElement under "nominal" as well as for
                        // a non-numeric value; both run the full coin collection.
                        adminListener.onCoinMoneyCollection();
                    }
                } else {
                    adminListener.onCoinMoneyCollection();
                }
            }
            // Runs after every action, including Exit and Prev, so the admin screen is always
            // shown again; any hopper dialog opened above appears over it.
            _restore();
        }
    }
}
