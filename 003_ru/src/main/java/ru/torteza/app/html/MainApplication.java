/*
 * Builds and runs the terminal from its configuration. start() first reads the reboot flag files
 * and an optional server address override. It then creates, in order, the packet queue and the
 * server connectors, the print system, bill and coin acceptance, network and watchdog monitoring,
 * the optional scanner, hopper, dispensers and card module, and finally the MainController.
 * Long-running parts are wrapped in threads collected in the threads list, and listeners are wired
 * between devices, connectors and the controller before those threads start together in one loop
 * at the end; periodic jobs go to a single-thread scheduler instead. A failure while building ends
 * the process with status 1, while a failure after the threads start calls reset(), which
 * interrupts and joins the listed threads, stops the scheduler and shuts the controller down.
 */
package ru.torteza.app.html;

import i18n.LocalizedMessages;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ru.torteza.app.MainFrameHolder;
import ru.torteza.app.configuration.DeviceIdentity;
import ru.torteza.application.CoffeeMachineSwitchModeListener;
import ru.torteza.application.FiscalInfoReporter;
import ru.torteza.application.FiscalStatusForwarder;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.application.ZReportCloseThread;
import ru.torteza.application.ZReportProcessor;
import ru.torteza.application.ZReportServiceObserver;
import ru.torteza.application.transport.TransportHolder;
import ru.torteza.ecard.TransportModule;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MenuVisitorAdapter;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.fiscal.AbstractFiscalDevice;
import ru.torteza.hardware.device.fiscal.FiscalDeviceFactory;
import ru.torteza.hardware.device.print.kkm.leokas.LeokasKkm;
import ru.torteza.module.input.maximize.MaximizeModule;
import ru.torteza.module.input.ntscoffee.CoffeeMachineMonitor;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ApplicationException;
import ru.torteza.app.DaemonVersion;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.TaskLifecycle;
import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.ConfigurationException;
import ru.torteza.app.configuration.DeviceBinding;
import ru.torteza.app.configuration.DevicePort;
import ru.torteza.app.configuration.DeviceSettings;
import ru.torteza.app.configuration.SerialNumbersStorage;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.html.connector.utils.ModemInfoTask;
import ru.torteza.app.messages.Messages;
import ru.torteza.app.problem.ProblemHandler;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.tools.TickerTask;
import ru.torteza.application.BalanceChecker;
import ru.torteza.application.BdpnUpdater;
import ru.torteza.application.BusinessDayCloser;
import ru.torteza.application.CommandLauncher;
import ru.torteza.application.PppWatcher;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.StatisticsSaver;
import ru.torteza.application.ValidatorJamReporter;
import ru.torteza.application.KkmEventForwarder;
import ru.torteza.application.NetworkInterfaceMonitor;
import ru.torteza.application.NetworkWatchdog;
import ru.torteza.application.DeviceInfoSender;
import ru.torteza.application.PrinterStatusReporter;
import ru.torteza.application.ServerSyncTask;
import ru.torteza.application.Rebooter;
import ru.torteza.application.ChangeLimitValidator;
import ru.torteza.application.UpdateStateReporter;
import ru.torteza.application.UncaughtErrorHandler;
import ru.torteza.application.UpdateChecker;
import ru.torteza.application.VpnController;
import ru.torteza.application.HopperStatusReporter;
import ru.torteza.application.CashAcceptorObserver;
import ru.torteza.application.CoinAcceptorStatusReporter;
import ru.torteza.application.DeviceEventForwarder;
import ru.torteza.application.DeviceInfoForwarder2;
import ru.torteza.application.DispenserStatusForwarder;
import ru.torteza.application.EcardDataUploader;
import ru.torteza.application.JavaDumpCleaner;
import ru.torteza.application.ValidatorInitListener;
import ru.torteza.application.EmergencyEventReporter;
import ru.torteza.application.StatisticsEventForwarder;
import ru.torteza.application.StatisticsResetTask;
import ru.torteza.application.AdvertisementUpdater;
import ru.torteza.application.HddFaultMonitor;
import ru.torteza.application.collection.MoneyCollector;
import ru.torteza.application.collection.StackOutListener;
import ru.torteza.application.holder.ClientInterfaceHolder;
import ru.torteza.application.maintenance.MaintenanceTask;
import ru.torteza.application.kkm.KkmPrintPolicy;
import ru.torteza.application.statistic.adv.AdvStatisticRecorder;
import ru.torteza.application.statistic.adv.AdvStatisticResetTask;
import ru.torteza.application.statistic.adv.AdvStatisticStore;
import ru.torteza.application.sysinfo.SystemInfoCollector;
import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.control.CashDeviceManager;
import ru.torteza.cash.control.CashManager;
import ru.torteza.command.CommandStore;
import ru.torteza.gui.GuiOptions;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashAcceptorFactory;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsStore;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.HopperBase;
import ru.torteza.hardware.device.hopper.HopperFactory;
import ru.torteza.hardware.device.present.PresentDispenser;
import ru.torteza.hardware.device.present.PresentDispenserFactory;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.queue.PrintQueue;
import ru.torteza.hardware.device.print.queue.PrintQueueFactory;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.hardware.device.scanner.ScannerFactory;
import ru.torteza.hardware.device.scanner.ScannerOptions;
import ru.torteza.hardware.device.scanner.ScannerThread;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDevice;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDevices;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.PackPayments;
import ru.torteza.module.ModuleTimeouts;
import ru.torteza.module.ModuleRegistrar;
import ru.torteza.module.card.CardModuleSession;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.coinhopper.CoinHopperModule;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.connector.AbstractConnector;
import ru.torteza.srv.connector.ConnectorConfiguration2;
import ru.torteza.srv.connector.ConnectorFactory2;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.queue.QueueStore;
import ru.torteza.app.state.StateEngine;
import ru.torteza.app.state.TerminalStateProvider;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.statistic.StatisticStore;
import ru.torteza.persistence.DateStore2;
import ru.torteza.payout.PayoutDispatcher;
import ru.torteza.system.util.FaultReporter;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.DataFiles;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.hardware.HardwareId;
import ru.torteza.system.util.os.OsController;
import ru.torteza.update.archive.ArchiveExtractor;
import ru.torteza.update.updater.UpdateHandlerHolder;
import ru.torteza.update.updater.UpdateWorker;

/**
 * Implements TaskLifecycle through start(), reset() and stop(). The fields hold the devices,
 * threads and connectors that start() creates, so that reset(), stop() and the getters can reach
 * them after start() returns.
 */
