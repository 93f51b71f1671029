/*
 * Runs the terminal's password-protected service menu: it shows a login screen, checks the
 * credentials, and then builds an admin screen whose tabs and buttons follow the user's access
 * rights. Validator, printer, remote-status and network events are cached in fields, and the
 * states panel is repainted from those fields on the Swing event thread. Five log4j view appenders
 * are fed into text areas whose capture is switched on and off around a session. Button presses
 * reach the inner AdminListener, which opens confirmation dialogs, starts OS actions or hands
 * Task2 jobs to the cheque context, and each job's onComplete shows the result. Collection
 * handlers, cash manager and frame maximizer are injected through setters, and _start must run
 * before login because it stores the environment and locale that every later screen reads.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.awt.Color;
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

import javax.swing.JTabbedPane;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.DeviceState2;
import ru.torteza.app.MainFrameHolder;
import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.task.BackgroundTaskRunner;
import ru.torteza.app.task.Task2;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.application.OperationsHandler;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.application.holder.ClientInterfaceHolder;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.hopper.HopperAdapter;
import ru.torteza.hardware.device.hopper.HopperBase;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.StatusListener;
import ru.torteza.hardware.utils.SumFormatter;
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
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.admin.log.DocumentLineLimiter;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.admin.panels.ActionsPanel;
import ru.torteza.module.input.admin.panels.CashCollectionPanel;
import ru.torteza.module.input.admin.panels.CoffeeServicePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.KkmReportPanel;
import ru.torteza.module.input.admin.panels.LogPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;
import ru.torteza.module.input.ntscoffee.CoffeeMachineSupport;
import ru.torteza.module.input.ntscoffee.DrinksLoadTask;
import ru.torteza.module.input.ntscoffee.FullnessTask;
import ru.torteza.module.input.ntscoffee.StatusCheckTask;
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
import ru.torteza.system.util.AccessControl;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.IconLoader;
import ru.torteza.system.util.OsType;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.net.BooleanListener;
import ru.torteza.system.util.net.IntListener;
import ru.torteza.system.util.os.OsController;
import ru.torteza.system.util.os.OsException;

/**
 * One instance is registered as validator, printer, module-type, boolean network and integer
 * remote-status listener; each update method stores the newest value in a field, and the states
 * panel is redrawn from those fields rather than from the event arguments.
 */
public class AdminInputModule extends AbstractInputModule implements ValidatorStatusListener, StatusListener, ModuleTypeListener, BooleanListener, IntListener {

    /**
     * Key under which openCoinHopperProvider passes the logged-in menu user to the coin hopper
     * provider, in a single-entry map.
     */
    public static final String MENU_USER_KEY = "menu-user";
    /**
     * Built once in the constructor and reused for every session; initTabs rebuilds its tabs on
     * each login instead of creating a new screen.
     */
    private BaseAdminScreen adminScreen;
    private FrameMaximizer frameMaximizer;
    /**
     * User who passed the login screen; null until then, and read by the actions that record,
     * print or report who performed them.
     */
    private ServerUser menuUser;
    /**
     * Last statuses received from the devices and the server; null means nothing has arrived yet,
     * and the states panel then shows a dash. Each update method stores a value only when it
     * differs from the cached one, so unchanged statuses schedule no repaint.
     */
    private ValidatorStatus validatorStatus;
    private PrinterStatus printerStatus;
    private Integer remoteStatus;
    /**
     * lastConnect and errCount together describe the network: errCount is null until the first
     * result, zero after a success (which also stamps lastConnect), and otherwise counts the
     * failures since the last success.
     */
    private Date lastConnect;
    private Integer errCount;
    private CashManager cashManager;
    /**
     * Dark green (RGB 0, 127, 0) used for every label that shows a good state.
     */
    private Color okColor = new Color(0, 127, 0);
    private ActionsPanel mainPanel;
    private StatesPanel statesPanel;
    private LogPanel logPanel;
    /**
     * One TextAreaLog for each view appender found in the constructor; onChange and initTabs walk
     * this list to switch log capture off and on.
     */
    private List<TextAreaLog> loggers;
    /**
     * Receives queue snapshots and fills the payments table; getQueueAgentListener hands it out so
     * it can be registered with the operations queue.
     */
    private OperationsHandler queueAgentListener;
    /**
     * Stored by _start; the login, nominal selector and report password screens all build their
     * ScreenInit from it, so none of them can be opened before _start has run.
     */
    private Environment environment;
    Locale locale;

