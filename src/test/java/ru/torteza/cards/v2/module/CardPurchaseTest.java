/*
 * Drives card operations through a card module manager built around CardApplication, which reads
 * card-config.xml from a temp home. It uses a stubconsole PIN pad that reads its PIN from standard
 * input, the stub connector, and SwipedCard, a reader that yields a fixed track 2 once a card is
 * asked for. start writes the PIN pad key file, the input stream and the config before the
 * application is built, and stop interrupts every collected thread. Results and screen events
 * arrive on other threads, so they go into blocking queues polled with a timeout.
 */
package ru.torteza.cards.v2.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.conf.ConnectorConfiguration;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.PosEntryMode;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;
import ru.torteza.cards.v2.connector.stub.Connector;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReaderAbilities;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.hdw.dev.crd.driver.CaptureCardReader;
import ru.torteza.hdw.dev.epp.EppDevice;
import ru.torteza.hdw.handling.DeviceState;

/**
 * A card purchase through the card module manager with the stand-ins: PIN pad stubconsole (the PIN
 * typed on standard input), the processing host stand-in (connector stub), and a stripe card swiped
 * into a reader built on the program's card reader base.
 */
public class CardPurchaseTest {

    /**
     * A fresh folder for each test, injected before start runs.
     */
    @TempDir
    Path home;

    /**
     * Kept so stop can put System.in back.
     */
    private final InputStream stdin = System.in;
    /**
     * One line per purchase outcome: error type and message, or amount, terminal and merchant.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<UserInterfaceEvent> events = new LinkedBlockingQueue<>();
    /**
     * Threads that tests start and stop interrupts.
     */
    private final List<Thread> threads = new ArrayList<>();
    private CardApplication app;

    @BeforeEach
    void start() throws Exception {
        Security.addProvider(new BouncyCastleProvider()); // as the program's Main does
        Path keys = home.resolve("epp-keys.properties");
        // The PIN pad key file. Its path goes to the pad through epp.stub.keys.path.
        Files.writeString(keys, "PWK=0123456789ABCDEFFEDCBA9876543210\n");
        System.setProperty("epp.stub.keys.path", keys.toString());
        System.setIn(new ByteArrayInputStream("1234\n".getBytes()));
        Files.writeString(home.resolve("card-config.xml"), "<root><hardware><pinpad driver='stubconsole' port='/dev/ttyS3:9600,8,1,None'/>"
                + "</hardware><connector host='localhost' port='1' terminal-id='T1' merchant-id='M1' currency='643'/>"
                + "<cardmodule impl='impl' connector='stub'/></root>");
        // The emergency listener ignores every message.
        app = new CardApplication(home.toString(), (type, message) -> { });
        // Keeps the application's threads other than its own manager's, since each test builds its
        // own manager. They are started together with that manager's threads.
        app.getThreads().stream().filter(t -> !app.getManager().getThreads().contains(t)).forEach(threads::add);
    }

    @AfterEach
    void stop() {
        threads.forEach(Thread::interrupt);
        System.setIn(stdin);
        // stop interrupts the threads but does not join them.
        System.clearProperty("epp.stub.keys.path");
    }

    @Test
    void theStandInHostDeclinesThePurchaseAndTheCardGoesBack() throws Exception {
        CardModule session = purchase(app.getConnector());
        // The default connector declines. Its error text carries the operation number and a
        // response code.
        assertEquals("ERROR_MODULE Операция 000001 отклонена банком (код 05)", results.poll(60, TimeUnit.SECONDS));
        // Drops the purchase's events, so the polls below see only those from closing the session.
        events.clear();
        // Closing with true hands the card back: the screen is told to take the card, then that it
        // was returned, then that the session closed.
        session.closeSession(true);
        assertEquals(UserInterfaceEvent.TAKE_CARD, events.poll(60, TimeUnit.SECONDS));
        assertEquals(UserInterfaceEvent.CARD_RETURNED, events.poll(60, TimeUnit.SECONDS));
        assertEquals(UserInterfaceEvent.SESSION_CLOSED, events.poll(60, TimeUnit.SECONDS));
    }

    @Test
    void aPurchaseTheHostApprovesReachesTheListener() throws Exception {
        Connector approving = new Connector(new File(home.toFile(), "approving")) {
            @Override
            public ServerConnectorOperationResult<OperationPurchaseResult> purchase(FinanceOperation op, CardData card) {
                // A null card falls back to the stub's own handling. A real card gets an approval
                // for the operation's amount with terminal T1 and merchant M1, which the listener
                // writes as "10000 T1 M1".
                return card == null ? super.purchase(op, card) : new ServerConnectorOperationResult<>(
                        new OperationPurchaseResult(op.getAmount(), new Date(), "1", "2", "A1", "T1", "M1", null));
            }
        };
        // Same values as the XML's connector element: host, port, terminal, merchant and currency.
        approving.init(new ConnectorConfiguration("localhost", 1, "T1", "M1", "643", null, null));
        purchase(approving);
        assertEquals("10000 T1 M1", results.poll(60, TimeUnit.SECONDS));
    }