public final class MainApplication implements TaskLifecycle {
    /**
     * Instance logger named "start", used for the start-up and shutdown messages of this class;
     * the coin and modem loggers made by createLogger are separate loggers.
     */
    private Logger logger = Logger.getLogger("start");
    private Printer2 printer;
    private PrintQueue printQueue;
    /**
     * Thread fields such as this one keep a handle to a thread that is also placed in threads;
     * starting and stopping go through the list, not through these fields.
     */
    private Thread printQueueThread;
    private PrinterStatusReporter remoteStatusListener;
    private BaseCashValidator cashAcceptor;
    private Thread cashAcceptorThread;
    /**
     * Persisted bill box in data/cash-in; it is passed to the cash device manager, the bill
     * collection handler and the state engine, and stop() closes it.
     */
    private CashBox cashStore;
    private CashAcceptorObserver cashObserver;
    private Thread cashObserverThread;
    /**
     * Bill and coin acceptors share the BaseCashValidator type. The coin one stays null when no
     * coin acceptor is configured or when the factory returns null for it.
     */
    private BaseCashValidator coinAcceptor;
    private Thread coinAcceptorThread;
    /**
     * coinStore is shared by the cash manager, the coin collection handler, the hopper, the coin
     * hopper module and the state engine, whereas coinFlowboxStore is handed only to the hopper.
     */
    private CashBox coinStore;
    private CashBox coinFlowboxStore;
    /**
     * Built from the watchdog settings when they exist, otherwise by WatchDogFactory.detectGsm();
     * it is null when neither yields a device, and MainController receives it either way.
     */
    private WatchDog watchdog;
    /**
     * Runs as its own thread and is also registered as a network observer on the server connector;
     * it receives the watchdog when one was found.
     */
    private NetworkWatchdog netObserver;
    private Thread netObserverThread;
    private ValidatorJamReporter jamInformer;
    /**
     * Created only when the configured modem has a port, whatever the USSD flag says.
     */
    private BalanceChecker modemBalanceChecker;
    /**
     * Created under the same condition as modemBalanceChecker; MainController receives null
     * otherwise.
     */
    private ModemInfoTask modemUtils;
    /**
     * Threads collected while start() builds the application. They are all started in one loop near
     * the end of start() and are interrupted and joined by reset().
     */
    private List<Thread> threads = new LinkedList<Thread>();
    /**
     * Built near the end of start(), after all devices, because its constructor takes the cash
     * manager, print queue, client connector, jam reporter, watchdog and modem helper.
     */
    private MainController controller;
    /**
     * serverConnector carries the observer registrations (remote status, banner, network);
     * clientConnector wraps it together with packetQueue, and the reporters and forwarders use it
     * to queue events, device info and states.
     */
    private AbstractConnector serverConnector;
    private QueuedServerConnector clientConnector;
    /**
     * Persisted in data/queue.obj and shared by the client connector, the packet sender and the
     * state engine.
     */
    private QueueStore packetQueue;
    /**
     * Created even when sending is disabled; in that case its thread is never added, but the admin
     * module can still attach a listener to it.
     */
    private ServerSyncTask queueAgent;
    private AdvertisementUpdater bannerUpdater;
    private ProcessExecutor systemListener;
    /**
     * Queued right after the Start event, in list order, once the controller has started.
     */
    private List<Event> startEvents = new LinkedList<Event>();
    /**
     * Single-thread pool created in start(), so its periodic jobs run one at a time and a slow job
     * delays the others; reset() stops it with shutdownNow.
     */
    private ScheduledExecutorService scheduler;
    private ZReportCloseThread reportCloseThread;
    private AbstractFiscalDevice fiscalController;

    /**
     * Whether the HTML front end (the WebSocket connector) is served; HtmlMain's start serves it,
     * the Swing kiosk's does not.
     */
    private final boolean htmlFrontEnd;

    /**
     * The no-argument constructor selects the HTML front end.
     */
    public MainApplication() {
        this(true);
    }

    public MainApplication(boolean htmlFrontEnd) {
        this.htmlFrontEnd = htmlFrontEnd;
        // Turning additivity off keeps start-up lines out of the appenders of parent loggers.
        logger.setAdditivity(false);
    }