    /**
     * Builds the admin screen and takes its main, states and log panels, wires each log text area
     * to its log4j view appender, and creates the two listener objects used later.
     */
    public AdminInputModule(AppContext context) {
        super(context);

        adminScreen = new BaseAdminScreen();
        mainPanel = adminScreen.getAdminPanel().getMainPanel();
        statesPanel = adminScreen.getAdminPanel().getStatesPanel();
        logPanel = adminScreen.getAdminPanel().getLogPanel();

        // Each log area is capped at 500 lines by a document listener, which keeps continuous
        // logging from growing the text areas without bound.
        logPanel.getNetworkLogTextArea().getDocument().addDocumentListener(new DocumentLineLimiter(500));
        logPanel.getCashinLogTextArea().getDocument().addDocumentListener(new DocumentLineLimiter(500));
        logPanel.getPrintLogTextArea().getDocument().addDocumentListener(new DocumentLineLimiter(500));
        logPanel.getModemLogTextArea().getDocument().addDocumentListener(new DocumentLineLimiter(500));
        logPanel.getUpdateLogTextArea().getDocument().addDocumentListener(new DocumentLineLimiter(500));
        loggers = new LinkedList<>();

        // A text area is hooked up only when the named appender exists and is a ViewAppender; any
        // other appender type, or none, leaves that area without input. With loggers.admin.off at
        // its default of true, each listener starts inactive and is switched on by initTabs.
        Appender appender;
        if ((appender = Logger.getLogger("net").getAppender("netview")) instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            TextAreaLog logListener;
            logListener = new TextAreaLog(logPanel.getNetworkLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }



        // The same pattern repeats for cashin, print, modem and update, in the same order as the
        // log tab titles set by position in _start.
        if ((appender = Logger.getLogger("cashin").getAppender("cashinview")) instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            TextAreaLog logListener;
            logListener = new TextAreaLog(logPanel.getCashinLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        if ((appender = Logger.getLogger("print").getAppender("printview")) instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            TextAreaLog logListener;
            logListener = new TextAreaLog(logPanel.getPrintLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        if ((appender = Logger.getLogger("modem").getAppender("modemview")) instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            TextAreaLog logListener;
            logListener = new TextAreaLog(logPanel.getModemLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        if ((appender = Logger.getLogger("update").getAppender("updateview")) instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            TextAreaLog logListener;
            logListener = new TextAreaLog(logPanel.getUpdateLogTextArea());
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));
            loggers.add(logListener);
            app.addListener(logListener);
        }

        // adminListener is kept in a field because NominalSelectListener calls its dispenseCoins
        // method directly as a fallback.
        adminListener = new AdminListener();
        adminScreen.addListener(adminListener);
        queueAgentListener = new QueueAgentListenerImpl();
    }

    //ModuleTypeListener method
    public void onChange(int moduleType) {
        // When the module type becomes 1 and loggers.admin.off is on, every active log listener is
        // switched off, so the text areas stop collecting lines until initTabs switches them on
        // again at the next login.
        if (moduleType == 1
                && AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)) {
            for (TextAreaLog logger : loggers) {
                TextAreaLog current;
                if ((current = logger).isActive()) {
                    current.setActive(false);
                }
            }
        }
    }
    /**
     * Handlers for banknote and coin collection. initTabs and several actions call getCashBox on
     * both of them, so setCollectionHandlers must be given non-null values before any user logs
     * in.
     */
    private MoneyCollector cashCollectionHandler;
    private MoneyCollector coinCollectionHandler;

    public void setCollectionHandlers(MoneyCollector cashCollectionHandler, MoneyCollector coinCollectionHandler) {
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
    }

    /**
     * The maximizer is optional; every action that minimizes the window checks it for null before
     * marking the frame minimized.
     */
    public void setFrameMaximizer(FrameMaximizer frameMaximizer) {
        this.frameMaximizer = frameMaximizer;
    }

    /**
     * Used only to disable banknote acceptance; enabling goes through CashManager.getInstance(),
     * so disabling needs this setter to have been called.
     */
    public void setCashManager(CashManager cashManager) {
        this.cashManager = cashManager;
    }

    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        // Stores the environment and locale for every later screen, titles the log tabs, and shows
        // a login screen with two fields. An InitException from the screen is rethrown as
        // ModuleInitException, so start fails instead of leaving no screen up.
        this.environment = environment;
        this.locale = environment.getLocale();
        // Titles are set by tab index 0 to 4, so they must follow the order of the tabs inside
        // LogPanel, the same order the constructor wired the appenders in.
        logPanel.getTabbedPane().setTitleAt(0, LocalizedMessages.get("AdminPanel.loggerPanel.net", locale));
        logPanel.getTabbedPane().setTitleAt(1, LocalizedMessages.get("AdminPanel.loggerPanel.cashin", locale));
        logPanel.getTabbedPane().setTitleAt(2, LocalizedMessages.get("AdminPanel.loggerPanel.print", locale));
        logPanel.getTabbedPane().setTitleAt(3, LocalizedMessages.get("AdminPanel.loggerPanel.modem", locale));
        logPanel.getTabbedPane().setTitleAt(4, LocalizedMessages.get("AdminPanel.loggerPanel.update", locale));
        // One keyboard and one validator are shared by both fields; the pattern accepts any
        // character, so in effect it only enforces a minimum length of six.
        Keyboard keyboard = new Keyboard(KeyboardType.Any, Arrays.asList("en", "symb"), KeyboardCase.Lower, true, null);
        RegexValidator validator = new RegexValidator(Arrays.asList("^(\\W|\\w){6,}"), null);

        // The ids login and password are the keys LoginScreenListener reads back from the action
        // data map; renaming either breaks authentication.
        TextField lf = new TextField();
        lf.setId("login");
        lf.setKeyboard(keyboard);
        lf.setMaxLength(20);
        lf.setValidator(validator);
        lf.setFilter(new VoidFilter());
        lf.setModificator(new VoidModificator());
        lf.setDataFormatter(new VoidFormatter());
        lf.setTitle(LocalizedMessages.get("ServiceMenu.auth.login", environment.getLocale()));

        TextField pf = new TextField();
        pf.setId("password");
        pf.setKeyboard(keyboard);
        pf.setMaxLength(20);
        // Only the password field is marked secure; the login field is entered in the clear.
        pf.setSecure(true);
        pf.setValidator(validator);
        pf.setFilter(new VoidFilter());
        pf.setModificator(new VoidModificator());
        pf.setDataFormatter(new VoidFormatter());
        pf.setTitle(LocalizedMessages.get("ServiceMenu.auth.password", environment.getLocale()));

        // Field order in the sequence is the order the user fills them: login first, then
        // password.
        FieldSequence fs = new FieldSequence(Arrays.<IdentityField>asList(lf, pf));
        ScreenDescription sd = new UniScreenDescription("letter");
        sd.setSequence(fs);
        sd.setTitle(LocalizedMessages.get("ServiceMenu.auth.title", environment.getLocale()));

        // The letter screen comes from a shared store and is re-initialised here, so its content
        // is defined entirely by sd and si.
        CommonScreen cs = CommonScreenStore.getScreen("letter");
        // ScreenInit is filled from the environment's current menu item, dealer and point, with an
        // empty extra map and nulls or zeros for the values this screen does not use;
        // showNominalSelector and showPeriodReport pass the same argument list.
        ScreenInit si = new ScreenInit(
                environment.getMenuItem().getService(),
                environment.getMenuItem().getCommission(),
                environment.getDealer(), environment.getPoint(),
                new HashMap<>(),
                null, 0, 0, environment.getLocale(), null, null,
                environment.isPrinterError(), environment.getAllowedNotes(),
                environment.getAllowedCoins(),
                environment.getDateOfStartPayment(),
                null, environment.getMenuItem(), null);
        try {
            cs.init(sd, si);
            // The listener is set before the screen is shown, so the first action on it already
            // reaches LoginScreenListener.
            cs.setListener(new LoginScreenListener());
            context.showScreen(new KeyboardFocusContentScreen(cs));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    public void update(ValidatorStatus status) {
        // Relies on ValidatorStatus.equals to skip repeated statuses; a changed one is cached and
        // the whole states panel is scheduled for repaint.
        if (!status.equals(validatorStatus)) {
            validatorStatus = status;
            updateStates();
        }
    }

    public void update(int remoteStatus) {
        // The null check comes first because comparing the Integer field to the int argument
        // unboxes the field; on the first call the field is null and the value is always stored.
        if (this.remoteStatus == null || this.remoteStatus != remoteStatus) {
            this.remoteStatus = remoteStatus;
            updateStates();
        }
    }

    public void update(DeviceClass deviceClass, PrinterStatus status) {
        // The device class argument is not used, so the status from any printer replaces the
        // single cached printerStatus.
        if (!status.equals(printerStatus)) {
            printerStatus = status;
            updateStates();
        }
    }

    public void update(boolean netError) {
        // Only updates the counters; nothing is repainted until refreshNetworkInfo runs. Example:
        // three failed calls after startup give errCount 3 and lastConnect still null, so the
        // panel shows the error text with 3 and a dash for the last connect.
        if (!netError) {
            errCount = 0;
            lastConnect = new Date();
        } else {
            if (errCount == null) {
                errCount = 1;
            } else {
                errCount++;
            }
        }
    }

    @Override
    public void errorEvent(String comment) {
    }

    private void initTabs(ServerUser user) {
        // Rebuilds the tabbed pane for the given user and then shows the admin screen. Tabs come
        // in a fixed order (main, coffee, KKM, collection, log, cash, payments, states); each is
        // added only when AccessControl grants its tab key, except coffee, which follows API
        // availability, and payments, which is always added. Buttons inside a tab are enabled per
        // button key, while hardware-related ones are shown or hidden by device presence.
        JTabbedPane pane = adminScreen.getAdminPanel().getTabbedPane();
        // Clearing all tabs first means a second call, as made after a period report, does not
        // duplicate them.
        pane.removeAll();
        // The locale set by _start is applied before any title is looked up, so this method must
        // not run before _start.
        adminScreen.setLocale(locale);
        // Both cash tables are refreshed on every rebuild, whether or not the cash tab will be
        // shown.
        adminScreen.getAdminPanel().getCashPanel().fillTables(cashCollectionHandler.getCashBox(), coinCollectionHandler.getCashBox());

        if (AccessControl.hasTabAccess(user, "main")) {
            ActionsPanel m = adminScreen.getAdminPanel().getMainPanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.mainPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/home.png"), m.getMainPanel());
            // Four controls share the coinMoneyCollection key, so granting it enables coin
            // collection, nominal collection and hopper flow-down together.
            m.getCashCollectionButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "cashMoneyCollection"));
            m.getCoinCollectionButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "coinMoneyCollection"));
            m.getCoinNominalCollectionButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "coinMoneyCollection"));
            m.getFlowDownHopperButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "coinMoneyCollection"));
            m.getTestPrinterButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "testPrinter"));
            m.getTestNetworkButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "testNetwork"));
            m.getCheckBalanceButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "checkBalance"));
            m.getCalibrateButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "calibrate"));
            m.getMinimizeSoftwareButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "minimizeSoftware"));
            m.getRestartSoftwareButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "restartSoftware"));
            m.getCloseSoftwareButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "closeSoftware"));
            m.getRebootTerminalButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "rebootTerminal"));
            m.getPoweroffTerminalButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "poweroffTerminal"));
            m.getUpdateTerminalButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "update"));
            m.getUpdateFromFlashButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "localUpdate"));
            // Unlike the other buttons, this one is enabled by queue content and shown by access
            // right; refreshNetworkInfo later re-evaluates the same enabled state from the queue.
            m.getUnloadPaymentsButton().setEnabled(context.getClientInterface().getQueue().getOperations() != null);
            m.getUnloadPaymentsButton().setVisible(AccessControl.hasButtonAccess(user, "main", "unloadPayments"));
            m.getControlPanelButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "controlPanel"));
            m.getStartConfigButton().setEnabled(AccessControl.hasButtonAccess(user, "main", "startConfig"));
            // Hopper buttons follow the default hopper: the coin and nominal buttons appear
            // whenever one exists, and the flow-down button only while it reports busy.
            m.getCoinHopperButton().setVisible(HopperBase.getDefault() != null);
            m.getFlowDownHopperButton().setVisible(HopperBase.getDefault() != null && HopperBase.getDefault().isBusy());
            m.getDispenserCollectionButton().setVisible(ClientInterfaceHolder.getInstance() != null);
            m.getStartCmSetupButton().setVisible(CoffeeMachineSupport.isApiAvailable());
            m.getCoinNominalCollectionButton().setVisible(HopperBase.getDefault() != null);
            m.getStartGsmButton().setVisible(AppDefaults.getInstance().getBooleanProperty("AdminPanel.startGSM.enabled", false));
            // The Z-report service button starts hidden and is shown only when the point attribute
            // zreport-service-enable equals the exact string true.
            m.getZReportButton().setVisible(false);

            if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null) {
                Map<String, String> pointAttributes = environment.getPoint().getAttributes();
                if ("true".equals(pointAttributes.get("zreport-service-enable"))) {
                    m.getZReportButton().setVisible(true);
                    String buttonTitle;
                    // A custom title from zreport-service-name is wrapped in html tags unless it
                    // already contains the opening tag, so a value such as Service Z becomes
                    // <html>Service Z</html>; a blank or absent name keeps the default title.
                    if (StringUtils.isNotBlank(buttonTitle = pointAttributes.get("zreport-service-name"))) {
                        if (!buttonTitle.contains("<html>")) {
                            m.getZReportButton().getTitleLabel().setText(new StringBuilder("<html>").append(buttonTitle).append("</html>").toString());
                        } else {
                            m.getZReportButton().getTitleLabel().setText(buttonTitle);
                        }
                    }
                }
            }

        }
        if (CoffeeMachineSupport.isApiAvailable()) {
            CoffeeServicePanel m = adminScreen.getAdminPanel().getCoffeePanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.coffeMachinePanel.TabConstraints.tabTitle", locale),
                    IconLoader.loadIcon("/icon/x48/coffee.png"), m.getPanel());
        }
        // Log capture is switched on at login when loggers.admin.off is set, the counterpart of
        // onChange switching it off.
        if (AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)) {
            for (TextAreaLog logger : loggers) {
                TextAreaLog current;
                if ((current = logger) != null) {
                    current.setActive(true);
                }
            }
        }

        // At most one KKM tab is added: the panel depends on the printer queue's type, and
        // printers of any other type get no KKM tab even with access.
        if (AccessControl.hasTabAccess(user, "kkm")) {
            if (context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {
                KkmReportPanel k = adminScreen.getAdminPanel().getKkmPanel();
                pane.addTab(LocalizedMessages.get("AdminPanel.kkmPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/cash_register.png"), k.getPanel());

                k.getZReportButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "zReport"));
                k.getXReportButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "xReport"));
                k.getZReportMemButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "zReportMem"));
                k.getTestSellButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "testSell"));
                k.getRangeReportButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "printDateRange"));
                k.getTestFiscalButton().setVisible(true);
                // getPendingCount is called only as a probe and its result discarded: an
                // UnsupportedOperationException hides the fiscal-status button, while in this
                // branch any other exception leaves it visible.
                try {
                    context.getPrinterQueue().getPendingCount();
                } catch (Exception ex) {
                    if (ex instanceof UnsupportedOperationException) {
                        k.getTestFiscalButton().setVisible(false);
                    }
                }
            } else if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline) {

                KkmPanel k = adminScreen.getAdminPanel().getKkmOnlinePanel();
                pane.addTab(LocalizedMessages.get("AdminPanel.kkmPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/cash_register.png"), k.getPanel());

                k.getZReportButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "zReport"));
                k.getXReportButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "xReport"));
                k.getZReportCopyButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "zReportMem"));
                k.getTestSellButton().setEnabled(AccessControl.hasButtonAccess(user, "kkm", "testSell"));
                k.getTestFiscalButton().setVisible(true);
                // Same probe as the Kkm branch, with separate catch blocks; any other exception is
                // ignored and the button stays visible.
                try {
                    context.getPrinterQueue().getPendingCount();
                } catch (UnsupportedOperationException ex) {
                    k.getTestFiscalButton().setVisible(false);
                } catch (Exception ex) {
                }
            }
        }

        if (AccessControl.hasTabAccess(user, "collection")) {
            pane.addTab(LocalizedMessages.get("AdminPanel.collectionPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/edit-copy.png"), adminScreen.getAdminPanel().getCollectionPanel().getPanel());
        }
        if (AccessControl.hasTabAccess(user, "log")) {
            pane.addTab(LocalizedMessages.get("AdminPanel.logPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/logs.png"), adminScreen.getAdminPanel().getLogPanel());

        }
        if (AccessControl.hasTabAccess(user, "cash")) {
            CashCollectionPanel c = adminScreen.getAdminPanel().getCashPanel();
            pane.addTab(LocalizedMessages.get("AdminPanel.cashPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/cash.png"), c.getPanel());

            c.getCashButton().setEnabled(AccessControl.hasButtonAccess(user, "cash", "cashMoneyCollection"));
            c.getCoinButton().setEnabled(AccessControl.hasButtonAccess(user, "cash", "coinMoneyCollection"));

        }
        // The payments tab has no access check and is added for every user.
        pane.addTab(LocalizedMessages.get("AdminPanel.paymentsPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/payments.png"), adminScreen.getAdminPanel().getPaymentsPanel().getMainPanel());
        if (AccessControl.hasTabAccess(user, "states")) {
            pane.addTab(LocalizedMessages.get("AdminPanel.statesPanel.TabConstraints.tabTitle", locale), IconLoader.loadIcon("/icon/x48/hwinfo.png"), adminScreen.getAdminPanel().getStatesPanel().getMainPanel());
        }
        // The screen is shown last, so the user sees the tabs only after every permission and
        // visibility flag has been applied.
        context.showScreen(adminScreen);
    }

    public OperationsHandler getQueueAgentListener() {
        // Returns the handler created in the constructor; the payments tab is filled only through
        // calls made on this object.
        return queueAgentListener;
    }

    @Override
    protected void _restore() {
        // Brings the admin screen back without rebuilding its tabs; NominalSelectListener uses it
        // after every selector action.
        context.showScreen(adminScreen);
    }

    @Override
    protected SumScreenDescription _createSSD(Environment env) {
        // This module has no sum screen, and any request for one throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        return "AdminProvider";
    }
    private AdminListener adminListener;

    /**
     * Receives every button action from the admin screen. Background work is passed to
     * context.getChequeContext() as a Task2 whose onComplete shows the outcome, and the actions
     * that end or restart the program first ask for confirmation in a dialog with Cancel
     * preselected.
     */
    private class AdminListener implements AdminActions {

        @Override
        public final void runCashCollectionScript() {
            // Records the collection under the menu user and refreshes both cash tables, then
            // optionally runs the script named by the money-collection system property from the
            // app's bin folder with four arguments: point id, user id, login and password. Nothing
            // happens without a cash handler, and an OsException from the script is only logged.
            if (cashCollectionHandler != null) {
                cashCollectionHandler.collectPerson(menuUser);
                adminScreen.getAdminPanel().getCashPanel().fillTables(cashCollectionHandler.getCashBox(), coinCollectionHandler.getCashBox());
                String moneyCollScript;
                // A null or empty property skips the external script; the collection itself has
                // already been recorded by then.
                if ((moneyCollScript = SystemProperties.getMoneyCollScript()) != null && !moneyCollScript.isEmpty()) {
                    try {
                        OsController.getInstance().runCommand(PathUtils.getAppHome()
                                + "/bin/" + moneyCollScript,
                                new String[]{
                                    Integer.toString(environment.getPoint().getId()),
                                    Integer.toString(menuUser.getId()),
                                    menuUser.getLogin(),
                                    menuUser.getPassword()
                                });
                    } catch (OsException ex) {
                        log.error("Cant unlock.", ex);
                    }

                }
            }
        }

        @Override
        public final void returnToMainMenu() {
            log.info("Вышли в главное меню");
            // cancel(null) leaves the module, the same path the login screen takes for exit and
            // back.
            cancel(null);
        }

        @Override
        public final void printXReport() {
            // The X, Z and Z-from-memory reports differ only in the KKM operation handed to
            // PrintQueueTask, which runs on the cheque context.
            context.getChequeContext().execute(new PrintQueueTask(KkmOperation.FormReportX, context));
        }

        @Override
        public final void printZReport() {
            context.getChequeContext().execute(new PrintQueueTask(KkmOperation.FormReportZ, context));
        }

        @Override
        public final void printZReportMemory() {
            context.getChequeContext().execute(new PrintQueueTask(KkmOperation.FormReportZMem, context));
        }

        @Override
        public final void printReceiptCopies(int count) {
            // count is passed unchanged to KkmReportTask, which decides how it is used.
            context.getChequeContext().execute(new KkmReportTask(count, context));
        }

        @Override
        public final void printServiceZReports() {
            // Prints one service-z-report document per stored snapshot, in storage order. Empty
            // storage shows an error dialog and prints nothing. Any exception while building or
            // queuing is only logged, and documents queued before it stay queued.
            try {
                ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
                log.info(new StringBuilder("onReportZService: Всего Сервисных z-отчётов: ").append(storage.getSnapshots().size()).toString());
                if (storage.getSnapshots().isEmpty()) {
                    log.info("No Snapshots of service z-report");
                    DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("AdminPanel.zreport.empty", environment.getLocale()), 10, DC.cases(1, environment.getLocale()), UserCase.Ok);
                    context.showDialog(dlg);
                    return;
                }

                ServiceZReportStorage.ServiceZReportSnapshot snap;
                // Keeps running totals across snapshots, so each printed document carries the sum
                // and count of its own and all earlier snapshots. Example: snapshots of 100 and 250 print
                // resultsum 100, then 350.
                Sum historySum = new Sum(0);
                int historyCount = 0;
                CustomData doc;
                for (int i = 0; i < storage.getSnapshots().size(); i++) {
                    snap = storage.getSnapshots().get(i);
                    historySum = historySum.add(snap.getAllCurrentSum());
                    historyCount += snap.getAllCurrentCount();
                    doc = new CustomData();
                    doc.setTemplate("service-z-report");
                    doc.setCustomData(new HashMap<>());
                    // Data keys are layered: point attributes first, then date, user and both
                    // keepers, then snap.toMap(), which can override any of those, and finally the
                    // running totals, which always win.
                    if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null) {
                        doc.getCustomData().putAll(environment.getPoint().getAttributes());
                    }
                    doc.getCustomData().put("zreportdate", snap.getCreatedDate().toString());
                    doc.getCustomData().put("user", menuUser);
                    doc.getCustomData().put("coinboxkeeper", coinCollectionHandler.getCashBox().getKeeper());
                    doc.getCustomData().put("cashboxkeeper", cashCollectionHandler.getCashBox().getKeeper());
                    doc.getCustomData().putAll(snap.toMap());
                    doc.getCustomData().put("resultsum", historySum);
                    doc.getCustomData().put("resultcount", historyCount);
                    log.info(new StringBuilder("doc.getCustomData() = ").append(doc.getCustomData() != null ? doc.getCustomData().toString() : "").toString());
                    context.getPrinterQueue().enqueueCustomData(doc);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
            }
        }

        @Override
        public final void rebootTerminal() {
            // Only an explicit Ok triggers the reboot; any other closing of the dialog is logged
            // as a cancel and changes nothing.
            log.info("Перезагрузка терминала. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.reboot.confirm", locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил перезагрузку");
                        SafeReboot.getInstance().reboot();
                    } else {
                        log.info("Пользователь отменил перезагрузку");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public final void closeApplication() {
            log.info("Закрытие ПО. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("ServiceMenu.restart.confirm", locale), 15, DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        DataFiles.createDataFile("_flag_servmenu");
                        log.info("Пользователь подтвердил закрытие ПО");
                        System.exit(0);
                    } else {
                        log.info("Пользователь отменил закрытие ПО");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public final void doNothingExtra() {
        }

        @Override
        public final void minimizeApplication() {
            // The maximizer, when present, is marked minimized before the frame is iconified;
            // without one the frame is iconified anyway.
            if (frameMaximizer != null) {
                frameMaximizer.markMinimized(true);
            }
            MainFrameHolder.getMainFrame().setState(Frame.ICONIFIED);
        }

        @Override
        public final void dispenseCoins() {
            // The keeper reference is taken before collectPerson runs, and the later payout uses
            // this same reference.
            Keeper keeper = coinCollectionHandler.getCashBox().getKeeper();
            if (coinCollectionHandler != null) {
                coinCollectionHandler.collectPerson(menuUser);
                adminScreen.getAdminPanel().getCashPanel().fillTables(cashCollectionHandler.getCashBox(), coinCollectionHandler.getCashBox());
            }
            if (HopperBase.getDefault() != null) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        LocalizedMessages.get("ServiceMenu.collection.dispense.select", locale), 20,
                        DC.cases(16, locale), UserCase.Cancel);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        try {
                            if (userCase == UserCase.Ok) {
                                log.info("Dispense on top");
                                HopperBase.getDefault().payoutSum(new HopperAdapter(false), 1, keeper);
                            } else {
                                log.info("Dispense on bottom");
                                HopperBase.getDefault().payoutSum(new HopperAdapter(false), 0, keeper);
                            }
                        } catch (HopperException ex) {
                            log.error(ex, ex);
                            DialogScreen d = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                    MessageFormat.format(LocalizedMessages.get("ServiceMenu.collection.dispense.failure",
                                    locale), ex.getMessage()), 15, DC.cases(8, locale), UserCase.Ok);
                            context.showDialog(d);
                        } catch (IOException ex) {
                            log.error(ex, ex);
                        }
                    }
                });
                context.showDialog(dialog);
            }
        }

        @Override
        public final void showNominalSelector() {
            Keeper keeper = coinCollectionHandler.getCashBox().getKeeper();
            if (keeper.getSum().isEmpty()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        LocalizedMessages.get("ServiceMenu.collection.keeper.empty", locale), 15,
                        DC.cases(8, locale), UserCase.Cancel);
                context.showDialog(dialog);
                return;
            }
            SelectorField sf = new SelectorField();
            sf.setId("nominal");
            sf.setTitle(LocalizedMessages.get("ServiceMenu.collection.nominal.title", environment.getLocale()));
            sf.setHelp(LocalizedMessages.get("ServiceMenu.collection.nominal.help", environment.getLocale()));
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for (Map.Entry<CashUnit, Integer> unit : keeper.getCashUnits().entrySet()) {
                if (unit.getValue() != null && unit.getValue() > 0) {
                    // Item text is the nominal's display form and its value is the nominal's basic
                    // sum as a decimal string, which NominalSelectListener parses back and
                    // compares against getBasicSum.
                    items.add(new SelectorItem(unit.getKey().getNominal().toString(), String.valueOf(unit.getKey().getNominal().getBasicSum())));
                }
            }
            // The All item carries a null value, which NominalSelectListener treats as a request
            // to dispense every coin through dispenseCoins.
            items.add(new SelectorItem(LocalizedMessages.get("ServiceMenu.collection.nominal.all", environment.getLocale()), null));
            sf.setStore(new StaticStore(items));

            FieldSequence fs = new FieldSequence(Arrays.<IdentityField>asList(sf));
            ScreenDescription sd = new UniScreenDescription("selector");
            sd.setDecor("button");
            sd.setSequence(fs);
            sd.setTitle(LocalizedMessages.get("ServiceMenu.collection.screen.title", environment.getLocale()));

            CommonScreen cs = CommonScreenStore.getScreen("selector");
            ScreenInit si = new ScreenInit(
                    environment.getMenuItem().getService(),
                    environment.getMenuItem().getCommission(),
                    environment.getDealer(), environment.getPoint(),
                    new HashMap<>(),
                    null, 0, 0, environment.getLocale(), null, null,
                    environment.isPrinterError(), environment.getAllowedNotes(),
                    environment.getAllowedCoins(),
                    environment.getDateOfStartPayment(),
                    null, environment.getMenuItem(), null);
            try {
                cs.init(sd, si);
                cs.setListener(new NominalSelectListener());
                context.showScreen(new KeyboardFocusContentScreen(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }
        }

        @Override
        public final void finishCoinCollection() {
            // Asks the coin handler for a flow-down collection on behalf of the menu user; does
            // nothing without a handler.
            if (coinCollectionHandler != null) {
                coinCollectionHandler.requestFlowDownCollection(menuUser);
            }
        }

        @Override
        public final void powerOffTerminal() {
            // Confirmation works as in rebootTerminal: only Ok powers the terminal off.
            log.info("Выключение терминала");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.poweroff.confirm", locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил выключение терминала");
                        SafeReboot.getInstance().poweroff();
                    } else {
                        log.info("Пользователь отменил выключение терминала");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public final void stopApplication() {
            // Same confirmation and flag file as closeApplication, but the process exits with code
            // 15.
            log.info("Полный останов ПО. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("ServiceMenu.close.confirm", locale), 15, DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        DataFiles.createDataFile("_flag_servmenu");
                        log.info("Пользователь подтвердил останов ПО");
                        System.exit(15);
                    } else {
                        log.info("Пользователь отменил останов ПО");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public final void testPrinter() {
            // Queues a money-collection print built from a new empty Keeper with id -1, the cash
            // acceptor class and the current user, through the same enqueueMoneyCollection used by
            // printCollection.
            log.info("Тестирую принтер");
            MoneyCollection mc = new MoneyCollection(-1, new Keeper(), DeviceClass.CashAcceptor, null, menuUser);
            context.getPrinterQueue().enqueueMoneyCollection(mc);
        }

        @Override
        public final void testNetwork() {
            // The ping runs in NetworkTestTask on the cheque context, and that task's onComplete
            // shows the outcome.
            log.info("Тестирую сеть");
            context.getChequeContext().execute(new NetworkTestTask());
        }

        @Override
        public final void runConfigurator() {
            // Same confirmation and flag file as closeApplication, but the process exits with code
            // 16.
            log.info("Запускаю конфигуратор. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    LocalizedMessages.get("ServiceMenu.configurator.confirm", locale), 15,
                    DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил запуск конфигуратора");
                        DataFiles.createDataFile("_flag_servmenu");
                        System.exit(16);
                    } else {
                        log.info("Пользователь отменил запуск конфигуратора");
                    }
                }
            });
            context.showDialog(dialog);
        }

        @Override
        public final void measureGsmSignal() {
            // Minimizes the window the same way as minimizeApplication and then opens the OS
            // control-panel dialog; an OsException is ignored, so the window simply stays
            // minimized.
            log.info("Запускаю измерение GSM");
            if (frameMaximizer != null) {
                frameMaximizer.markMinimized(true);
            }
            MainFrameHolder.getMainFrame().setState(Frame.ICONIFIED);
            try {
                OsController.getInstance().openControlPanelDialog();
            } catch (OsException ex) {
            }
        }

        @Override
        public final void checkBalance() {
            // The balance for the menu user's id is fetched by BalanceTask on the cheque context.
            log.info("Проверяю баланс");
            context.getChequeContext().execute(new BalanceTask());
        }

        @Override
        public final void requestCollections() {
            // A non-empty result from CollectionsTask is placed into the collections table of the
            // admin screen.
            log.info("Запрашиваем инкассации с сервера");
            context.getChequeContext().execute(new CollectionsTask());
        }

        @Override
        public final void printCollection(MoneyCollection mc) {
            // Reprints the given collection by queuing it again on the printer queue.
            log.info(new StringBuilder("Печатаю дубль инкассации: ").append(mc).toString());
            context.getPrinterQueue().enqueueMoneyCollection(mc);
        }

        @Override
        public final void refreshNetworkInfo2() {
            // Delegates to the outer refreshNetworkInfo, which posts the repaint to the event
            // thread.
            log.info("Обновляю информацию по связи");
            refreshNetworkInfo();
        }

        @Override
        public final void requestModemSignal() {
            log.info("Запрашиваю уровень сигнала модема");
            context.getChequeContext().execute(new ModemSignalTask());
        }

        @Override
        public final void showPeriodReport(Date start, Date end, boolean detailed) {
            TextField pf = new TextField();
            pf.setId("password");
            pf.setKeyboard(new Keyboard(KeyboardType.Any, Arrays.asList("en", "symb"), KeyboardCase.Lower, true, null));
            pf.setMaxLength(20);
            pf.setSecure(true);
            pf.setValidator(new RegexValidator(Arrays.asList("^.*$"), null));
            pf.setFilter(new VoidFilter());
            pf.setModificator(new VoidModificator());
            pf.setDataFormatter(new VoidFormatter());
            pf.setTitle(LocalizedMessages.get("ServiceMenu.auth.password", environment.getLocale()));

            FieldSequence fs = new FieldSequence(Arrays.<IdentityField>asList(pf));
            ScreenDescription sd = new UniScreenDescription("letter");
            sd.setSequence(fs);
            sd.setTitle(LocalizedMessages.get("ServiceMenu.auth.password", environment.getLocale()));

            CommonScreen cs = CommonScreenStore.getScreen("letter");
            ScreenInit si = new ScreenInit(
                    environment.getMenuItem().getService(),
                    environment.getMenuItem().getCommission(),
                    environment.getDealer(), environment.getPoint(),
                    new HashMap<>(),
                    null, 0, 0, environment.getLocale(), null, null,
                    environment.isPrinterError(), environment.getAllowedNotes(),
                    environment.getAllowedCoins(),
                    environment.getDateOfStartPayment(),
                    null, environment.getMenuItem(), null);
            try {
                cs.init(sd, si);
                cs.setListener(new ReportPasswordListener(start, end, detailed));
                context.showScreen(new KeyboardFocusContentScreen(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }
        }

        @Override
        public final void setBanknoteAcceptance(boolean flag) {
            // Enabling goes through the CashManager singleton with the arguments shown, while
            // disabling uses the injected cashManager field.
            log.info(new StringBuilder("Управляем принятием купюр: ").append(flag).toString());
            if (flag) {
                CashManager.getInstance().enable(null, null, null, null, null, 0xFFFF, false);
            } else {
                cashManager.disable();
            }
        }

        @Override
        public final void checkNetworkUpdate() {
            log.info("Check network update from menu");
            // The controller reports its progress into the admin panel's progress bar.
            RemoteUpdateController updater = new RemoteUpdateController(context,
                    AdminInputModule.this, locale, adminScreen.getAdminPanel().getProgressBar());
            updater.runUpdate();
        }

        @Override
        public final void checkLocalUpdate() {
            log.info("Check local update from menu");
            boolean top = false;
            if (frameMaximizer != null) {
                top = frameMaximizer.isOnTop();
                log.info(new StringBuilder("Change \"on_top flag\" for open OS explorer. Old value=")
                        .append(top).append(", set value=false").toString());
                frameMaximizer.setOnTop(false);
            }

            LocalUpdateController updater = new LocalUpdateController(context, AdminInputModule.this, locale);
            updater.chooseUpdateFolder();
            if (frameMaximizer != null) {
                log.info(new StringBuilder("Change \"on_top flag\" for open OS explorer. New value=")
                        .append(top).toString());
                frameMaximizer.setOnTop(top);
            }
        }

        @Override
        public final void calibrate() {
            if (OsType.detectOs() == 1) {
                String cPath = null;
                // Paths are tried in order (app home bin/calib, user home bin/calib, user home
                // xic) and the first existing one wins.
                if (new File(PathUtils.getAppHome() + "/bin/calib").exists()) {
                    cPath = PathUtils.getAppHome() + "/bin/calib";
                } else if (new File(SystemProperties.getUserHome() + "/bin/calib").exists()) {
                    cPath = SystemProperties.getUserHome() + "/bin/calib";
                } else if (new File(SystemProperties.getUserHome() + "/xic").exists()) {
                    cPath = SystemProperties.getUserHome() + "/xic";
                }
                if (cPath == null) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.admin.nocalib"), 15, DC.cases(8, locale), UserCase.Ok);
                    context.showDialog(dialog);
                    return;
                }
                try {
                    Runtime.getRuntime().exec(cPath);
                } catch (IOException ex) {
                    log.error(ex, ex);
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.admin.caliberror"), 15, DC.cases(8, locale), UserCase.Ok);
                    context.showDialog(dialog);
                }
            } else if (OsType.detectOs() == 2) {
                try {
                    Runtime.getRuntime().exec("control panel");
                } catch (IOException ex) {
                    log.error(ex, ex);
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.admin.caliberror"), 15, DC.cases(8, locale), UserCase.Cancel);
                    context.showDialog(dialog);
                }
            } else {
                log.error("Невозможно определить тип ОС");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.admin.nocalib"), 15, DC.cases(8, locale), UserCase.Cancel);
                context.showDialog(dialog);
            }
        }

        @Override
        public final void openSystemSettings() {
            // Minimizes the window like minimizeApplication and then opens the OS control panel;
            // an OsException is ignored.
            if (frameMaximizer != null) {
                frameMaximizer.markMinimized(true);
            }
            MainFrameHolder.getMainFrame().setState(Frame.ICONIFIED);

            try {
                OsController.getInstance().openControlPanel();
            } catch (OsException ex) {
            }
        }

        @Override
        public final void openCoinHopperProvider() {
            // Switches to the coin hopper provider, passing the menu user, possibly null, under
            // MENU_USER_KEY.
            AppEnvironment.getInstance().open(ProviderType.CoinHopperProvider, Collections.<String, Object>singletonMap(MENU_USER_KEY, menuUser));
        }

        @Override
        public final void checkFiscalStatus() {
            log.info("Запрашиваем инкассации с сервера");
            // The pending-count query runs in FiscalStatusTask, whose onComplete chooses the
            // dialog.
            context.getChequeContext().execute(new FiscalStatusTask());
        }

        @Override
        public final void openCoffeeSettings() {
            // Runs StatusCheckTask on the cheque context with the app context and this module's
            // logger.
            BackgroundTaskRunner runner = context.getChequeContext();
            AppContext appContext = (AppContext) context;
            Locale locale = AdminInputModule.this.locale;

            runner.execute(new StatusCheckTask(appContext, log));
        }

        @Override
        public final void openCoffeeMachine() {
            // FullnessTask receives this module, the app context and the environment stored by
            // _start.
            context.getChequeContext().execute(new FullnessTask(AdminInputModule.this, (AppContext) context, environment));
        }

        @Override
        public final void openCoffeeStatus() {
            // Dashes stand in for login and name when no user is logged in, so DrinksLoadTask
            // always receives non-null strings.
            String login = menuUser == null ? "-" : menuUser.getLogin();
            String fio = menuUser == null ? "-" : menuUser.getFio();
            context.getChequeContext().execute(new DrinksLoadTask(AdminInputModule.this, (AppContext) context, environment, fio, login));
        }

        @Override
        public final void unloadPayments() {
            // The exporter is given the main panel's unload button along with the context, locale
            // and logger.
            PaymentsExporter unloader = new PaymentsExporter(context, locale, log, mainPanel.getUnloadPaymentsButton(), 180);
            unloader.exportPayments();
        }

        @Override
        public void doNothing() {
        }

        @Override
        public final void dispenseFromHopper() {
            // dispenserCollection is called only when a client interface holder instance exists,
            // the same condition that shows the dispenser button in initTabs.
            if (ClientInterfaceHolder.getInstance() != null) {
                dispenserCollection();
            }
        }

        @Override
        public void switchMenuUser() {
            if (frameMaximizer != null) {
                frameMaximizer.markMinimized(true);
            }
            MainFrameHolder.getMainFrame().setState(Frame.ICONIFIED);

            try {
                OsController.getInstance().runCoffeeMachineSetup(Short.toString(menuUser.getId()), menuUser.getLogin());
            } catch (OsException ex) {
            }
        }
    }

    /**
     * Turns queue snapshots into CashOperation rows for the payments tab. Operations and group
     * operations become operation rows with their date, id1 view and income; money collections
     * become collection rows with a dash for the id and the keeper sum. Rows are sorted by
     * CashOperation's natural order before being set on the screen.
     */
    final class QueueAgentListenerImpl implements OperationsHandler {

        /**
         * Total item count of the last snapshot drawn; starts at 0.
         */
        private int lastCount;

        @Override
        public final void handleOperations(Operation[] operations, GroupOperation[] groupOperations, MoneyCollection[] moneyCollections) {
            int size = 0;
            if (operations != null) {
                size += operations.length;
            }
            if (groupOperations != null) {
                size += groupOperations.length;
            }
            if (moneyCollections != null) {
                size += moneyCollections.length;
            }
            // A snapshot is skipped when its total count equals the last one, so only a change in
            // count repaints. Example: 2 operations, no groups and 1 collection give 3, and a
            // later call with 3 items of any mix returns here. With all arrays null or empty, the
            // first call also returns and the table is left as it is.
            if (lastCount == size) {
                return;
            }
            lastCount = size;
            List<CashOperation> records = new LinkedList<CashOperation>();
            if (operations != null) {
                for (Operation op : operations) {
                    records.add(new CashOperation(
                            LocalizedMessages.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(),
                            op.getViews().get("id1"),
                            op.getSumResult().getIncome()));
                }
            }

            if (groupOperations != null) {
                for (GroupOperation op : groupOperations) {
                    records.add(new CashOperation(
                            LocalizedMessages.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(),
                            op.getViews().get("id1"),
                            op.getSumResult().getIncome()));
                }
            }

            if (moneyCollections != null) {
                for (MoneyCollection mc : moneyCollections) {
                    records.add(new CashOperation(
                            LocalizedMessages.get("AdminPanel.paymentsPanel.type.collection", locale),
                            mc.getDate(),
                            "-",
                            mc.getKeeper().getSum()));
                }
            }
            // Sorting needs CashOperation to be Comparable; rows of all three kinds are
            // interleaved in that order.
            Collections.sort(records);
            adminScreen.setPayments(records.toArray(new CashOperation[records.size()]));
        }
    }

    private void refreshNetworkInfo() {
        // Posts to the Swing event thread a repaint of disk space, network state, minutes since
        // the last connect and queue length, reading errCount and lastConnect as update(boolean)
        // left them.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                // Usable space of the app home in MiB: bytes divided by 1024 * 1024 and cast to
                // int, so 5368709120 bytes shows 5120.
                statesPanel.getDiskSpaceValueLabel().setText(Integer.toString((int) (new File(PathUtils.getAppHome()).getUsableSpace() / (1024 * 1024))));
                if (errCount == null) {
                    statesPanel.getNetworkValueLabel().setText("-");
                    statesPanel.getNetworkValueLabel().setForeground(null);
                    statesPanel.getLastConnectValueLabel().setText("-");
                    statesPanel.getLastConnectValueLabel().setForeground(null);
                } else {
                    // errCount becomes 0 only in update(false), which sets lastConnect right
                    // after, so this branch always finds lastConnect set.
                    if (errCount == 0) {
                        statesPanel.getNetworkValueLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok"));
                        statesPanel.getNetworkValueLabel().setForeground(okColor);

                        // Minutes since the last success, truncated: 150000 ms elapsed shows 2.
                        statesPanel.getLastConnectValueLabel().setText(Long.toString((new Date().getTime() - lastConnect.getTime()) / 60000));
                        statesPanel.getLastConnectValueLabel().setForeground(okColor);
                    } else {
                        // The error text is formatted with the failure count as its argument, and
                        // the last-connect label turns red whether or not a connect time exists.
                        statesPanel.getNetworkValueLabel().setText(MessageFormat.format(LocalizedMessages.get("ServiceMenu.status.net-error"), errCount));
                        statesPanel.getNetworkValueLabel().setForeground(Color.red);
                        if (lastConnect != null) {
                            statesPanel.getLastConnectValueLabel().setText(Long.toString((new Date().getTime() - lastConnect.getTime()) / 60000));
                        } else {
                            statesPanel.getLastConnectValueLabel().setText("-");
                        }
                        statesPanel.getLastConnectValueLabel().setForeground(Color.red);
                    }
                }

                // Queue length shows 0 when getOperations returns null, and the same null disables
                // the unload button.
                Operation[] ops = context.getClientInterface().getQueue().getOperations();
                statesPanel.getQueueValueLabel().setText(new StringBuilder().append(ops == null ? 0 : ops.length).toString());
                mainPanel.getUnloadPaymentsButton().setEnabled(ops != null);

            }
        });
    }

    /**
     * Handles the login screen's actions: exit and back both leave the module, and next
     * authenticates the entered credentials.
     */
    final class LoginScreenListener extends ScreenAdapter {

        final AdminInputModule module = AdminInputModule.this;

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelKeyboardTask) {
            if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                InputElement login = (InputElement) data.get("login");
                InputElement pass = (InputElement) data.get("password");
                // Login succeeds only for a user with a non-empty access list; a user without
                // rights is treated like a wrong password.
                menuUser = AccessControl.authenticate(login.getValue(), pass.getValue());
                if (menuUser != null && menuUser.getAccessList() != null && !menuUser.getAccessList().isEmpty()) {
                    log.info("Authentification procedure passed. Open service menu");
                    log.info(new StringBuilder("User permissions: ").append(menuUser.getAccessList()).toString());
                    // A ServiceMenuLogin event carrying the login and name is queued for the
                    // server before the tabs are built.
                    context.getClientInterface().enqueueEvent(new Event(EventType.ServiceMenuLogin, new StringBuilder("login=").append(menuUser.getLogin()).append(",fio=").append(menuUser.getFio()).toString()));
                    // States and network info are posted for repaint first; initTabs then rebuilds
                    // the tabs and shows the admin screen.
                    updateStates();
                    refreshNetworkInfo();

                    initTabs(menuUser);
                } else {
                    // On failure the error dialog is created and shown on the event thread, which
                    // then runs the cancelKeyboardTask supplied with the action.
                    java.awt.EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            String text = LocalizedMessages.get("ServiceMenu.error.text");
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text, 10, DC.cases(1, environment.getLocale()), UserCase.Ok);
                            context.showDialog(dialog);
                            cancelKeyboardTask.run();
                        }
                    });
                }
            }
        }
    }

    /**
     * Holds the report range chosen in showPeriodReport. Any action whose data holds a password
     * InputElement starts a ReportTask with it, rebuilds the tabs and switches to the KKM tab; an
     * action without one does nothing and leaves the password screen open.
     */
    final class ReportPasswordListener extends ScreenAdapter {

        private Date startDate;
        private Date endDate;
        private boolean detailed;

        public ReportPasswordListener(Date start, Date end, boolean detailed) {
            this.startDate = start;
            this.endDate = end;
            this.detailed = detailed;
        }

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelKeyboardTask) {
            Object obj;
            if ((obj = data.get("password")) instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                // The report request carries the start and end dates, the detail flag and the
                // entered password, and runs on the cheque context.
                context.getChequeContext().execute(new ReportTask(new ReportByDate(startDate, endDate, detailed, ie.getValue()), context));
                updateStates();
                refreshNetworkInfo();
                // initTabs shows the admin screen again, replacing the password screen, before the
                // KKM tab is selected.
                initTabs(menuUser);

                if (AccessControl.hasTabAccess(menuUser, "kkm")) {
                    AdminPanel adminPanel = adminScreen.getAdminPanel();
                    int idx = -1;
                    if (context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {
                        idx = adminPanel.getTabbedPane().indexOfComponent(adminPanel.getKkmPanel().getPanel());
                    } else if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline) {
                        idx = adminPanel.getTabbedPane().indexOfComponent(adminPanel.getKkmOnlinePanel().getPanel());
                    }
                    // indexOfComponent returns -1 when the panel is not a tab, and that case keeps
                    // the current selection.
                    if (idx != -1) {
                        adminScreen.getAdminPanel().getTabbedPane().setSelectedIndex(idx);
                    }
                }
            }
        }
    }

    final class NetworkTestTask implements Task2 {

        @Override
        public final Object execute() {
            try {
                return context.getClientInterface().ping();
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        @Override
        public final void onComplete(Object object) {
            String text;
            DialogType dt;

            // A Date or null counts as success; any exception counts as failure; any other object
            // shows a question mark.
            if (object == null || object instanceof Date) {
                text = LocalizedMessages.get("ServiceMenu.network-test.result", locale);
                dt = DialogType.Info;
            } else if (object instanceof Exception) {
                text = LocalizedMessages.get("ServiceMenu.network-test.failure", locale);
                dt = DialogType.Error;
            } else {
                text = "?";
                dt = DialogType.Error;
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, text, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.wait");
        }
    }

    final class ModemSignalTask implements Task2 {

        /**
         * Reads the modem's signal level through the AT modem API. The ppp connections are dropped
         * first and reconnected in finally, even after a modem error. Problems come back as
         * values: a String naming the failed step, an Integer on success, or an Exception when
         * reconnecting fails.
         */
        @Override
        public final Object execute() {
            AppConfiguration conf = AppConfiguration.getInstance();
            // Returns before touching ppp when no modem or port is configured, so this path needs
            // no reconnect.
            if (conf.getModem() == null || conf.getModem().getPort() == null) {
                log.error("Нуждаюсь в SerialPort");
                return "serialPort";
            }

            // the ppp link holds the modem port, so it is dropped while the signal is queried
            ConnectionManager manager = ManagerFactory.getInstance().getManager();
            log.info("Пытаюсь остановить ppp соединения");
            OperationResult disconnect = manager.disconnectAll();

            log.info(new StringBuilder("Результат остановки: ").append(disconnect).toString());

            // A failed disconnect also returns early, without trying to reconnect.
            if (disconnect.isError()) {
                log.error("Не удалось остановить соединение, не запрашиваю уровень сигнала");
                return "disconnect";
            }
            SerialPort port = conf.getModem().getPort();
            ru.torteza.hardware.device.modem.at.AtModem modemApi = new ru.torteza.hardware.device.modem.at.AtModem(port);
            Object result;
            try {
                log.info("Пытаюсь получить уровень сигнала");
                modemApi.open();
                ru.torteza.hardware.device.modem.init.ModemInitializer mi = new ru.torteza.hardware.device.modem.init.ModemInitializer(modemApi);
                mi.initialize();
                // The value returned by getErrorCode after initialization is what onComplete
                // treats as the signal level.
                result = modemApi.getErrorCode();
            } catch (Exception ex) {
                log.error("Ошибка при взаимодействии с модемом ", ex);
                result = "modem";
            } finally {
                modemApi.close();
                log.info("Пытаюсь восстановить ppp соединения");
                OperationResult connect = manager.connect(conf.getPppName());
                log.info(new StringBuilder("Результат восстановления: ").append(connect).toString());
                // A failed reconnect replaces whatever result was obtained, even a valid signal
                // level, with a bare Exception, which onComplete shows as a failure.
                if (connect.isError()) {
                    result = new Exception();
                }
            }
            return result;
        }

        @Override
        public final void onComplete(Object object) {
            String text;
            DialogType dt;

            // An Integer updates the signal icon and, when one exists, the shared modem state that
            // updateStates also reads the icon level from.
            if (object instanceof Integer) {
                Integer result = (Integer) object;
                log.info(new StringBuilder("Получен уровень сигнала: ").append(result).toString());
                text = LocalizedMessages.get("Modem.Signal.Request.success", locale);
                dt = DialogType.Info;
                statesPanel.updateSignalIcon(result);
                if (DeviceState2.getModemState() != null) {
                    DeviceState2.getModemState().setSignalLevel(result);
                }
            } else if (object instanceof String) {
                // Each String code from execute gets the same error text; the failed step appears
                // only in the log.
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
        public final String getTitle() {
            return LocalizedMessages.get("Modem.Signal.Request.wait");
        }
    }

    final class BalanceTask implements Task2 {

        @Override
        public final Object execute() {
            try {
                return context.getClientInterface().getBalance(menuUser.getId());
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        @Override
        public final void onComplete(Object object) {
            String text;
            DialogType dt;

            if (object instanceof Long) {
                // The Long balance is narrowed to int before SumFormatter formats it.
                text = MessageFormat.format(LocalizedMessages.get("ServiceMenu.balans.result", locale),
                        SumFormatter.format((int) ((Long) object).longValue()));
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
        public final String getTitle() {
            return LocalizedMessages.get("Request.wait", locale);
        }
    }

    final class CollectionsTask implements Task2 {

        @Override
        public final Object execute() {
            try {
                log.info("Запрашиваю инкассации с сервера");
                return context.getClientInterface().getCollections();
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        public final void onComplete(Object object) {
            DialogScreen dialog;
            if (object instanceof MoneyCollection[]) {
                MoneyCollection[] mcs = (MoneyCollection[]) object;
                if (mcs == null || mcs.length == 0) {
                    dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("ServiceMenu.collection.notfound", locale),
                            15, DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                    return;
                }
                adminScreen.setCollections(mcs);
            } else if (object instanceof Exception) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("ServiceMenu.collection.failure", locale), object),
                        15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            }

        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.wait", locale);
        }
    }

    final class FiscalStatusTask implements Task2 {

        @Override
        public final Object execute() {
            try {
                log.info("Запрашиваю статус фискального сервера");
                return context.getPrinterQueue().getPendingCount();
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        public final void onComplete(Object object) {
            DialogScreen dialog;
            if (object instanceof Integer) {
                Integer val = (Integer) object;
                // Zero pending counts as success; any other count is shown as a number in an info
                // dialog.
                if (val != 0) {
                    dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.error", locale), val),
                            15, DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                    return;
                }
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        LocalizedMessages.get("Module.print.fiscal.client.request.success", locale),
                        15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            } else if (object instanceof IOException) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.failure", locale),
                        LocalizedMessages.get("Module.print.fiscal.client.notinit")),
                        15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            } else if (object instanceof UnsupportedOperationException) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.failure", locale),
                        LocalizedMessages.get("Module.print.fiscal.client.notclient")),
                        15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            } else if (object instanceof Exception) {
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(LocalizedMessages.get("Module.print.fiscal.client.request.failure", locale), object),
                        15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            }
        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.wait", locale);
        }
    }

    private void updateStates() {
        // Posts to the event thread a repaint of the cash, printer, state and signal indicators
        // from the cached fields. Each indicator has three looks: a dash with the default colour
        // when nothing is known, red error text, or green ok text.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                if (validatorStatus == null) {
                    statesPanel.getCashValueLabel().setText("-");
                    statesPanel.getCashValueLabel().setForeground(null);
                } else if (validatorStatus.isError()) {
                    statesPanel.getCashValueLabel().setText(LocalizedMessages.get("ServiceMenu.status.error", locale));
                    statesPanel.getCashValueLabel().setForeground(Color.red);
                } else {
                    statesPanel.getCashValueLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok", locale));
                    statesPanel.getCashValueLabel().setForeground(okColor);
                }

                if (printerStatus == null) {
                    statesPanel.getPrinterValueLabel().setText("-");
                    statesPanel.getPrinterValueLabel().setForeground(null);
                } else if (!printerStatus.isReady()) {
                    statesPanel.getPrinterValueLabel().setText(LocalizedMessages.get("ServiceMenu.status.error", locale));
                    statesPanel.getPrinterValueLabel().setForeground(Color.red);
                } else {
                    statesPanel.getPrinterValueLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok", locale));
                    statesPanel.getPrinterValueLabel().setForeground(okColor);
                }

                if (remoteStatus == null) {
                    statesPanel.getStateValueLabel().setText("-");
                    statesPanel.getStateValueLabel().setForeground(null);
                } else {
                    // bit 0 of the remote status marks a locked terminal
                    if ((remoteStatus & 1) != 0) {
                        statesPanel.getStateValueLabel().setText(LocalizedMessages.get("ServiceMenu.status.lock", locale));
                        statesPanel.getStateValueLabel().setForeground(Color.red);
                    } else {
                        statesPanel.getStateValueLabel().setText(LocalizedMessages.get("ServiceMenu.status.ok", locale));
                        statesPanel.getStateValueLabel().setForeground(okColor);
                    }
                }

                ModemState modemState;
                // Without a shared modem state the signal icon is reset to level 0.
                if ((modemState = DeviceState2.getModemState()) == null) {
                    statesPanel.updateSignalIcon(0);
                } else {
                    statesPanel.updateSignalIcon(modemState.getSignalLevel());
                }
            }
        });
    }

    /**
     * Handles the nominal selector. On next with a numeric value it collects only that coin unit
     * and offers to dispense it; with the All item or any non-numeric value it falls back to
     * dispenseCoins. Whatever the action, it finishes by restoring the admin screen.
     */
    final class NominalSelectListener extends ScreenAdapter {

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelKeyboardTask) {
            if (ActionType.isNext(action)) {
                Object obj;
                if ((obj = data.get("nominal")) instanceof InputElement) {
                    InputElement ie;
                    // The value must be one to five digits, which keeps parseInt within int range;
                    // the All item's null value fails this test and leads to dispenseCoins.
                    if ((ie = (InputElement) obj).getValue() != null && ie.getValue().matches("^\\d{1,5}$")) {
                        int nominal = Integer.parseInt(ie.getValue());
                        Keeper k = coinCollectionHandler.getCashBox().getKeeper();
                        // A new Keeper receives only the first unit whose basic sum equals the
                        // chosen nominal, with its full count. Example: choosing 10 when the coin
                        // keeper holds 7 units of a nominal with basic sum 10 builds a keeper of
                        // those 7 units, and the loop stops there.
                        Keeper keeper = new Keeper();
                        CashUnit cu = null;
                        for (Map.Entry<CashUnit, Integer> unit : k.getCashUnits().entrySet()) {
                            if (nominal == unit.getKey().getNominal().getBasicSum()) {
                                cu = unit.getKey();
                                keeper.addCash(unit.getKey(), unit.getValue());
                                break;
                            }
                        }

                        // No match, or a match that leaves the new keeper empty, is only logged;
                        // nothing is collected or dispensed.
                        if (cu == null || keeper.getSum().isEmpty()) {
                            log.info(new StringBuilder("Номинал ").append(nominal).append(" отсутствует в кошельке ").append(k).toString());
                        } else {
                            if (coinCollectionHandler != null) {
                                // The collection for that single unit is recorded and the tables
                                // refreshed before any dispense question is asked.
                                coinCollectionHandler.collectWithCalibration(menuUser, cu);
                                adminScreen.getAdminPanel().getCashPanel().fillTables(cashCollectionHandler.getCashBox(), coinCollectionHandler.getCashBox());
                            }
                            if (HopperBase.getDefault() != null) {
                                // Same output choice as dispenseCoins: Ok pays the single-nominal
                                // keeper to output 1, any other answer to output 0.
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                        LocalizedMessages.get("ServiceMenu.collection.dispense.select", locale), 20,
                                        DC.cases(16, locale), UserCase.Cancel);
                                dialog.addListener(new DialogListener() {
                                    @Override
                                    public void dialogClosed(UserCase userCase) {
                                        try {
                                            if (userCase == UserCase.Ok) {
                                                log.info("Dispense on top");
                                                HopperBase.getDefault().payoutSum(new HopperAdapter(false), 1, keeper);
                                            } else {
                                                log.info("Dispense on bottom");
                                                HopperBase.getDefault().payoutSum(new HopperAdapter(false), 0, keeper);
                                            }
                                        } catch (HopperException ex) {
                                            log.error(ex, ex);
                                            DialogScreen d = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                                    MessageFormat.format(LocalizedMessages.get("ServiceMenu.collection.dispense.failure",
                                                    locale), ex.getMessage()), 15, DC.cases(8, locale), UserCase.Ok);
                                            context.showDialog(d);
                                        } catch (IOException ex) {
                                            log.error(ex, ex);
                                        }
                                    }
                                });
                                context.showDialog(dialog);
                            }
                        }
                    } else {
                        adminListener.dispenseCoins();
                    }
                } else {
                    adminListener.dispenseCoins();
                }
            }
            // Runs after every action, next or not, so control always returns to the admin screen.
            _restore();
        }
    }

    private void dispenserCollection() {
    }
}
