/*
 * Wires the daemon together at start-up and takes it down in stop. start first builds the data
 * directory's reference store and offline store, since the server link, locker, handlers and
 * scheduler all use them; then the optional sender, the web routes and each optional device, each
 * made only when its setting is present. Device threads are gathered in one list and started
 * together just before the web server. Every thread started here is a daemon thread, and stop
 * interrupts them without waiting for them to end.
 */
package pro.obvarel.daemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.client.ServiceClient;
import pro.obvarel.daemon.app.hardware.carddisp.AppCardFlowListener;
import pro.obvarel.daemon.app.hardware.cash.CashAcceptorDisabler;
import pro.obvarel.daemon.app.hardware.kkm.DayCloseAction;
import pro.obvarel.daemon.app.hardware.kkm.KkmHandler;
import pro.obvarel.daemon.app.hardware.kkm.KkmShiftPolicy;
import pro.obvarel.daemon.app.hardware.locker.LockerLightUpdater;
import pro.obvarel.daemon.app.point.PointIdSupplier;
import pro.obvarel.daemon.module.payment.stub.NoPaymentGateway;
import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.daemon.scheduler.Scheduler;
import pro.obvarel.daemon.web.app.AppRegistry;
import pro.obvarel.daemon.web.app.locker.delivery.client.DeliveryClientHandler;
import pro.obvarel.daemon.web.app.locker.delivery.client.DeliveryService;
import pro.obvarel.daemon.web.app.locker.delivery.client.ReferenceOperationLookup;
import pro.obvarel.daemon.web.core.carddispenser.CardDispenserHandler;
import pro.obvarel.daemon.web.core.docreader.DocumentReaderHandler;
import pro.obvarel.daemon.web.core.emulator.EmulatorHandler;
import pro.obvarel.daemon.web.core.idreader.IdentifierEventSender;
import pro.obvarel.daemon.web.core.locker.LockerHandler;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.WebServer;
import pro.obvarel.storage.DeviceEventHandler;
import pro.obvarel.storage.operations.JsonStorage;
import pro.obvarel.storage.operations.OfflinePacketStorage;
import pro.obvarel.storage.operations.StorageSender;

import ru.obvarel.hardware.watchdog.ObvarelWatchDogFactory;
import ru.obvarel.hardware.watchdog.ThreadedDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.KkmDriver;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.hardware.scanner.TortezaDocScanner;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cpd.CashInFactory;
import ru.torteza.hdw.dev.cpd.CashInRegistry;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.machine.DispenserMachine;
import ru.torteza.hdw.dev.cvd.machine.DispenserMachineFactory;
import ru.torteza.hdw.dev.idr.IdentifierNotifier;
import ru.torteza.hdw.dev.idr.SmartCardReaderFactory;
import ru.torteza.hdw.dev.printer.ListenablePrinter;
import ru.torteza.hdw.dev.printer.job.PrintQueueThread;
import ru.torteza.hdw.dev.printer.kkm.KkmPrinterChannel;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.locker2.Locker;
import ru.torteza.locker2.TortezaLockerException;
import ru.torteza.locker2.impl.AbstractImplementationFactory;
import ru.torteza.storage.io.DurableSerializator;
import ru.torteza.storage.io.FileSet;
import ru.torteza.storage.io.PathLockException;
import ru.torteza.storage.io.WrongPathException;

/**
 * Starts the daemon: reads its settings (a properties file, the first argument, default
 * daemon.properties), creates its store, server link, devices and handlers, and serves the local
 * HTTP API.
 * <p>
 * Settings: http.host (default 127.0.0.1), http.port (default 8089), data.dir (default data: the
 * references and the offline store), server.url (the point's server; without it messages stay in
 * the store), locker.type (the name of a locker2 implementation; without it there is no locker)
 * and the locker's own settings under "locker." (boards, board.ids, port, url, ...),
 * smartcard.config (the PC/SC card reader's YAML settings; without it there is no card reader),
 * dispenser.config (the card dispenser machine's YAML settings; its counters go to
 * dispenser-counters.json in data.dir), watchdog.config (the watchdogs' YAML settings) and
 * kkm.type (the fiscal register, a DeviceType name such as AtolKkm) with kkm.port and kkm.speed
 * (default 9600): its business day is closed at the point's auto-close time and by the kkm routes;
 * docscanner.dir is the folder that the document scanner reads (default docscanner in data.dir).
 * The threads of the devices that the drivers create are started here.
 */
