/*
 * Shared base for card modules that runs each card operation on a worker thread and reports the
 * outcome through a listener. Each operation method starts a "ResultWait" thread. That thread
 * creates the worker, stores it in the shared thread field, joins it and then dispatches the
 * buffered result through a proxy. The calling method blocks only until the worker exists.
 * cancelOperation interrupts and joins that same worker, and closeSession refuses to run while it
 * is alive. Card reading goes through a CardProcessor chosen from processorCode, with hardware
 * reached through one Equipment built in the constructor.
 */
package ru.torteza.cards.v2.module;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.equipment.Equipment;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.model.CardModuleResult;
import ru.torteza.cards.v2.model.PosCreatingException;
import ru.torteza.cards.v2.processor.AbstractProcessor;
import ru.torteza.cards.v2.processor.CardProcessor;
import ru.torteza.cards.v2.processor.CardProcessorFactory;
import ru.torteza.cards.v2.processor.PanFilter;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.epp.EncryptedPinPad;
import ru.torteza.pincode.PincodeEppProvider;
import ru.torteza.pincode.PincodeProvider;

public abstract class CardModuleBase implements CardModule {

    protected final CardReader cardReader;
    protected final EncryptedPinPad epp;
    protected final UserInterfaceEventListener uiListener;
    protected final EmergencyEventListener emListener;
    protected final ServerConnector serverConnector;
    protected final PanFilter panFilter;
    protected final String processorCode;
    protected final Logger log;
    /**
     * Run by the background closer thread in closeSession after the card return has been
     * attempted.
     */
    private final Runnable sessionCloser;
    protected final Equipment equip;
    /**
     * Current worker; volatile because ResultWait threads assign it while caller threads read it
     * in the busy checks, cancelOperation and closeSession.
     */
    protected volatile Thread thread;
    /**
     * Checked by cancelOperation; this class only ever assigns true, so here a cancel is refused
     * only if a subclass clears it.
     */
    protected volatile boolean canCancel;
    /**
     * True from construction until closeSession begins closing; any later closeSession only logs a
     * warning.
     */
    protected boolean opened;
    /**
     * Static, so cancellations from every instance of every subclass are serialized on one lock.
     */
    protected final static Object cancelLock = new Object();
    /**
     * Set by cancelOperation before it interrupts the worker. A ResultWait thread that still sees
     * it after its own reset skips the join and records ERROR_USER_CANCEL.
     */
    private volatile boolean threadWillKill;

    /**
     * epp and serverConnector may be null; waitCard and startThread then throw, while getCardData
     * and closeSession still work.
     */
    public CardModuleBase(CardReader cardReader, EncryptedPinPad epp, UserInterfaceEventListener uiListener, EmergencyEventListener emListener, ServerConnector serverConnector, PanFilter panFilter, String processorCode, Logger log,
                          Runnable sessionCloser) {
        this.cardReader = cardReader;
        this.epp = epp;
        this.uiListener = uiListener;
        this.emListener = emListener;
        this.serverConnector = serverConnector;
        this.panFilter = panFilter;
        this.processorCode = processorCode;
        this.log = log;
        this.sessionCloser = sessionCloser;
        // One Equipment shared by all operations and by the session closer for returning the card.
        this.equip = new Equipment(uiListener, emListener, cardReader);
        canCancel = true;
        opened = true;
        NotificationsQueue.start(log);
    }

    protected final ResourceBundle getBundle(String bundle, Locale locale) {
        // The lookup uses the runtime class's package, so a subclass in package a.b asking for
        // bundle "msg" gets path "a.b.msg".
        String bundlePath = getClass().getPackage().getName() + "." + bundle;
        // A null locale, or a failed lookup with the given locale (logged, not rethrown), falls
        // back to the default-locale lookup, which can itself throw MissingResourceException.
        if (locale != null) {
            try {
                return ResourceBundle.getBundle(bundlePath, locale);
            } catch (Exception e) {
                log.error("Get bundle error:" + e.getMessage(), e);
            }
        }
        return ResourceBundle.getBundle(bundlePath);
    }