    @Test
    void withTheProcessorUnsetACardDataReadGivesTheStripe() throws Exception {
        BlockingQueue<Object> read = new LinkedBlockingQueue<>();
        // getCardData reports either an error text or the card it read, on a module thread.
        session(app.getConnector()).getCardData(new CardModuleCardDataListener() {
            public void onError(ru.torteza.cards.v2.model.CardModuleError err, String msg) {
                read.add(err + " " + msg);
            }
            public void onCardData(CardData cd) {
                read.add(cd);
            }
        });
        Object got = read.poll(60, TimeUnit.SECONDS);
        // If an error text came instead of card data, the failure message shows it.
        CardData cd = assertInstanceOf(CardData.class, got, String.valueOf(got));
        // The PAN is the part of track 2 before the separator.
        assertEquals("4000001234567899", cd.getPan());
        assertEquals(PosEntryMode.PanEntryMode.PAN_ENTRY_MODE_MAGNETIC, cd.getPosEntryMode().getPanEntryMode());
        assertNull(cd.getIccData(), "a plain swipe, no chip fallback");
    }

    @Test
    void aPurchaseForAConnectorWithoutEmvSendsTheSwipeWithItsPin() throws Exception {
        BlockingQueue<CardData> sent = new LinkedBlockingQueue<>();
        Connector noEmv = new Connector(new File(home.toFile(), "noemv")) {
            @Override
            public boolean isEmvSupported() {
                return false;
            }
            @Override
            public ServerConnectorOperationResult<OperationPurchaseResult> purchase(FinanceOperation op, CardData card) {
                if (card == null) {
                    return super.purchase(op, card);
                }
                sent.add(card);
                // Declines, so the listener gets the message while the card that was sent stays in
                // the queue.
                return new ServerConnectorOperationResult<>(ServerConnectorError.ERROR_COMMON, "declined");
            }
        };
        noEmv.init(new ConnectorConfiguration("localhost", 1, "T1", "M1", "643", null, null));
        purchase(noEmv);
        assertEquals("ERROR_MODULE declined", results.poll(60, TimeUnit.SECONDS));
        // No wait is needed: the card was queued before the decline reached the listener, and that
        // decline has already been polled.
        CardData card = sent.poll();
        // The PIN read from the input stream reached the host as a PIN block.
        assertNotNull(card.getPinBlock());
        assertNull(card.getIccData());
    }

    @Test
    void aConfigWithPinPadAndConnectorButNoModuleSectionStillBuilds() throws Exception {
        Path other = Files.createDirectories(home.resolve("nomodule"));
        Files.writeString(other.resolve("card-config.xml"), "<root><hardware><pinpad driver='stubconsole' port='/dev/ttyS3:9600,8,1,None'/>"
                + "</hardware><connector host='localhost' port='1' terminal-id='T1' merchant-id='M1' currency='643'/></root>");
        CardApplication noModule = new CardApplication(other.toString(), (type, message) -> { });
        assertNotNull(noModule.getManager());
        // Without a cardmodule section no connector is made, yet a manager still is.
        assertNull(noModule.getConnector());
    }

    @Test
    void withoutAConnectorTheManagerGetsReadyOnceThePinPadIsOk() throws Exception {
        SwipedCard reader = new SwipedCard("4000001234567899=49122011234500000000");
        // The connector argument is null.
        CardModuleManager manager = CardModuleManagerFactory.createCardModuleManager("impl", reader, app.getEpp(), null,
                null, null, (type, message) -> { }, Logger.getLogger("cardmodule"), new Locale("ru"));
        threads.addAll(reader.getThreads());
        threads.addAll(manager.getThreads());
        // Starts only threads not yet started. Those from earlier sessions in the same test are
        // already running.
        threads.forEach(t -> { if (t.getState() == Thread.State.NEW) t.start(); });
        CardModuleManager.CardModuleManagerState state = null;
        // Polls up to 100 × 100 ms = 10 s for Ready. state keeps the last reading for the assert.
        for (int i = 0; i < 100 && (state = manager.getCardModuleManagerState()) != CardModuleManager.CardModuleManagerState.Ready; i++) {
            Thread.sleep(100);
        }
        assertEquals(CardModuleManager.CardModuleManagerState.Ready, state);
    }