    @Override
    public final void start() {
        // Installed first so every thread created later in start() falls under this handler.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler());
        // Assigned before the first LocalizedMessages.log call in this method, so the separator
        // lines that follow are logged with the log locale already set.
        LocalizedMessages.logLocale = AppDefaults.getInstance().getLogLocale();
        logger.info("Log locale: " + LocalizedMessages.logLocale);
        logger.info("System locale: " + Locale.getDefault());
        logger.info(LocalizedMessages.log("split"));
        // Runs on the application home before any configuration is read in this method.
        ArchiveExtractor.extractArchives(new File(PathUtils.getAppHome()));
        logger.info(LocalizedMessages.log("split"));
        // Screen diagnostics only: any Exception from this block, such as one raised on a machine
        // without a display, is logged and start-up goes on.
        try {
            logger.info("Информация о мониторах");
            GraphicsEnvironment graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
            logger.info("max window bounds: " + graphics.getMaximumWindowBounds());
            logger.info("default screen device: " + graphics.getDefaultScreenDevice().getIDstring());
            GraphicsDevice[] screenDevices = graphics.getScreenDevices();
            logger.info("Всего установлено мониторов: " + screenDevices.length);
            for (int i = 0; i < screenDevices.length; i++) {
                logger.info("  Информация о мониторе " + i);
                GraphicsDevice device = screenDevices[i];
                logger.info("    id: " + device.getIDstring());
                // Converts bytes to megabytes by integer division: 268435456 gives 256. A negative
                // value, which the method returns when the amount cannot be determined, gives 0
                // for -1, because Java division truncates toward zero.
                logger.info("    memory available, Mb: " + device.getAvailableAcceleratedMemory()/1024/1024);
                logger.info("    bounds: " + device.getDefaultConfiguration().getBounds());
                DisplayMode displayMode = device.getDisplayMode();
                // getDisplayMode can return null, so the mode details are logged only when a mode
                // exists.
                if (displayMode != null) {
                    logger.info("  Current display mode");
                    logger.info("    depth: " + displayMode.getBitDepth());
                    logger.info("    refresh rate: " + displayMode.getRefreshRate());
                } else {
                    logger.info("Not avaliable");
                }
            }
        } catch(Exception e) {
            logger.error(e, e);
        }
        logger.info(LocalizedMessages.log("split"));
        // The disk serial and processor name are only logged; any Throwable from the hardware
        // queries is swallowed and start-up continues.
        try {
            String hddSerial = HardwareId.getInstance().getDiskSerial();
            logger.info("Серийный номер HDD: " + hddSerial);
            logger.info("Модель процессора : " + HardwareId.getInstance().getProcessorName());
        } catch(Throwable e) {
        }

        logger.info("--- Флаги перезагрузки ----------------------------");
        // reboot collects why the previous run ended as a bit set: 1 network error, 2 server
        // command, 4 software update, 8 service menu, 0x10 update finished, 0x20 RPC error, 0x40
        // scheduled. Each flag file is deleted as it is read, so a cause is reported only once.
        // With both _flag_cmdreboot and _flag_sftupdate present, reboot becomes 2 | 4 = 6.
        int reboot = 0;
        if(DataFiles.deleteDataFile("_flag_neterror")) {
            logger.info("Перезагрузка выполнена из-за отсутствия связи");
            reboot = 1;
        }
        if(DataFiles.deleteDataFile("_flag_cmdreboot")) {
            logger.info("Перезагрузка выполнена по комманде с сервера");
            reboot |= 2;
        }
        if(DataFiles.deleteDataFile("_flag_sftupdate")) {
            logger.info("Перезагрузка выполнена из-за обновления ПО");
            reboot |= 4;
        }
        if(DataFiles.deleteDataFile("_flag_servmenu")) {
            logger.info("Перезагрузка выполнена из сервисного меню");
            reboot |= 8;
        }
        if(DataFiles.deleteDataFile("_flag_sftupdate_exec")) {
            logger.info("Обновление ПО выполнено успешно");
            reboot |= 0x10;
        }
        if(DataFiles.deleteDataFile("_flag_rpc")) {
            logger.info("Перезагрузка выполнена из-за ошибки службы RPC");
            reboot |= 0x20;
        }
        if(DataFiles.deleteDataFile("_flag_schedule")) {
            logger.info("Перезагрузка была запланирована");
            reboot |= 0x40;
        }
        logger.info("--- Флаги перезагрузки прочитаны ------------------");

        // Created before the main try so that the update checker, e-card uploader, report and
        // coffee jobs below can be scheduled on it.
        scheduler = Executors.newScheduledThreadPool(1);

        // Outer try: any Throwable while building, including the ApplicationException thrown when
        // the connector, printer or bill acceptor settings are missing, is logged and ends the JVM
        // with status 1.
        try {
            // The data directories are ensured before any store below opens its .obj file there; a
            // failure here is ignored.
            try {
                FileUtil.ensureDirectory(PathUtils.getAppHome() + "/data/");
                FileUtil.ensureDirectory(PathUtils.getAppHome() + "/data/cash-in/");
                FileUtil.ensureDirectory(PathUtils.getAppHome() + "/data/network/");
            } catch(Exception ignore) {
            }
            // Start of the timer behind the start-up time logged near the end.
            long begin = System.currentTimeMillis();
            AppConfiguration config = AppConfiguration.getInstance();
            {
                // Optional server override: when resources/update.properties can be read,
                // server.host, server.http-port and server.https-port replace the connector's
                // server, http-port and port parameters. Each value is applied only when it is
                // non-empty and differs from the stored one, and the configuration is saved once
                // if anything changed. A missing or unreadable file raises an IOException that
                // leaves everything unchanged.
                ConnectorConfiguration2 connConfig = config.getDefaultConnector();
                if (connConfig != null) {
                    Properties props = new Properties();
                    try {
                        boolean needUpdate = false;
                        props.load(new FileInputStream(PathUtils.getAppHome() + File.separator + "resources"
                                + File.separator + "update.properties"));
                        logger.info("Файл обновления конфигурации прочитан");
                        String host = props.getProperty("server.host");
                        // For example, a server.host equal to the stored server value changes
                        // nothing; with no other difference, the block logs that no update is
                        // needed and does not save.
                        if (host != null && !host.isEmpty() && !host.equals(connConfig.getParams().get("server"))) {
                            logger.info("Меняю старый адрес сервера: " + connConfig.getParams().get("server")
                                    + " на новый " + host);
                            connConfig.getParams().put("server", host);
                            needUpdate = true;
                        }
                        String httpPort = props.getProperty("server.http-port");
                        if (httpPort != null && !httpPort.isEmpty()
                                && !httpPort.equals(connConfig.getParams().get("http-port"))) {
                            logger.info("Меняю старый http-порт сервера: " + connConfig.getParams().get("http-port")
                                    + " на новый " + httpPort);
                            connConfig.getParams().put("http-port", httpPort);
                            needUpdate = true;
                        }
                        String httpsPort = props.getProperty("server.https-port");
                        if (httpsPort != null && !httpsPort.isEmpty()
                                && !httpsPort.equals(connConfig.getParams().get("port"))) {
                            logger.info("Меняю старый https-порт сервера: " + connConfig.getParams().get("port")
                                    + " на новый " + httpsPort);
                            connConfig.getParams().put("port", httpsPort);
                            needUpdate = true;
                        }
                        // A save failure is only logged; the new parameters have already been put
                        // into connConfig's parameter map in memory.
                        if (needUpdate) {
                            logger.info("Обновляю конфигурацию");
                            try {
                                config.saveConfiguration();
                                logger.info("Конфигурация успешно обновлена");
                            } catch (ConfigurationException ex) {
                                logger.error("Ошибка при обновлении конфигурации", ex);
                            }
                        } else {
                            logger.info("Обновление конфигурации не требуется");
                        }
                    } catch (IOException ignore) {
                    }
                }
            }
            logger.info("Запускаю приложение");

            // The same executor is handed to OsController here and to the command launcher later,
            // so both share this one instance.
            systemListener = new ProcessExecutor();
            OsController.getInstance().setExecutor(systemListener);

            // Sequence files are kept in the sequence folder under the app directory; the folder
            // is set before the stores and connectors below are created.
            SequenceManager.getInstance().setDirectory(config.getAppDirPath() + File.separator + "sequence");

            Locale loc = Locale.getDefault();
            logger.info("Устанавливаю локаль приложения: " + loc);
            Locale.setDefault(loc);

            logger.info("*** Информация по точке *******************************");
            // Dealer and point are only logged; a ReferenceException is ignored.
            try {
                logger.info("Дилер: " + ReferenceManager.getInstance().getDealer());
                logger.info("Точка: " + ReferenceManager.getInstance().getPoint());
            } catch (ReferenceException ignore) {
            }

            logger.info("*** Создаю хранителя комманд сервера ******************");
            // Server commands persist in data/commands.obj; the same store is handed to the packet
            // sender and to the command launcher.
            CommandStore commandStore = new CommandStore(config.getAppDirPath() + "/data/commands.obj");

            logger.info("*** Создаю хранителя статистики ******************");
            // Called for its effect on the statistic store backed by data/promo.obj; the returned
            // instance is not kept here.
            StatisticStore.getInstance(config.getAppDirPath() + "/data/promo.obj");
            logger.info("*** Создаю коннектор **********************************");
            ConnectorConfiguration2 connectorConfiguration = config.getDefaultConnector();
            // Checked again: unlike the override block above, which simply skips when there is no
            // connector configuration, a missing one is fatal here.
            if (connectorConfiguration == null) {
                throw new ApplicationException("Не найдена конфигурация коннектора");
            }
            logger.info("Создаю очередь платежей");
            // The packet queue is created before any connector because the client connector, the
            // sender and the state engine all take it.
            packetQueue = new QueueStore(config.getAppDirPath() + "/data/queue.obj", new HddFaultMonitor(null));

            logger.info("Send system info");
            // System info may be null and is passed to setSystemInfo either way. When it exists,
            // the monitor serials and the terminal inventory number from the serial number store
            // override its values, each one only when a value is stored.
            SystemInfo pcInfo = SystemInfoCollector.collectSystemInfo();
            if (pcInfo != null) {
                pcInfo.setSkinVersion("Telepay HTML");
                SerialNumbersStore store = SerialNumbersStorage.getInstance().getStore();
                if (store.getNumbers() != null) {
                    if (store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR) != null) {
                        pcInfo.setDisplay1Serial(store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR));
                    }
                    if (store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR) != null) {
                        pcInfo.setDisplay2Serial(store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR));
                    }
                    if (store.getSerial(SerialNumbersStore.Type.TERMINAL) != null) {
                        pcInfo.setInvNumber(store.getSerial(SerialNumbersStore.Type.TERMINAL));
                    }
                }
            }
            packetQueue.setSystemInfo(pcInfo);

            logger.info("Создаю сервер-коннектор");
            ProxyConfiguration proxy = new ProxyConfiguration();
            proxy.setUseProxy(config.isUseProxy());
            proxy.setProxyHost(config.getProxyHost());
            proxy.setProxyPort(config.getProxyPort());
            proxy.setAuthProxy(config.isAuthProxy());
            proxy.setProxyUser(config.getProxyUser());
            proxy.setProxyPassword(config.getProxyPassword());
            logger.info("Параметры proxy=" + proxy);

            // The server connector is created from the configured type with the proxy settings and
            // a TerminalStateProvider. The client connector also takes the configuration's
            // validator-cash-acceptor flag.
            serverConnector = ConnectorFactory2.createConnector(connectorConfiguration.getType(), connectorConfiguration, proxy,
                    new TerminalStateProvider());
            logger.info("Создаю клиент-коннектор");
            clientConnector = new QueuedServerConnector(serverConnector, packetQueue, config.isValidatorCashAcceptor());

            logger.info("Создаю отсыльщика пакетов");
            // When the no-send system property is set, the sender is still built but its thread is
            // not added to threads, so it never runs here.
            queueAgent = new ServerSyncTask(packetQueue, commandStore, serverConnector);
            if (SystemProperties.isNoSend()) {
                logger.info("Отсылка пакетов отключена");
            } else {
                Thread queueAgentThread = new Thread(queueAgent, "QueueAgentThread");
                threads.add(queueAgentThread);
            }
            // UpdateStateReporter is both a remote status observer on the server connector and the
            // status sink of the UpdateWorker. The worker's thread is added unconditionally, and
            // UpdateHandlerHolder makes the worker reachable from other code.
            UpdateStateReporter statusObserver = new UpdateStateReporter(clientConnector);
            serverConnector.addRemoteStatusObserver(statusObserver);
            UpdateWorker updateWorker = new UpdateWorker(statusObserver);
            threads.add(new Thread(updateWorker, "Updater"));
            UpdateHandlerHolder.setHandler(updateWorker);

            // When updates are enabled, the first check runs 60 s after scheduling and then every
            // 120 s at fixed rate; if a run throws, the scheduler suppresses all later runs of
            // that task.
            if (SystemProperties.isNoUpdate()) {
                logger.info("Update system disabled");
            } else {
                UpdateChecker updateChecker = new UpdateChecker(updateWorker);
                serverConnector.addRemoteStatusObserver(updateChecker);
                scheduler.scheduleAtFixedRate(updateChecker, 60, 120, TimeUnit.SECONDS);
            }
            serverConnector.addRemoteStatusObserver(new VpnController());

            // The e-card upload is off by default. When it is on, it first runs after 5 minutes
            // and then every Module.ecard.sender.timeout minutes; the default of 1440 means once a
            // day.
            if (AppDefaults.getInstance().getBooleanProperty("Module.ecard.sender.enable", false)) {
                EcardDataUploader ecardUploader = new EcardDataUploader();
                Integer timeout = AppDefaults.getInstance().getIntegerValue("Module.ecard.sender.timeout", 1440);
                scheduler.scheduleAtFixedRate(ecardUploader, 5, timeout.intValue(), TimeUnit.MINUTES);
            }

            logger.info("Создаю загрузчика баннеров");
            // The banner updater is a thread as well as a banner and remote status observer; it is
            // registered now, but its thread starts only in the final loop.
            bannerUpdater = new AdvertisementUpdater(clientConnector);
            threads.add(new Thread(bannerUpdater, "BannerUpdater"));
            serverConnector.addBannerObserver(bannerUpdater);
            serverConnector.addRemoteStatusObserver(bannerUpdater);

            // Same pattern as the banner updater: a thread in the list plus a remote status
            // observer.
            BdpnUpdater bdpnUpdater = new BdpnUpdater(clientConnector);
            threads.add(new Thread(bdpnUpdater, "BDPNUpdater"));
            serverConnector.addRemoteStatusObserver(bdpnUpdater);
            //Обработчик событий сети
            StatisticsSaver statisticsSaver = new StatisticsSaver(clientConnector);
            // The statistics saver observes network events on the server connector and is later
            // handed to the command launcher.
            serverConnector.addNetObserver(statisticsSaver);
            threads.add(new Thread(statisticsSaver, "NetworkStatisticHandler"));

            // Installed here, after the client connector exists, because the reporter is built
            // with that connector and with the start-up logger.
            FaultReporter.install(new FaultReporter(clientConnector, logger), new ru.torteza.system.util.SystemTimeSource());
            logger.info("*** Создаю систему печати *****************************");
            logger.info("Пытаюсь создать pos-принтер");
            // Exactly one of three print systems is built. A null class is fatal; the POS and
            // fiscal branches also stop start-up when their settings are missing or the factory
            // returns null, while the IPP branch has no such checks.
            DeviceClass printerClass = config.getPrinterClass();
            if (printerClass == null) {
                throw new ApplicationException("Не указан тип системы печати");
            }

            switch (printerClass) {
                case IppPrinter:
                    // IPP printer: created from the configured name and options and the
                    // printer.ipp.render default; the literal true is passed through unchanged.
                    printer = PrinterFactory.createRenderPrinter(
                            config.getIppPrinterName(), true, config.getIppPrinterOptions(),
                            AppDefaults.getInstance().getProperty("printer.ipp.render"));
                    break;
                case PosPrinter: {
                    DevicePort<Port> prnCfg = config.getPosPrinter();
                    if (prnCfg == null) {
                        throw new ApplicationException("Не найдены настройки pos-принтера");
                    }
                    printer = PrinterFactory.createPrinter(prnCfg.getDeviceType(),
                            prnCfg.getPort(), config.getPosPrinterOptions());
                    if (printer == null) {
                        throw new ApplicationException("Невозможно создать принтер " + prnCfg.getDeviceType() + " для " + prnCfg.getPort().getName());
                    }
                    logger.info("Pos-принтер успешно создан");
                }
                break;
                case FiscalPrinter: {
                    DevicePort<SerialPort> frCfg = config.getFiscalPrinter();
                    if (frCfg == null) {
                        throw new ApplicationException("Не найдены настройки фискального принтера");
                    }
                    // If the KKM factory returns a KkmDriver, register events go to the server
                    // through a KkmEventForwarder; otherwise the register is used as a plain POS
                    // printer and gets no forwarder.
                    printer = PrinterFactory.createKkmPrinter(frCfg.getDeviceType(),
                            frCfg.getPort(), config.isFiscalPrinterMode(),
                            config.getKkmOptions(), new KkmPrintPolicy());
                    if (printer == null) {
                        throw new ApplicationException("Невозможно создать принтер " + frCfg.getDeviceType() + " для " + frCfg.getPort().getName());
                    }
                    if (printer instanceof KkmDriver) {
                        ((KkmDriver) printer).addListener(new KkmEventForwarder(clientConnector));
                        logger.info("Фискальный принтер успешно создан");
                    } else {
                        logger.info("Пос-принтен на базе ккм успешно создан");
                    }
                }
                break;
            }
            logger.info("Создаю очередь печати");
            // The print queue wraps the chosen printer with the configured print handler and is
            // what the launcher, state engine, admin module and controller work with.
            printQueue = PrintQueueFactory.create(printer, config.getPrintHandler());

            logger.info("Создаю удаленного слушателя статусов, реакция на датчик скорого окончания ленты: " + config.isUsePaperNearEndSensor());
            // The paper-near-end reaction follows the configuration flag. This reporter is set on
            // the queue first, and setStatusListener is called again later for the state engine,
            // the admin module and the controller.
            remoteStatusListener = new PrinterStatusReporter(clientConnector, config.isUsePaperNearEndSensor());
            logger.info("Присоединяю удаленного слушателя статусов");
            printQueue.setStatusListener(remoteStatusListener);

            logger.info("Создаю поток обслуживания очереди печати");
            printQueueThread = new Thread(printQueue, "PrinterQueueThread");
            threads.add(printQueueThread);

            logger.info("Создаю слушателя данных принтера");
            // Device information from the printer goes to the server through a DeviceInfoSender.
            printQueue.setDeviceInfoListener(new DeviceInfoSender(clientConnector));
            logger.info("Очередь печати создана. Создание системы печати завершено");

            logger.info("*** Создаю исполнителя комманд сервера ****************");
            // The modem port argument is null when no modem is configured.
            CommandLauncher commandLauncher = new CommandLauncher(commandStore, clientConnector, printQueue, systemListener,
                    config.getModem() == null ? null : config.getModem().getPort(), statisticsSaver);
            threads.add(new Thread(commandLauncher, "CommandLauncher"));

            threads.add(new Thread(new TickerTask(), "TimerThread"));

            logger.info("*** Создаю систему приема наличности ******************");
            logger.info("  Создаю хранилище купюр");
            // Each cash box persists in its own file under data/cash-in; the bill box uses the
            // CashAcceptor class, and both coin boxes use CoinAcceptor.
            cashStore = new CashBox(config.getAppDirPath() + "/data/cash-in/cash-acceptor.obj", DeviceClass.CashAcceptor);
            coinStore = new CashBox(config.getAppDirPath() + "/data/cash-in/coin-acceptor.obj", DeviceClass.CoinAcceptor);
            coinFlowboxStore = new CashBox(config.getAppDirPath() + "/data/cash-in/coin-flowbox.obj", DeviceClass.CoinAcceptor);

            logger.info("Создаю купюроприемник");
            DevicePort<SerialPort> cashAccCfg = config.getCashAcceptor();
            if (cashAccCfg == null) {
                throw new ApplicationException("Не найдены настройки купюроприемника");
            }

            // The bill acceptor is mandatory: missing settings or a null from the factory stop
            // start-up. It is registered in ValidatorRegistry before any observer is attached to
            // it.
            cashAcceptor = CashAcceptorFactory.createValidator(
                    cashAccCfg.getDeviceType(), cashAccCfg.getPort());
            if (cashAcceptor == null) {
                throw new ApplicationException("Невозможно создать купюроприемник " + cashAccCfg.getDeviceType());
            }
            ValidatorRegistry.getInstance().setCashValidator(cashAcceptor);

            logger.info("Создаю поток обслуживания купюроприемника");
            cashAcceptorThread = new Thread(cashAcceptor, "CashAcceptorThread");
            threads.add(cashAcceptorThread);

            logger.info("  Создаю обработчика инкассаций");
            // One collection handler per box. Both later receive the controller as their context
            // and are passed to the admin module, the controller and the Z report service
            // observer.
            MoneyCollector cashCollectionHandler = new MoneyCollector(cashStore);
            MoneyCollector coinCollectionHandler = new MoneyCollector(coinStore);

            logger.info("  Создаю наблюдателя за выдергиванием кассеты");
            // A single StackOutListener is attached to the bill acceptor here and to the coin
            // acceptor below, so one object sees cassette removals from both.
            StackOutListener moneyCollectionObserver = new StackOutListener(cashCollectionHandler, coinCollectionHandler);
            logger.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(moneyCollectionObserver);

            logger.info("  Создаю информера по зажевыванию");
            jamInformer = new ValidatorJamReporter(clientConnector);
            logger.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(jamInformer);

            logger.info("Статистика:");
            logger.info("  Создаю хранилище статистики");
            // Bill acceptor statistics persist in cash-acceptor-stat.obj. The forwarder records
            // events into this store, and StatisticsResetTask works on the same store together
            // with the client connector.
            StatisticsStore statisticStore = new StatisticsStore(config.getAppDirPath()
                    + "/data/cash-in/cash-acceptor-stat.obj", DeviceClass.CashAcceptor);
            logger.info("  Создаю наблюдателя статистики");
            // Declared final because the anonymous UnlistedUnitListener below uses it: a unit not
            // listed in the cash manager produces a ProgramReject statistics event.
            final StatisticsEventForwarder statisticObserver = new StatisticsEventForwarder(statisticStore);
            logger.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatisticsObserver(statisticObserver);
            logger.info("  Создаю поток обслуживания статистики");
            Thread statisticThread = new Thread(new StatisticsResetTask(statisticStore, clientConnector),
                    "CashAcceptorStatisticThread");
            threads.add(statisticThread);

            logger.info("  Создаю хранилище adv статистики");
            // Advertising statistics persist in data/adv-stat.obj; a listener on AppEnvironment
            // records them, and their own thread works on them with the client connector.
            AdvStatisticStore advStatistics = new AdvStatisticStore(config.getAppDirPath()
                    + "/data/adv-stat.obj");
            AppEnvironment.getInstance().addListener(new AdvStatisticRecorder(advStatistics));
            logger.info("  Создаю поток обслуживания adv статистики");
            Thread advStatisticThread = new Thread(new AdvStatisticResetTask(
                    advStatistics, clientConnector), "AdvStatisticThread");
            threads.add(advStatisticThread);

            logger.info("Создаю менеджер наличности");
            // The CashManager singleton is set before any addAcceptor call below, because those
            // calls reach the manager through getInstance().
            CashManager.setInstance(new CashDeviceManager(cashStore, coinStore,
                    new CashDeviceManager.UnlistedUnitListener() {
                        @Override
                        public final void onUnlistedUnit() {
                            statisticObserver.notify(ru.torteza.hardware.device.cashin.validator.statistics.Event.ProgramReject);
                        }
                    })
            );
            logger.info("Мониторинг:");
            logger.info("  Создаю наблюдателя статусов валидатора");
            // The observer both runs as a thread and is added to the cash manager as an acceptor,
            // next to the validator itself.
            cashObserver = new CashAcceptorObserver(clientConnector, cashAcceptor);
            logger.info("  Создаю обслуживающий поток");
            cashObserverThread = new Thread(cashObserver, "CashAcceptorObserverThread");
            threads.add(cashObserverThread);

            logger.info("Идентификация:");
            logger.info("  Создаю наблюдателя инициализаций");
            ValidatorInitListener acceptorSnListener = new ValidatorInitListener(clientConnector, cashAcceptor);
            logger.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatusObserver(acceptorSnListener);

            logger.info("Добавляю купюроприемник к менеджеру наличности");
            CashManager.getInstance().addAcceptor(cashAcceptor);
            logger.info("Добавляю наблюдателя статусов купюроприемника к менеджеру наличности");
            CashManager.getInstance().addAcceptor(cashObserver);

            logger.info("Создаю монетоприемник");
            logger.info("Учет купюр:");
            logger.info("  Создаю обработчика инкассаций");

            // The coin acceptor is optional: without settings, or when the factory returns null,
            // start-up goes on and coinAcceptor stays null. The coin log is set up before the
            // device is created.
            DevicePort<SerialPort> coinAccCfg = config.getCoinAcceptor();
            if (coinAccCfg != null) {
                createLogger("coin", "coin", "cashinview");
                coinAcceptor = CashAcceptorFactory.createValidator(
                        coinAccCfg.getDeviceType(), coinAccCfg.getPort());
                if (coinAcceptor != null) {
                    logger.info("Создаю поток обслуживания монетоприемника");
                    coinAcceptorThread = new Thread(coinAcceptor, "CoinAcceptorThread");
                    threads.add(coinAcceptorThread);

                    logger.info("  Создаю наблюдателя за выдергиванием кассеты");
                    logger.info("  Подключаю его к монетоприемнику");
                    // This is the same StackOutListener instance that the bill acceptor uses.
                    coinAcceptor.addStatusObserver(moneyCollectionObserver);

                    logger.info("  Создаю наблюдателя статусов");
                    CoinAcceptorStatusReporter coinStatusReporter = new CoinAcceptorStatusReporter(clientConnector);
                    logger.info("  Подключаю его к монетоприемнику");
                    coinAcceptor.addStatusObserver(coinStatusReporter);

                    logger.info("Идентификация:");
                    logger.info("  Создаю наблюдателя инициализаций");
                    ValidatorInitListener coinAcceptorSnListener = new ValidatorInitListener(clientConnector, coinAcceptor);
                    logger.info("  Подключаю наблюдателя к монетоприемнику");
                    coinAcceptor.addStatusObserver(coinAcceptorSnListener);

                    CashManager.getInstance().addAcceptor(coinAcceptor);
                    ValidatorRegistry.getInstance().setCoinValidator(coinAcceptor);
                } else {
                    logger.error("Ошибка при создании монетоприеника");
                }
            } else {
                logger.info("Монетоприемник отсутсвует");
            }

            logger.info("Система приема денежных средств создана");

            logger.info("*** Создаю систему мониторинга сети *******************");
            // The flag is true when bit 1 of reboot is set, that is, when the last restart came
            // from a network error. For example, reboot 5 gives 5 & 1 = 1, so true, and reboot 4
            // gives false.
            netObserver = new NetworkWatchdog((reboot & 1) > 0);
            netObserverThread = new Thread(netObserver, "NetObserverThread");
            threads.add(netObserverThread);
            serverConnector.addNetObserver(netObserver);

            // When a watchdog is found, its device info is queued for the server and it is given
            // to the network watchdog; otherwise only an error is logged and start-up continues.
            DevicePort<SerialPort> wdogCfg = config.getWatchDog();
            if (wdogCfg != null) {
                logger.info("Тип сторожевого таймера: " + wdogCfg.getDeviceType());
                logger.info("Параметры сторожевого таймера: " + config.getWatchDogSettings());
                watchdog = WatchDogFactory.create(wdogCfg.getDeviceType(), wdogCfg.getPort(),
                        config.getWatchDogSettings());
            } else {
                logger.info("Не найдена секция настройки сторожевого таймера. Пробую найти таймеры на шине USB");
                watchdog = WatchDogFactory.detectGsm();
            }
            if (watchdog != null) {
                clientConnector.enqueueDeviceInfo(watchdog.getDeviceInfo());
                logger.info("Сторожевой таймер найден: " + watchdog.getDeviceInfo());
                logger.info("Подписываюсь на прослушку событий");
                netObserver.setWatchDog(watchdog);
            } else {
                logger.error("Сторожевой таймер не обнаружен");
            }

            DeviceInfoForwarder2 deviceInfoForwarder = new DeviceInfoForwarder2(clientConnector);
            // The scanner is chosen by type: Serial needs a port and runs in its own thread,
            // Keyboard needs no port, and KeyboardEvent needs a port. Any other type, a missing
            // port or a null result falls through to the void scanner set just below.
            BarcodeScannerType bst = config.getBarcodeScannerType();
            if (bst == BarcodeScannerType.Serial) {
                DevicePort<SerialPort> sp = config.getBarcodeScanner();
                if (sp != null) {
                    ScannerThread scannerThread = ScannerFactory.create(sp.getDeviceType(), sp.getPort(),
                            new ScannerOptions(), deviceInfoForwarder);
                    if (scannerThread != null) {
                        threads.add(new Thread(scannerThread, "BarcodeScanner"));
                        ScannerBase.setInstance(scannerThread);
                    }
                }
            } else if (bst == BarcodeScannerType.Keyboard) {
                ScannerBase.setInstance(ScannerFactory.createKeyboard(new ScannerOptions(),
                        deviceInfoForwarder));
            } else if (bst == BarcodeScannerType.KeyboardEvent) {
                DevicePort<SerialPort> sp = config.getBarcodeScanner();
                if (sp != null) {
                    ScannerBase.setInstance(ScannerFactory.createNewland(sp.getDeviceType(), sp.getPort(), deviceInfoForwarder));
                }
            }
            if (ScannerBase.getInstance() == null) {
                ScannerBase.setInstance(ScannerFactory.createVoid(null));
            }

            // The hopper is optional. It receives both coin boxes, a change limit validator and
            // its own info and status forwarders, and becomes HopperBase's default, which later
            // decides whether the coin hopper module gets coinStore.
            DevicePort<SerialPort> hopperCfg = config.getCoinHopper();
            if (hopperCfg != null) {
                logger.info("Тип хоппера: " + hopperCfg.getDeviceType());
                BaseHopper baseHopper = HopperFactory.create(hopperCfg.getDeviceType(), hopperCfg.getPort(), coinStore, coinFlowboxStore,
                        new ChangeLimitValidator(), new DeviceInfoForwarder2(clientConnector),
                        new HopperStatusReporter(clientConnector));
                if (baseHopper != null) {
                    threads.add(new Thread(baseHopper, "HopperThread"));
                    logger.info("Хоппер успешно создан");
                    HopperBase.setDefault(baseHopper);
                } else {
                    logger.info("Невозможно создать хоппер");
                }
            }

            // The dispenser is created from the device type name lower-cased with Locale.ENGLISH,
            // so the result does not depend on the default locale. Its threads join the list, and
            // its CPD device is registered for payouts and as the client interface. Only a
            // CreatingException is tolerated here; any other exception reaches the outer handler.
            DeviceBinding cdmCfg = config.getCdmConfiguration();
            if (cdmCfg != null) {
                logger.info("Тип диспенсера наличности: " + cdmCfg.getDeviceType());
                try {
                    CashDispenserDevice cdm = CashDispenserDevices.createCoinDispenser(
                            cdmCfg.getDeviceType().getName().toLowerCase(Locale.ENGLISH), cdmCfg.getSerialPort(),
                            config.getAppDirPath() + "/data/cdm", org.slf4j.LoggerFactory.getLogger("cdm"));
                    threads.addAll(cdm.getThreads());
                    PayoutDispatcher.registerDevice(cdm.getCpdDevice());
                    ClientInterfaceHolder.setInstance(cdm.getCpdDevice());
                    logger.info("Диспенсер наличности создан");
                } catch (CreatingException ex) {
                    logger.error("Невозможно создать диспенсер наличности", ex);
                }
            }

            // The gift dispenser is built only for the type NetworkModule, compared without regard
            // to case. The instance is set even when it is null, but its thread is added only when
            // it is non-null.
            DeviceSettings presentConfig = config.getPresentConfiguration();
            if (presentConfig != null) {
                logger.info("Модуль выдачи подарков");
                logger.info("Тип: " + presentConfig.getType() + ", драйвер: " + presentConfig.getDriver());
                if ("NetworkModule".equalsIgnoreCase(presentConfig.getType())) {
                    PresentDispenser dispenser = PresentDispenserFactory.create(presentConfig.getDriver(),
                            presentConfig.getSerialOptions(),
                            presentConfig.getNetworkOptions(),
                            new DispenserStatusForwarder(clientConnector),
                            deviceInfoForwarder);
                    PresentDispenser.setInstance(dispenser);
                    if (dispenser != null) {
                        logger.info("Модуль выдачи подарков создан.");
                        threads.add(new Thread(dispenser, "PresentDispencer"));
                    }
                }
            } else {
                logger.info("Модуль выдачи подарков отсуствует");
            }

            // A FileNotFoundException from the card module is logged as info and any other
            // Throwable as an error; in both cases start-up continues. BusinessDayCloser is
            // started immediately by its own start() call instead of being added to threads, so
            // reset() neither interrupts nor joins it.
            try {
                CardModuleSession cardModuleSession = new CardModuleSession(new File(PathUtils.getAppHome()), logger);
                cardModuleSession.init(new DeviceEventForwarder(clientConnector), new DeviceEventForwarder(clientConnector), new EmergencyEventReporter(clientConnector));
                logger.info("Модуль по работе с банковскими картами: " + cardModuleSession.getManager());
                threads.addAll(cardModuleSession.getThreads());
                CardModuleStore.getInstance().setCardModuleManager(cardModuleSession.getManager());
                CardModuleStore.getInstance().setCardReaderOnly(cardModuleSession.isCardReaderOnly());
                CloseDaySchedule closeDaySchedule = cardModuleSession.getManager().getCloseDaySchedule();
                if (closeDaySchedule != null) {
                    new BusinessDayCloser(closeDaySchedule, Logger.getLogger("cardmodule")).start();
                    logger.info("Closeday scheduler thread started");
                } else {
                    logger.info("Schedule of closeday tasks is not available");
                }
            } catch (FileNotFoundException ex) {
                logger.info("BankCard module is not available");
            } catch (Throwable ex) {
                logger.error("Can't create card-module", ex);
            }
            // A stub keyboard is installed when no instance has been set, so later getInstance()
            // calls find one.
            if (KeyboardDevice.getInstance() == null) {
                KeyboardDevice.setInstance(new StubKeyboardDevice());
            }

            logger.info("Необходимость контроля ppp-содинения: " + config.isPppUse());
            // With PPP, a watcher thread for the configured connection is added. Without PPP, a
            // modem state built from fixed values is queued once to tell the server that a network
            // connection is used.
            if (config.isPppUse()) {
                logger.info("Запускаю поток контроля ppp-соединения");
                threads.add(new Thread(new PppWatcher(config.getPppName()), "PppWatcher"));
            } else {
                logger.info("Оповещаю сервер об использовании сетевого подключения");
                clientConnector.enqueueModemState(new ModemState(null, 0, new Operator(1, ""), null, null, null));
            }

            logger.info("Необходимость запроса баланса и уровня сигнала: " + config.isUssdCheck());
            // The balance checker and ModemInfoTask exist only when the modem has a port; the USSD
            // flag is only passed on to the checker. The modem log is set up first.
            if (config.getModem() != null && config.getModem().getPort() != null) {
                logger.info("Запускаю поток запроса информации о модеме и баланса");
                createLogger("modem", "add/modem", "modemview");
                modemBalanceChecker = new BalanceChecker(clientConnector,
                        new DateStore2(config.getAppDirPath() + "/data/ussd.obj"), config.getUssdRequest(),
                        config.getModem().getPort(), config.isUssdCheck()
                );
                threads.add(new Thread(modemBalanceChecker, "ModemBalanceChecker"));
                modemUtils = new ModemInfoTask(config.getModem().getPort());
            }

            logger.info("Запускаю наблюдателя сетевых интерфейсов:");
            threads.add(new Thread(new NetworkInterfaceMonitor(clientConnector), "NetworkInterfaceChecker"));

            logger.info("************* Запуск основного приложения *************");
            logger.info("Создаю локального слушателя статусов оборудования");
            // StateEngine combines the queue, cash boxes and connector and is registered globally.
            // Its listeners are attached to the bill acceptor, print queue and server connector
            // here, and later to the Z report thread, the fiscal controller and the Rebooter.
            StateEngine stateFacade = new StateEngine(packetQueue, cashStore, coinStore, clientConnector);
            TerminalStateRegistry.setEngine(stateFacade);

            cashAcceptor.addStatusObserver(stateFacade.getCashinListener());
            printQueue.setStatusListener(stateFacade.getPrinterListener());
            serverConnector.addRemoteStatusObserver(stateFacade.getNetworkErrorListener());
            if (config.getRendering() != null) {
                GuiOptions.setRendering(config.getRendering());
            }
            ModuleTimeouts.setInstance(new ModuleRegistrar());
            logger.info("************* Проверяю наличие сессионных данных ********************");
            // Session recovery: a non-empty keeper left by the previous run means money was taken
            // in. If the payment was queued and the pack is null or has payback type 1 or 2,
            // nothing more is done. If it was queued with another non-zero type, a change payment
            // is made (false); otherwise a cancelled payment is made (true). So queued with type 3
            // gives the false call, and not queued gives the true call. The keeper is cleared
            // afterwards so that the next start does not repeat this.
            Keeper kp = Session.getInstance().getCurrentKeeper();
            if (kp != null && !kp.getSum().isEmpty()) {
                Pack pack = Session.getInstance().getPack();
                logger.info("Обнаружен излишек " + kp);
                PackPayments.logPack("Последние данные", Session.getInstance().getPack());
                if (Session.getInstance().isPaymentAddedToQueue() && (pack == null || pack.getPaybackType() == 1 || pack.getPaybackType() == 2)) {
                    logger.info("Платеж был помещен в очередь платежей, не генерируем отмененый платеж");
                } else {
                    if (Session.getInstance().isPaymentAddedToQueue() && pack != null && pack.getPaybackType() != 0) {
                        logger.info("Платеж был помещен в очередь платежей, но осталась сдача. Генерируем платеж на сдачу");
                        PaymentOperations.processFaultPayment(clientConnector, false);
                    } else {
                        logger.info("Генерируем отмененный платеж");
                        PaymentOperations.processFaultPayment(clientConnector, true);
                    }
                }
                Session.getInstance().setCurrentKeeper(null);
            }
            logger.info("*** Создаю коннектор  ******************************");
            // The controller is created after recovery and before any listed thread starts; the
            // front-end flag is passed on to it.
            controller = new MainController(CashManager.getInstance(),
                    printQueue, clientConnector, jamInformer, watchdog, modemUtils, htmlFrontEnd);
            controller.setCommandLauncher(commandLauncher);
            controller.setSafeReboot(SafeReboot.getInstance());

            // The collection objects created earlier get the controller as their context now,
            // still before the acceptor threads run.
            moneyCollectionObserver.setContext(controller);
            cashCollectionHandler.setContext(controller);
            coinCollectionHandler.setContext(controller);
            controller.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
            // Задаем список слушателей для инкассатора
            moneyCollectionObserver.setConnector(controller.getConnector());

            // The default problem notifier wraps the controller. InputModuleFactory gets the
            // controller as its context before any module is fetched below.
            ProblemNotifier.setDefaultNotifier(new ProblemHandler(controller));
            // Задаем контекст для модулей ввода
            InputModuleFactory.setContext(controller);

            logger.info("Подключаю слушатель инкассаций в сервисное меню");
            // When the admin module exists, it receives the collection handlers and the sender's
            // queue listener, and both it and the controller are attached to the bill acceptor,
            // print queue and server connector. Without it, the controller is not attached at
            // these points.
            InputModule sp = InputModuleFactory.getModule(ProviderType.AdminProvider);
            if (sp != null && sp instanceof AdminInputModule) {
                AdminInputModule ap = (AdminInputModule) sp;
                ap.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
                // the payments tab lists the queue that each pass of the packet sender sees
                queueAgent.addListener(ap.getQueueAgentListener());
                cashAcceptor.addStatusObserver(ap);
                cashAcceptor.addStatusObserver(controller);
                printQueue.setStatusListener(ap);
                printQueue.setStatusListener(controller);
                serverConnector.addRemoteStatusObserver(ap);
                serverConnector.addRemoteStatusObserver(controller);
                serverConnector.addNetObserver(ap);
                serverConnector.addNetObserver(controller);
            }
            // The coin hopper module gets coinStore only when a hopper was created above.
            if (HopperBase.getDefault() != null) {
                sp = InputModuleFactory.getModule(ProviderType.CoinHopperProvider);
                if (sp != null && sp instanceof CoinHopperModule) {
                    CoinHopperModule chim = (CoinHopperModule) sp;
                    chim.setCashBox(coinStore);
                }
            }
            // Z reports: the close thread and its report processor for the register they handle,
            // the service Z report, the fiscal controller's and the register's state.
            if (printer instanceof LeokasKkm) {
                // The close thread is built only for that register type. A ZReportProcessor also
                // runs first after 30 minutes and then with a 30-minute fixed delay, counted from
                // the end of each run.
                reportCloseThread = new ZReportCloseThread((LeokasKkm) printer, controller, stateFacade.getLockListener());
                threads.add(new Thread(reportCloseThread, "ZReportCloseThread"));
                scheduler.scheduleWithFixedDelay(new ZReportProcessor(controller.getModuleStore()), 30, 30, TimeUnit.MINUTES);
            }
            // The Z report service observer thread is added in every configuration.
            threads.add(new Thread(new ZReportServiceObserver(cashCollectionHandler, coinCollectionHandler), "ZReportServiceObserver"));
            DeviceIdentity fcCfg = config.getFiscalController();
            // The assignment inside the condition leaves fiscalController null when there is no
            // configuration and also when the factory returns none; otherwise its threads join the
            // list.
            if (fcCfg != null && (fiscalController = FiscalDeviceFactory.create(fcCfg.getDeviceType(), fcCfg.getSerialNo())) != null) {
                fiscalController.addListener(stateFacade.getFiscalListener());
                fiscalController.addListener(new FiscalStatusForwarder(clientConnector));
                threads.addAll(fiscalController.getThreads());
            }
            // Fiscal info is reported with a fixed delay of one minute, and the first run comes
            // after one minute.
            scheduler.scheduleWithFixedDelay(new FiscalInfoReporter(clientConnector, printQueue), 1, 1, TimeUnit.MINUTES);

            // The coffee machine, when the menu holds a coffee service.
            final boolean[] coffee = {false};
            MenuUtils.processMenu(new MenuVisitorAdapter() {
                @Override
                public boolean onMenuItem(MenuItem mi) {
                    // A one-element array lets the anonymous visitor change the flag; |= keeps it
                    // true once any item matches either coffee provider type. The visitor returns
                    // true for every item.
                    coffee[0] |= mi.getService().getProviderType() == ProviderType.NtsCoffeeProvider
                            || mi.getService().getProviderType() == ProviderType.NtsCoffeeBonusProvider;
                    return true;
                }
            });
            if (coffee[0]) {
                // With a coffee service present, the monitor thread is added and the module store
                // gets a listener that uses the shared scheduler.
                threads.add(new Thread(new CoffeeMachineMonitor(clientConnector), "CoffeeMachineMonitor"));
                controller.getModuleStore().addModuleListener(new CoffeeMachineSwitchModeListener(scheduler));
            }

            // The window is kept on top; the run external service and the service menu let it go.
            if (!htmlFrontEnd) {
                // Swing front end only: the frame maximizer thread is given to the run-external
                // module and, when it exists, to the admin module.
                FrameMaximizer frameMaximizer = new FrameMaximizer(MainFrameHolder.getMainFrame());
                threads.add(new Thread(frameMaximizer, "FrameMaximizer"));
                ((MaximizeModule) InputModuleFactory.getModule(ProviderType.RunExternal)).setFrameMaximizer(frameMaximizer);
                sp = InputModuleFactory.getModule(ProviderType.AdminProvider);
                if (sp instanceof AdminInputModule) {
                    ((AdminInputModule) sp).setFrameMaximizer(frameMaximizer);
                }
            }

            // The transport card program of the proximity reader's MPPK folder.
            if (config.getProximityType() == DeviceType.RosanProximityReader && config.getMppkPath() != null && !config.getMppkPath().isEmpty()) {
                // An IllegalArgumentException from the transport module is logged and start-up
                // continues without it.
                try {
                    TransportHolder.setTransport(new TransportModule(config.getMppkPath(), Logger.getLogger("ecard")));
                } catch (IllegalArgumentException ex) {
                    logger.error("Транспортный модуль не создан: " + ex.getMessage());
                }
            }
            // The start-up time is in whole seconds from the timer started after the data
            // directories: 12900 ms gives 12.
            int startTime = (int) ((System.currentTimeMillis() - begin) / 1000);
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // The screen size is logged as width x height, for example 1920x1080.
            String res = (int) dim.getWidth() + "x" + (int) dim.getHeight();
            logger.info("Время запуска приложения: " + startTime + " c");
            logger.info("Информация об окружении: ");
            logger.info("  Версия ПО                   : " + DaemonVersion.version);
            logger.info("  Версия Java                 : " + SystemProperties.getJavaVersion());
            logger.info("  Версия OS                   : " + SystemProperties.getOsName() + " " + SystemProperties.getOsVersion() + " " + SystemProperties.getOsArch());
            logger.info("  Домашняя директория         : " + config.getAppDirPath());
            logger.info("  Разрешение экрана           : " + res);
            // These three threads are added last, so they are the last ones started by the loop.
            threads.add(new Thread(new MaintenanceTask(clientConnector), "DiskObserver"));
            threads.add(new Thread(new Rebooter(stateFacade.getDisplayListener()), "Rebooter"));
            threads.add(new Thread(new JavaDumpCleaner(clientConnector), "ErrorDumpProcessor"));
            logger.info("*** Запускаю потоки ***********************************");
            // The collected threads start here in insertion order; an exception thrown by a
            // start() call reaches the outer handler, which exits.
            for (Thread t : threads) {
                logger.info("Запускаю: " + t.getName());
                t.start();
            }
            logger.info("Запускаю приложение");
            try {
                // From here on, a Throwable is logged and reset() stops the started threads
                // instead of ending the process.
                controller.start();
                // No Start event is sent after a scheduled restart (bit 0x40). Otherwise the cause
                // text is looked up as "start." plus reboot in hexadecimal: 6 gives start.6, 0x14
                // gives start.14, and 0 gives start.0.
                if ((reboot & 0x40) == 0) {
                    clientConnector.enqueueEvent(new Event(EventType.Start, "cause=" + Messages.localize("start." +
                            Integer.toHexString(reboot)) + ", app.st=" + startTime));
                }
                for (Event event : startEvents) {
                    clientConnector.enqueueEvent(event);
                }
                // A stored update exception, when the object read is an Exception, is reported as
                // an UpdateFault event carrying its message.
                Object obj = DataFiles.readDataObject("_update_exception", true);
                if (obj != null && obj instanceof Exception) {
                    Exception ex = (Exception) obj;
                    clientConnector.enqueueEvent(new Event(EventType.UpdateFault, ex.getMessage()));
                }
                logger.info("************* Запуск выполнен успешно *************");
                try {
                    // MobileCapacities is initialised after the successful start; any Exception
                    // from it is only logged.
                    MobileCapacities.getInstance();
                } catch(Exception ex) {
                    logger.error(ex);
                }
            } catch (Throwable ex) {
                logger.error("Ошибка при запуске приложения", ex);
                reset();
            }
        } catch (Throwable ex) {
            logger.error(ex, ex);
            System.exit(1);
        }
    }

    @Override
    public final void reset() {
        // All threads are interrupted first and then joined one by one, so they wind down in
        // parallel. join has no timeout, so reset waits until every listed thread has ended; a
        // thread that never started is not alive, so joining it returns at once.
        if (threads != null) {
            for (Thread t : threads) {
                logger.info("Останавливаю: " + t.getName());
                t.interrupt();
            }
            for (Thread t : threads) {
                try {
                    logger.info("Ожидаю завершения: " + t.getName());
                    t.join();
                    logger.info("Завершен: " + t.getName());
                } catch (Exception ex) {
                    // An exception while waiting for one thread is logged, and the loop moves on
                    // to the next thread.
                    logger.error("Ошибка при завершение потока " + t.getName() + ", " + ex.getMessage());
                }
            }
        }
        logger.info("Останов приложения");
        // shutdownNow cancels pending periodic jobs and interrupts a running one. The controller
        // is shut down last, after the threads that feed it have ended.
        if (scheduler != null)
            scheduler.shutdownNow();
        if (controller != null)
            controller.shutdown();
    }

    @Override
    public final void stop() {
        // Assumes start() got far enough to create both cash boxes. Before that the fields are
        // null.
        cashStore.close();
        coinStore.close();
    }

    /**
     * The queued server connector, the print queue and the watchdog built by start(); null before
     * it (the watchdog also when none was found).
     */
    public final QueuedServerConnector getClientConnector() {
        return clientConnector;
    }

    public final PrintQueue getPrintQueue() {
        return printQueue;
    }

    public final WatchDog getWatchDog() {
        return watchdog;
    }

    /**
     * The Z report close thread (only for a register it handles) and the fiscal controller of the
     * configuration built by start(); null when there is none.
     */
    public final ZReportCloseThread getReportCloseThread() {
        return reportCloseThread;
    }

    public final AbstractFiscalDevice getFiscalController() {
        return fiscalController;
    }

    /**
     * Builds a non-additive logger with two appenders that share one pattern. The first is a daily
     * rolling UTF-8 file at log/<path>.log, given a .yyyy-MM-dd suffix at each day change; for
     * example, "add/modem" writes log/add/modem.log. activateOptions follows the setters because
     * the file is opened with those settings. The second is a ViewAppender named appenderName.
     * Calling this twice for the same name adds a second pair of appenders to the same logger.
     */
    private static Logger createLogger(String name, String path, String appenderName, Level level) {
        Logger itemLogger = Logger.getLogger(name);
        itemLogger.setAdditivity(false);
        itemLogger.setLevel(level);
        DailyRollingFileAppender drfa = new DailyRollingFileAppender();
        drfa.setEncoding("UTF-8");
        drfa.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        drfa.setFile(PathUtils.getPath("/log/" + path + ".log"));
        drfa.setDatePattern("'.'yyyy-MM-dd");
        drfa.activateOptions();
        itemLogger.addAppender(drfa);
        ViewAppender va = new ViewAppender();
        va.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        va.setName(appenderName);
        itemLogger.addAppender(va);
        return itemLogger;
    }

    /**
     * INFO-level variant used for the coin and modem logs. start() ignores the returned logger,
     * which other code can get back by name through Logger.getLogger.
     */
    private Logger createLogger(String name, String path, String appenderName) {
        return createLogger(name, path, appenderName, Level.INFO);
    }
}