    /**
     * Both card operations in this class pass emv=false.
     */
    protected CardProcessor getCardProcessor(boolean emv) throws PosCreatingException {
        String processorName;
        // Null, empty or "auto" in any case selects by the flag: "AUTO" with emv=false gives
        // "nonemv". Any other code is passed through unchanged and emv is ignored.
        if (processorCode == null || processorCode.isEmpty() || processorCode.equalsIgnoreCase("auto")) {
            processorName = emv ? "emv" : "nonemv";
        } else {
            processorName = processorCode;
        }
        return CardProcessorFactory.createProcessor(processorName, Logger.getLogger("processor"), equip);
    }

    /**
     * A new provider is built on each call, bound to this module's pin pad and the given UI
     * listener.
     */
    protected PincodeProvider getPincodeProvider(UserInterfaceEventListener ui) {
        return new PincodeEppProvider(epp, ui);
    }

    protected FinanceOperation getFinanceOperation(final boolean iinCard, final AccountInfo ai) {
        // A new helper is made per call; it always talks to the module's uiListener.
        final CashRequireHelper crh = new CashRequireHelper(uiListener, log);
        FinanceOperation fox = crh.getFinanceOperation(iinCard, ai);
        return fox;
    }

    @Override
    public void closeSession(boolean resetReverse) throws IllegalStateException {
        log.info("closeSession");
        // Closing needs an open session and no live worker; the reference to a finished worker is
        // cleared here.
        if (opened) {
            if (thread != null) {
                if ( thread.isAlive()) {
                    throw new IllegalStateException("Operation still executing");
                }
                thread = null;
            }
            // Reverse state is reset only when asked, under the connector's monitor so it cannot
            // interleave with other blocks synchronized on the connector.
            if ((serverConnector != null) && resetReverse) {
                synchronized (serverConnector) {
                    serverConnector.resetReverse();

                }
            }
            // Marked closed before the closer thread starts, so a repeated call during closing
            // only logs a warning.
            opened = false;
            // Closing continues off the calling thread, so closeSession returns before the card is
            // returned or sessionCloser runs.
            Thread th = new Thread(new Runnable() {

                @Override public void run() {
                    EventHelper eh = new EventHelper(uiListener, log);
                    try {
                        // A reader failure raises a CARDREADER_EXCEPTION problem. Any other
                        // failure first waits on a CARD_CAPTURE_FAIL UI event and then raises the
                        // same problem. Either way closing continues.
                        equip.returnCard(30);
                    } catch (CardReaderException ex) {
                        log.error(ex.getMessage(), ex);
                        emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, ex.getMessage());
                    }
                    catch (Exception ex) {
                        eh.eventWait(UserInterfaceEvent.CARD_CAPTURE_FAIL);
                        log.error(ex.getMessage(), ex);
                        emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, ex.getMessage());
                    }
                    // Runs whether or not the card return succeeded; the UI is then sent
                    // SESSION_CLOSED.
                    sessionCloser.run();
                    eh.eventWait(UserInterfaceEvent.SESSION_CLOSED);
                }
            }, "Session closer");
            th.start();
        } else {
            log.warn("session allready closed or still in closing process");
        }
    }

    @Override
    public void cancelOperation() throws IllegalStateException {
        log.info("cancelOperation");
        // Throws IllegalStateException when canCancel is false or when no worker is recorded.
        if (canCancel) {
            synchronized (cancelLock) {
                if (thread == null) {
                    log.warn("No operation thread!");
                    throw new IllegalStateException("No operation thread!");
                }
                String name = thread.getName();
                // The ResultWait thread reads this after resetting the flag; only a cancel landing
                // between that reset and its check makes it skip the join.
                threadWillKill = true;
                thread.interrupt();
                log.info("wait for thread '" + name + "' stop");
                try {
                    // If this thread is interrupted while waiting, its interrupt status is
                    // restored and the reference is still cleared.
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Clearing lets a new operation start and makes a second cancel throw.
                thread = null;
                log.info("thread '" + name + "' stoped");
            }
        } else {
            log.warn("Operation in process and can't be cancelled");
            throw new IllegalStateException("Operation in process and can't be cancelled");
        }
    }

    @Override
    public synchronized void waitCard(final CardModuleCardWaitListener listener) {
        // Waiting for a card needs both the server connector and the pin pad; without either, the
        // module is in card-reader-only mode.
        if ((serverConnector == null) || (epp == null)) {
            throw new IllegalStateException("Module in CardReaderOnly mode");
        }
        // Only one live worker is allowed at a time; a finished worker that is still referenced is
        // simply replaced.
        if (thread != null && thread.isAlive()) {
            throw new IllegalStateException("Other operation in process");
        }
        // The latch keeps the caller inside this synchronized method until the worker is assigned
        // or the shortcut below has run. As a result, the next call's busy check and
        // cancelOperation can see the worker.
        final CountDownLatch started = new CountDownLatch(1);
        Runnable run = new Runnable() {

            @Override public void run() {
                final CardModuleCardWaitProxy proxy = new CardModuleCardWaitProxy(listener);
                // When getCardState() returns 2, no worker is made and the card is reported at
                // once on this ResultWait thread.
                if (equip.getCardState() == 2) {
                    started.countDown();
                    proxy.onCard();
                    proxy.dispatch();
                    return;
                }
                thread = new Thread(new Runnable() {

                    @Override public void run() {
                        CardModuleError err;
                        String msg = null;
                        try {
                            // The non-EMV flag matters only when processorCode selects the
                            // processor automatically.
                            CardProcessor proc = getCardProcessor(false);
                            AbstractProcessor aproc = (AbstractProcessor) proc;
                            aproc.init(uiListener, emListener, null, cardReader, panFilter);
                            // Only the error from preProcess decides the outcome here; its data is
                            // not used.
                            CardModuleResult<CardData> res = aproc.preProcess();
                            err = res.getError();
                        } catch (PosCreatingException ex) {
                            err = CardModuleError.ERROR_MODULE;
                            log.error("Ошибка создания экземпляра процессора", ex);
                        } catch (Exception e) {
                            err = CardModuleError.ERROR_MODULE;
                            msg = e.getMessage();
                            log.error("Error:", e);
                        }
                        // Anything but ERROR_OK is forwarded with msg, which stays null unless an
                        // exception supplied it.
                        if (err == CardModuleError.ERROR_OK) {
                            proxy.onCard();
                        } else {
                            proxy.onError(err, msg);
                        }
                    }
                }, "CardWait");
                thread.start();
                canCancel = true;
                threadWillKill = false;
                started.countDown();
                String name = thread.getName();
                log.debug("thread '" + name + "' started");
                // True only if cancelOperation set the flag after the reset above; the join is
                // then skipped and a user cancel is recorded instead.
                if (!threadWillKill) {
                    try {
                        thread.join();
                        log.debug("thread '" + name + "' joined");
                    } catch (InterruptedException e) {
                        log.warn("thread join interrupted", e);
                    }
                } else {
                    proxy.onError(CardModuleError.ERROR_USER_CANCEL, null);
                    log.info("It's work");
                }
                // Runs on the ResultWait thread even after an interrupted join, in which case the
                // proxy may still hold nothing and deliver the ERROR_MODULE fallback.
                proxy.dispatch();
                canCancel = true;
            }
        };
        new Thread(run, "ResultWait").start();
        awaitStarted(started);
    }

    @Override
    public synchronized void getCardData(final CardModuleCardDataListener listener) {
        if (thread != null && thread.isAlive()) {
            throw new IllegalStateException("Other operation in process");
        }
        final CountDownLatch started = new CountDownLatch(1);
        Runnable run = new Runnable() {

            @Override public void run() {
                final CardModuleCardDataProxy proxy = new CardModuleCardDataProxy(listener);
                thread = new Thread(new Runnable() {

                    @Override public void run() {
                        CardModuleError err;
                        CardData data = null;
                        String msg = null;
                        try {
                            CardProcessor proc = getCardProcessor(false);
                            AbstractProcessor aproc = (AbstractProcessor) proc;
                            aproc.init(uiListener, emListener, null, cardReader, panFilter);
                            aproc.setOnlyCardData(true);
                            CardModuleResult<CardData> res = aproc.preProcess();
                            err = res.getError();
                            data = res.getData();
                        } catch (PosCreatingException ex) {
                            err = CardModuleError.ERROR_MODULE;
                            log.error("Ошибка создания экземпляра процессора", ex);
                        } catch (Exception e) {
                            err = CardModuleError.ERROR_MODULE;
                            msg = e.getMessage();
                            log.error("Error:", e);
                        }
                        // Returned data wins even if err is not ERROR_OK; without data, the error
                        // is forwarded.
                        if (data != null) {
                            proxy.onCardData(data);
                        } else {
                            proxy.onError(err, msg);
                        }
                    }
                }, "CardData");
                // Here the flag is reset before the worker starts, whereas waitCard starts the
                // worker first.
                canCancel = true;
                threadWillKill = false;
                String name = thread.getName();
                log.debug("thread '" + name + "' started");
                thread.start();
                started.countDown();
                if (!threadWillKill) {
                    try {
                        thread.join();
                        log.debug("thread '" + name + "' joined");
                    } catch (InterruptedException e) {
                        log.warn("thread join interrupted", e);
                    }
                } else {
                    proxy.onError(CardModuleError.ERROR_USER_CANCEL, null);
                    log.info("It's work");
                }
                proxy.dispatch();
                canCancel = true;
            }
        };
        new Thread(run, "ResultWait").start();
        awaitStarted(started);
    }

    /**
     * Runs the subclass-supplied r on a worker called name, under the same mode check,
     * single-worker rule and ResultWait protocol as waitCard. The outcome reaches the caller only
     * through proxy.dispatch, which is called after r ends or is cancelled.
     */
    protected synchronized void startThread(final String name, final CardModuleResultProxy proxy, final Runnable r) {
        if ((serverConnector == null) || (epp == null)) {
            throw new IllegalStateException("Module in CardReaderOnly mode");
        }
        if (thread != null && thread.isAlive()) {
            throw new IllegalStateException("Other operation in process");
        }
        final CountDownLatch started = new CountDownLatch(1);
        Runnable run = new Runnable() {

            @Override public void run() {
                canCancel = true;
                thread = new Thread(r, name);
                thread.start();
                // Reset after the worker has started; a cancel flag set before this point is
                // cleared, and the join below then waits for the interrupted worker.
                threadWillKill = false;
                started.countDown();
                log.info("Start thread:" + name);
                if (!threadWillKill) {
                    try {
                        thread.join();
                    } catch (InterruptedException ex) {
                        log.warn("Interrupted on join:" + ex.getMessage());
                    }
                } else {
                    // The cancel error carries no message and no card info.
                    proxy.onError(CardModuleError.ERROR_USER_CANCEL, null, null);
                    log.info("It's work");
                }
                log.info("Thread finished:" + name);
                log.info("Dispatch: " + proxy);
                // Dispatched on the ResultWait thread, never on the caller's thread.
                proxy.dispatch();
                canCancel = true;
            }
        };
        new Thread(run, "ResultWait").start();
        awaitStarted(started);
    }

    /**
     * Blocks until the ResultWait thread has set up its worker, keeping the caller's interrupt
     * status.
     */
    private static void awaitStarted(CountDownLatch started) {
        // Interrupts are swallowed so that the wait always completes, then re-asserted once at the
        // end.
        boolean interrupted = false;
        while (true) {
            try {
                started.await();
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