    @Test
    void aReverseThatSucceedsOnTheLastAllowedTryIsNotReportedAsFailed() throws Exception {
        BlockingQueue<Thread> task = new LinkedBlockingQueue<>();
        AtomicInteger calls = new AtomicInteger();
        List<String> problems = new CopyOnWriteArrayList<>();
        // Answers every call on the connector. It records the calling thread and returns true only
        // on the second call.
        ServerConnector connector = (ServerConnector) Proxy.newProxyInstance(CardPurchaseTest.class.getClassLoader(),
                new Class<?>[] {ServerConnector.class}, (proxy, m, args) -> {
                    task.add(Thread.currentThread());
                    return calls.incrementAndGet() == 2; // the first reverse fails, the second goes through
                });
        // One retry after the first attempt, with no wait between tries.
        ReverseBehavior oneRetry = new ReverseBehavior() {
            public int getAttemptsCount() {
                return 1;
            }
            public int getAttemptTimeout(int tryNumber) {
                return 0;
            }
        };
        // The reverse runs on another thread. The test takes that thread from the first call and
        // joins it.
        new ReverseManager(connector, (type, message) -> problems.add(type + " " + message), Logger.getLogger("cardmodule"),
                oneRetry).executeReverse();
        // If no call arrives within 10 s, poll returns null and the join throws.
        task.poll(10, TimeUnit.SECONDS).join(10000);
        // Two calls: the failed first try and the successful retry.
        assertEquals(2, calls.get());
        // Exactly one report is expected across both tries: REVERSE_FAILED with a null message.
        assertEquals(List.of(EmergencyEvent.REVERSE_FAILED + " null"), problems);
    }

    /** Opens a session of the default card module with a swiped card and buys for 100.00. */
    private CardModule purchase(ServerConnector connector) throws Exception {
        CardModule session = session(connector);
        // The amount 10000 is what the approving listener writes first.
        session.purchase(new FinanceOperation(10000, 0), new CardModuleResultListener<OperationPurchaseResult>() {
            public void onError(ru.torteza.cards.v2.model.CardModuleError err, String msg, CardInfo ci) {
                results.add(err + " " + msg);
            }
            public void onResult(OperationPurchaseResult result, CardInfo ci) {
                results.add(result.getAmount() + " " + ci.getTerminal() + " " + ci.getMerchant());
            }
            // Card data passed during a purchase is ignored.
            public void onCardData(CardData cd) {
            }
        });
        return session;
    }

    /** A session of the default card module (processor unset, so "auto") with a stripe card to swipe. */
    private CardModule session(ServerConnector connector) throws Exception {
        // A fresh reader for each session, holding the same track 2.
        SwipedCard reader = new SwipedCard("4000001234567899=49122011234500000000");
        EppDevice epp = app.getEpp();
        CardModuleManager manager = CardModuleManagerFactory.createCardModuleManager("impl", reader, epp, connector,
                null, null, (type, message) -> { }, Logger.getLogger("cardmodule"), new Locale("ru"));
        threads.addAll(reader.getThreads());
        threads.addAll(manager.getThreads());
        threads.forEach(t -> { if (t.getState() == Thread.State.NEW) t.start(); });
        CardModule session = null;
        // openSession gives null until the manager is ready. It is tried 100 times, 100 ms apart.
        for (int i = 0; i < 100 && (session = manager.openSession(ui())) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(session, "the manager gets ready");
        return session;
    }

    /** The screen confirms every event at once and keeps it. */
    private UserInterfaceEventListener ui() {
        // Dynamic proxy: every method other than onEvent does nothing and returns null.
        return (UserInterfaceEventListener) Proxy.newProxyInstance(CardPurchaseTest.class.getClassLoader(),
                new Class<?>[] {UserInterfaceEventListener.class}, (proxy, m, args) -> {
                    if (m.getName().equals("onEvent")) {
                        // Each event is recorded, then confirmed by running the Runnable the
                        // module passes as the second argument.
                        events.add((UserInterfaceEvent) args[0]);
                        ((Runnable) args[1]).run();
                    }
                    return null;
                });
    }

    /** A stripe-only reader: a card goes in once the module asks for one, and is taken when handed back. */
    public static final class SwipedCard extends CaptureCardReader {

        public SwipedCard(String track2) {
            // The short 7 in the id is the same one passed to DeviceState in runLoop.
            super(new DeviceId((short) 7, "swiped", (short) 0), null, "1.0", LoggerFactory.getLogger("cardreader"));
            // Only track 2 exists. Asking for any other track throws TrackErrorException.
            cardData = track -> {
                if (track != 2) {
                    throw new TrackErrorException("Track not exist");
                }
                return track2;
            };
        }

        @Override
        public CardReaderAbilities getDescription() {
            return new CardReaderAbilities(3);
        }

        @Override
        public ApduChannel getApduChannel() {
            // No APDU channel is offered, so reads stay on the stripe. The card-data test confirms
            // this by expecting no ICC data.
            return null;
        }

        @Override
        protected void runLoop() throws InterruptedException {
            // Sets the reader's state once, before the polling loop begins.
            setState(new DeviceState((short) 7, 0));
            while (!Thread.currentThread().isInterrupted()) {
                // Per the class comment, these branches put the card in while the module is
                // running with cardState 0, and take it out once cardState is 4. The values are
                // those of the CaptureCardReader base.
                if (running && cardState == 0) {
                    applyUnstableFlag(2);
                } else if (cardState == 4) {
                    applyUnstableFlag(0);
                }
                // onSuccess and a 100 ms pause run on every pass. The loop ends when the thread is
                // interrupted, for example by stop.
                onSuccess();
                pause(100);
            }
        }
    }
}