public class Daemon {

    private static final Logger LOG = LoggerFactory.getLogger(Daemon.class);

    /**
     * Kept so that stop can shut them down; locker, sender and cardReader are null when their
     * settings are absent, and deviceThreads may be empty.
     */
    private final WebServer server;
    private final Locker locker;
    private final Thread sender;
    private final Thread cardReader;
    private final List<Thread> deviceThreads;

    /**
     * Instances come only from start, after everything has been started.
     */
    private Daemon(WebServer server, Locker locker, Thread sender, Thread cardReader, List<Thread> deviceThreads) {
        this.server = server;
        this.locker = locker;
        this.sender = sender;
        this.cardReader = cardReader;
        this.deviceThreads = deviceThreads;
    }

    /**
     * A missing settings file ends start-up with FileNotFoundException before anything is created.
     */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "daemon.properties")) {
            config.load(in);
        }
        start(config);
    }

    /**
     * The register is built first, so a bad KKM setting fails before any store or thread is made.
     */
    public static Daemon start(Properties config) throws IOException, InterruptedException, TortezaLockerException, CreatingException {
        return start(config, createKkm(config));
    }

    /**
     * Starts the daemon with the given fiscal register (null: none).
     */
    static Daemon start(Properties config, KkmDriver kkm) throws IOException, InterruptedException, TortezaLockerException, CreatingException {
        File dataDir = new File(config.getProperty("data.dir", "data"));
        // ReferenceStore reads its file now, so a broken references.json stops start-up with
        // IOException.
        ReferenceStore references = new ReferenceStore(new File(dataDir, "references.json"));
        JsonStorage storage = new JsonStorage(new File(dataDir, "storage"));
        // Device events are written to the same JsonStorage that the sender thread below is given.
        DeviceEventHandler events = new OfflinePacketStorage(storage);

        Thread sender = null;
        String serverUrl = config.getProperty("server.url");
        // Without server.url there is no client and no sender thread; events are still stored.
        if (serverUrl != null) {
            // The client asks PointIdSupplier, built on the reference store, for the id on every
            // request.
            ServiceClient client = new ServiceClient(URI.create(serverUrl.trim()), new PointIdSupplier(references));
            sender = new Thread(new StorageSender(storage, client, 30_000L), "storage-sender");
            sender.setDaemon(true);
            sender.start();
        }

        // One RequestContext is shared by the web server and every handler and listener below.
        RequestContext context = new RequestContext();
        AppRegistry apps = new AppRegistry();
        apps.addListener(new CashAcceptorDisabler());
        WebServer server = new WebServer(context, new InetSocketAddress(
                config.getProperty("http.host", "127.0.0.1"),
                Integer.parseInt(config.getProperty("http.port", "8089"))));
        // IdentifierNotifier is used statically, so the listener is added for the whole process,
        // not for this daemon instance.
        IdentifierNotifier.addListener(new IdentifierEventSender(context));
        // The two emulator paths get separate handler instances over the same context.
        server.route("/obvarel/local/emulator/barcode", new EmulatorHandler(context));
        server.route("/obvarel/local/emulator/card", new EmulatorHandler(context));
        // The scanner's folder is the trimmed docscanner.dir, or docscanner under data.dir.
        server.route("/obvarel/local/reader/", new DocumentReaderHandler(context,
                new TortezaDocScanner(new File(config.getProperty("docscanner.dir", new File(dataDir, "docscanner").getPath()).trim()))));

        // Without locker.type createLocker returns null; then no locker route, delivery route or
        // light updater is set up.
        Locker locker = createLocker(config);
        if (locker != null) {
            locker.start();
            // Every ReferenceStore.update passes the new references to this listener.
            references.addListener(new LockerLightUpdater(locker, references));
            server.route("/obvarel/local/system/device/locker/", new LockerHandler(context, locker, references));
            // The delivery app is given NoPaymentGateway as its payment gateway and looks
            // operations up in the references.
            server.route("/obvarel/local/app/locker/delivery/", new DeliveryClientHandler(apps, context, references,
                    locker, new DeliveryService(), events, new NoPaymentGateway(), new ReferenceOperationLookup(references)));
        }

        Thread cardReader = null;
        String cardReaderConfig = config.getProperty("smartcard.config");
        if (cardReaderConfig != null) {
            // The reader runs on its own daemon thread, started at once rather than with the
            // device threads.
            cardReader = new Thread(SmartCardReaderFactory.create(new File(cardReaderConfig.trim())), "smartcard-reader");
            cardReader.setDaemon(true);
            cardReader.start();
        }

        // Threads of the dispenser, cash acceptor, watchdogs, fiscal register and scheduler are
        // gathered here and started together below.
        List<Thread> deviceThreads = new LinkedList<>();
        String dispenserConfig = config.getProperty("dispenser.config");
        if (dispenserConfig != null) {
            DispenserMachine machine = DispenserMachineFactory.create(new File(dispenserConfig.trim()),
                    new File(dataDir, "dispenser-counters.json"));
            machine.addListener(new AppCardFlowListener(events));
            // The machine's drivers and barcode readers only hand over their threads here; they
            // start with the others.
            for (CardDispenserDriver driver : machine.getDrivers()) deviceThreads.addAll(driver.getThreads());
            machine.getBarcodeReaders().forEach(reader -> deviceThreads.addAll(reader.getThreads()));
            server.route("/obvarel/local/card-dispenser/", new CardDispenserHandler(context, machine, events));
        }
        // The cash acceptor keeps its state in files under data.dir/cashin named by the pattern
        // cpd.0{0}.
        String cashInConfig = config.getProperty("cashin.config");
        if (cashInConfig != null) {
            DeviceComponents cashIn;
            try {
                cashIn = CashInFactory.createFromFile(new File(cashInConfig.trim()), new DurableSerializator(
                        new FileSet(new File(dataDir, "cashin").getPath(), "cpd.0{0}")));
            } catch (WrongPathException | PathLockException e) {
                throw new CreatingException(e);
            }
            // The acceptor is registered in the static CashInRegistry and its threads join the
            // list.
            CashInRegistry.register(cashIn.getDevice());
            deviceThreads.addAll(cashIn.getThreads());
        }
        String watchdogConfig = config.getProperty("watchdog.config");
        if (watchdogConfig != null) {
            // Each watchdog device from the YAML file adds its threads to the list.
            for (ThreadedDevice device : ObvarelWatchDogFactory.loadDevices(new File(watchdogConfig.trim()))) {
                deviceThreads.addAll(device.threads());
            }
        }
        // Without a register there is no KKM route and no scheduler thread, so no business day is
        // closed automatically.
        if (kkm != null) {
            // All print jobs for the register go through one queue thread; KkmShiftPolicy is given
            // the references.
            PrintQueueThread queue = new PrintQueueThread(new KkmPrinterChannel(kkm, new KkmShiftPolicy(references)),
                    new DeviceId((short) 2, kkm.getDeviceInfo().getDeviceType()), LoggerFactory.getLogger("kkm"));
            ListenablePrinter printer = queue.getPrintService();
            deviceThreads.addAll(queue.getThreads());
            server.route("/obvarel/local/system/device/kkm/", new KkmHandler(context, printer));
            // The scheduler looks at the clock every 30 seconds and DayCloseAction is its only
            // task, so with an auto-close time of 23:00 the close runs on the first look after
            // 23:00, by about 23:00:30.
            Scheduler scheduler = new Scheduler(30_000L);
            scheduler.add(new DayCloseAction(printer, references));
            deviceThreads.add(new Thread(scheduler, "scheduler"));
        }
        // The listed threads start only now, after every device has been created, so a creation
        // failure above leaves none of them running.
        for (Thread thread : deviceThreads) {
            thread.setDaemon(true);
            thread.start();
        }

        // The server starts last, after every route is registered, so no request arrives before
        // its handler exists.
        server.start();
        LOG.info("Daemon started");
        return new Daemon(server, locker, sender, cardReader, deviceThreads);
    }

    /**
     * The locker2 implementation named by locker.type, found through ServiceLoader, built from the
     * "locker." settings.
     */
    static Locker createLocker(Properties config) throws TortezaLockerException {
        String type = config.getProperty("locker.type");
        // Returning null here makes start skip every locker route and listener.
        if (type == null) return null;
        Properties lockerConfig = new Properties();
        // Keys lose the locker. prefix: locker.port=COM3 becomes port=COM3 in the locker's
        // settings, and locker.type is copied as type.
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("locker.")) lockerConfig.setProperty(key.substring("locker.".length()), config.getProperty(key));
        }
        // Factories are found on the class path; the first whose implementation name equals the
        // trimmed type builds the locker, and if none matches start fails.
        for (AbstractImplementationFactory factory : ServiceLoader.load(AbstractImplementationFactory.class)) {
            if (factory.getImplementationName().equals(type.trim())) {
                LOG.info("Locker: {}", type);
                return factory.createLocker(lockerConfig);
            }
        }
        throw new TortezaLockerException("No locker implementation " + type);
    }

    /**
     * The fiscal register named by kkm.type on the serial port kkm.port, built as the kiosk builds
     * it; the daemon has no settings for printing Z reports on paper, so its register answers no,
     * as the kiosk's policy does without point settings.
     */
    static KkmDriver createKkm(Properties config) throws CreatingException {
        String type = config.getProperty("kkm.type");
        // Without kkm.type there is no register; start then skips the KKM route and the scheduler.
        if (type == null) return null;
        String port = config.getProperty("kkm.port");
        // A type given without a port is an error rather than an absent device.
        if (port == null) throw new CreatingException("No kkm.port for the KKM " + type);
        DeviceType deviceType;
        try {
            // After trimming, the type must be the exact name of a DeviceType constant; any other
            // text becomes CreatingException.
            deviceType = DeviceType.valueOf(type.trim());
        } catch (IllegalArgumentException e) {
            throw new CreatingException("Unknown KKM type " + type, e);
        }
        // The serial speed is kkm.speed, default 9600; a non-numeric value throws
        // NumberFormatException.
        Printer2 printer = PrinterFactory.createKkmPrinter(deviceType, new SerialPort(port.trim(),
                new SerialParams(Integer.parseInt(config.getProperty("kkm.speed", "9600").trim()))), false,
                new KkmOptions(), new KkmStatusQuery() {
                    public boolean isAvailable() { return false; }
                    public boolean hasError() { return false; }
                });
        // The factory returns a Printer2; only a KkmDriver can feed the print queue and the day
        // close, so any other printer is refused.
        if (!(printer instanceof KkmDriver)) throw new CreatingException("No KKM driver for " + type);
        LOG.info("KKM: {} on {}", type, port);
        return (KkmDriver) printer;
    }

    public int getPort() {
        return server.getPort();
    }

    /**
     * Stops the server first so no new requests come in, then the locker, then interrupts each
     * thread without joining it; a thread that ignores interruption runs on until the JVM exits.
     */
    public void stop() {
        server.stop();
        if (locker != null) locker.stop();
        if (sender != null) sender.interrupt();
        if (cardReader != null) cardReader.interrupt();
        deviceThreads.forEach(Thread::interrupt);
    }
}
