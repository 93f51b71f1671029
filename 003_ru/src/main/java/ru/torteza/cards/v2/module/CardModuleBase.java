/*
 * Base for card modules that run each card operation on a worker thread watched by a second
 * "ResultWait" thread. waitCard, getCardData and startThread each start a ResultWait thread. That
 * thread creates the worker, stores it in the shared thread field, joins it, and then calls
 * dispatch on a result proxy, so the listener hears only after the worker has ended. The public
 * start method blocks only until the worker reference is in place, so cancelOperation, which
 * interrupts and joins that worker, can find it once the start call returns. closeSession is
 * allowed only when no worker is alive; it then returns the card and runs the session closer on a
 * separate thread.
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
import ru.torteza.hdw.dev.epp.EppDevice;
import ru.torteza.pincode.PinEntryProcessor;
import ru.torteza.pincode.PinPad;

public abstract class CardModuleBase implements CardModule
{

    protected final CardReader cardReader;
    protected final EppDevice epp;
    protected final UserInterfaceEventListener uiListener;
    protected final EmergencyEventListener     emListener;
    protected final ServerConnector            serverConnector;
    protected final PanFilter panFilter;
    protected final String processorCode;
    protected final Logger log;
    /**
     * Run by the closer thread after the card return attempt, whether or not that return
     * succeeded.
     */
    private final Runnable sessionCloser;
    /**
     * Built in the constructor from the UI listener, emergency listener and card reader; handed to
     * every processor made by getCardProcessor and used by closeSession to return the card.
     */
    protected final Equipment equip;
    /**
     * Worker of the current operation. It is written by ResultWait threads and read by callers,
     * hence volatile. A finished worker stays here until closeSession or cancelOperation clears
     * it, so callers test isAlive rather than null to find a running one.
     */
    protected volatile Thread thread;
    /**
     * Checked by cancelOperation, which refuses to cancel when false; this class itself only ever
     * sets it to true, at the start and end of each operation.
     */
    protected volatile boolean canCancel;
    /**
     * True from construction until closeSession; a later closeSession only logs a warning.
     */
    protected boolean opened;    
    

    /**
     * Static, so one lock is shared by every instance of every subclass; it keeps cancelOperation
     * calls from interleaving.
     */
    protected static final Object cancelLock = new Object();
    /**
     * Set by cancelOperation just before it interrupts the worker; ResultWait reads it after
     * starting a worker and, when set, reports ERROR_USER_CANCEL instead of joining.
     */
    private volatile boolean threadWillKill;

    public CardModuleBase(CardReader cardReader, EppDevice epp,
                          UserInterfaceEventListener uiListener, EmergencyEventListener emListener,
                          ServerConnector serverConnector, PanFilter panFilter,
                          String processorCode, Logger log, Runnable sessionCloser)
    {
        this.cardReader = cardReader;
        this.epp = epp;
        this.uiListener = uiListener;
        this.emListener = emListener;
        this.serverConnector = serverConnector;
        this.panFilter = panFilter;
        this.processorCode = processorCode;
        this.log = log;
        this.sessionCloser = sessionCloser;
        this.equip = new Equipment(uiListener, emListener, cardReader);
        this.canCancel = true;
        this.opened = true;
        // Called on every construction; NotificationsQueue is where CardModuleResultProxy.dispatch
        // posts listener callbacks.
        NotificationsQueue.start(log);
    }

    protected final ResourceBundle getBundle(String bundle, Locale locale)
    {
        // Uses the runtime class's package, so a subclass finds its own bundle: for a subclass in
        // ru.torteza.cards.v2.module.abc and bundle "messages" the path is
        // ru.torteza.cards.v2.module.abc.messages.
        String bundlePath = this.getClass().getPackage().getName()+"."+bundle;
        // A null locale, or a localized lookup that fails, falls through to the default-locale
        // lookup below; that lookup is not guarded and throws if the bundle is missing there too.
        if (locale != null)
                try
                {
                    return ResourceBundle.getBundle(bundlePath, locale);
                }
                catch (Exception e)
                {
                    log.error("Get bundle error:"+e.getMessage(), e);
                }
        return ResourceBundle.getBundle(bundlePath);
    }

    protected CardProcessor getCardProcessor(boolean emv) throws PosCreatingException
    {
        String processorName;
        // Null, empty or "auto" in any letter case picks the processor by the flag, with true
        // giving "emv" and false giving "nonemv"; any other code is used as is and the flag is
        // ignored.
        if (processorCode == null || processorCode.isEmpty() || processorCode.equalsIgnoreCase("auto"))
        {
            processorName = emv ? "emv":"nonemv";
        }
        else
        {
            processorName = processorCode;
        }
        // Every processor gets the "processor" logger and the shared equip.
        return CardProcessorFactory.createProcessor(processorName, Logger.getLogger("processor"), equip);
    }

    protected PinPad getPincodeProvider(UserInterfaceEventListener ui)
    {
        // A new provider per call, bound to the pin pad device and the listener passed in, which
        // need not be uiListener.
        return new PinEntryProcessor(epp, ui);
    }

    protected FinanceOperation getFinanceOperation(boolean iinCard, AccountInfo ai)
    {
        // A fresh helper per call, so its synchronized method does not serialize separate calls
        // made here; it returns null when the user cancels or goes back.
        CashRequireHelper cashRequireHelper = new CashRequireHelper(uiListener, log);
        return cashRequireHelper.getFinanceOperation(iinCard, ai);
    }


    @Override
    public void closeSession(final boolean resetReverse) throws IllegalStateException
    {
        log.info("closeSession");
        // Only an open session is closed; opened is cleared below before the card return starts,
        // so a repeated call made during closing only logs a warning.
        if (opened)
        {
            // A live worker blocks closing, while a finished one is just forgotten so later
            // operations start with no thread.
            if (thread != null)
            {
                if (thread.isAlive())
                {
                    throw new IllegalStateException("Operation still executing");
                }
                else
                {
                    thread = null;
                }
            }
            if ((serverConnector != null) && (resetReverse))
            {
                // Holds the connector's monitor so the reset does not run alongside other code
                // that locks the same connector.
                synchronized (serverConnector)
                {
                    serverConnector.resetReverse();
                }
            }

            opened = false;
            // The card return and session closer run on their own thread so closeSession returns
            // at once; completion is reported through the SESSION_CLOSED event.
            Thread closer = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            EventHelper eventHelper = new EventHelper(uiListener, log);
                            // A CardReaderException is logged and raised as an emergency; any
                            // other failure also shows CARD_CAPTURE_FAIL before the emergency is
                            // raised.
                            try
                            {
                                equip.returnCard(30);
                            }
                            catch (CardReaderException e)
                            {
                                log.error(e.getMessage(),e);
                                emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, e.getMessage());
                            }
                            catch (Exception e)
                            {
                                eventHelper.eventWait(UserInterfaceEvent.CARD_CAPTURE_FAIL);
                                log.error(e.getMessage(), e);
                                emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, e.getMessage());
                            }
                            // Runs after the return attempt on both the success and the failure
                            // paths.
                            sessionCloser.run();
                            eventHelper.eventWait(UserInterfaceEvent.SESSION_CLOSED);
                        }
            }
                    , "Session closer");
            closer.start();
        }
        else
        {
            log.warn("session allready closed or still in closing process");
        }
    }

    @Override
    public void cancelOperation() throws IllegalStateException
    {
        log.info("cancelOperation");
        // When the current operation has marked itself as not cancellable, the caller gets
        // IllegalStateException instead.
        if (canCancel)
        {
            synchronized (cancelLock)
            {
                if (thread == null)
                {
                    log.warn("No operation thread!");
                    throw new IllegalStateException("No operation thread!");
                }
                
                String name = thread.getName();
                // Set before the interrupt so that a ResultWait thread that has not yet reached
                // its check reports a user cancel instead of waiting.
                threadWillKill = true;
                thread.interrupt();

                log.info("wait for thread \'"+name+"\' stop");
                try
                {
                    // Blocks the caller until the worker ends, so a worker that ignores interrupts
                    // keeps cancelOperation waiting. If the caller is itself interrupted here, its
                    // flag is restored and the reference is cleared without further waiting.
                    thread.join();
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
                thread = null;
                log.info("thread \'"+name+"\' stoped");
            }
        }
        else
        {
            log.warn("Operation in process and can't be cancelled");
            throw new IllegalStateException("Operation in process and can't be cancelled");
        }
    }

    @Override
    public synchronized void waitCard(final CardModuleCardWaitListener listener)
    {
        // Needs both the server connector and the pin pad; without either of them the module only
        // reads cards.
        if ((serverConnector == null) || (epp == null))
        {
            throw new IllegalStateException("Module in CardReaderOnly mode");
        }
        // Only one worker may run at a time; the synchronized method plus this check reject a
        // second operation while the first is alive.
        if ((thread != null) && (thread.isAlive()))
        {
            throw new IllegalStateException("Other operation in process");
        }
        // Released by ResultWait once the worker is stored and started, or at once when a card is
        // already present, so waitCard returns only after that point.
        final CountDownLatch started = new CountDownLatch(1);
        Thread resultWait = new Thread(new Runnable()
        {
            public void run()
            {
                CardModuleCardWaitProxy proxy = new CardModuleCardWaitProxy(listener);
                // With card state 2 the card is reported without a worker; thread is left as it
                // was and the result still goes out through dispatch.
                if (equip.getCardState() == 2)
                {
                    started.countDown();
                    proxy.onCard();
                    proxy.dispatch();
                    return;
                }
                thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        CardModuleError error = null;
                        String text = null;
                        try
                        {
                            // A PosCreatingException gives ERROR_MODULE with no text, and any
                            // other exception gives ERROR_MODULE with its message.
                            AbstractProcessor processor = (AbstractProcessor)getCardProcessor(false);
                            processor.init(uiListener, emListener, null, cardReader, panFilter);
                            CardModuleResult<CardData> result = processor.preProcess();
                            error = result.getError();
                        }
                        catch (PosCreatingException ex)
                        {
                            error = CardModuleError.ERROR_MODULE;
                            log.error("Ошибка создания экземпляра процессора", ex);
                        }
                        catch (Exception e)
                    {
                        error = CardModuleError.ERROR_MODULE;
                        text=e.getMessage();
                        log.error("Error:", e);
                    }
                        // Only ERROR_OK counts as a card; every other code, including a null error
                        // from preProcess, goes to onError.
                        if (error == CardModuleError.ERROR_OK)
                        {
                            proxy.onCard();
                        }
                        else
                        {
                            proxy.onError(error, text);
                        }
                    }
                }, "CardWait");
                thread.start();
                // Here the flags are reset after the worker is already running, and the latch is
                // released only after that.
                canCancel = true;
                threadWillKill = false;
                started.countDown();
                String name = thread.getName();
                log.debug("thread \'"+name+"\' started");
                // When a cancel was flagged before this check, the join is skipped and
                // ERROR_USER_CANCEL is recorded on the proxy.
                if (!threadWillKill)
                {
                    try
                    {
                        thread.join();
                        log.debug("thread \'"+name+"\' joined");
                    }
                    catch (InterruptedException ex)
                    {
                        log.warn("thread join interrupted", ex);
                    }
                }
                else
                {
                    proxy.onError(CardModuleError.ERROR_USER_CANCEL, null);
                    log.info("It's work");
                }
                // The listener is notified only here, after the worker has ended or the cancel was
                // recorded; canCancel is then set again for the next operation.
                proxy.dispatch();
                canCancel = true;
            }
        },
        "ResultWait" );
        resultWait.start();
        awaitStarted(started);
    }

    @Override
    public synchronized void getCardData(final CardModuleCardDataListener listener)
    {
        // Unlike waitCard and startThread there is no connector or pin pad check, so card data can
        // be read with only a card reader.
        if ((thread != null) && (thread.isAlive()))
        {
            throw new IllegalStateException("Other operation in process");
        }
        final CountDownLatch started = new CountDownLatch(1);
        Thread resultWait = new Thread(new Runnable()
        {
            public void run()
            {
                final CardModuleCardDataProxy proxy = new CardModuleCardDataProxy(listener);                
                thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        CardData cd = null;
                        CardModuleError error = null;
                        String text = null;
                        try
                        {
                            AbstractProcessor processor = (AbstractProcessor)getCardProcessor(false);
                            processor.init(uiListener, emListener, null, cardReader, panFilter);
                            // Asks the processor to stop once the card data is read.
                            processor.setOnlyCardData(Boolean.TRUE);
                            CardModuleResult<CardData> result = processor.preProcess();
                            error = result.getError();
                            cd = result.getData();
                        }
                        catch (PosCreatingException ex)
                        {
                            error = CardModuleError.ERROR_MODULE;
                            log.error("Ошибка создания экземпляра процессора", ex);
                        }
                        catch (Exception e)
                        {
                            error = CardModuleError.ERROR_MODULE;
                            text=e.getMessage();
                            log.error("Error:", e);
                        }
                        // Any card data counts as success, even if preProcess also returned an
                        // error code; without data the error is passed on, and it is null if
                        // preProcess gave none.
                        if (cd != null)
                            proxy.onCardData(cd);
                        else
                            proxy.onError(error, text);
                    }
                }, "CardData");

                // Here the flags are reset before the worker starts, and the latch is released
                // after start.
                canCancel = true;
                threadWillKill = false;
                String threadName = thread.getName();
                log.debug("thread \'"+threadName+"\' started");
                thread.start();
                started.countDown();
                if (!threadWillKill)
                {
                    try
                    {
                        thread.join();
                        log.debug("thread \'"+threadName+"\' joined");
                    }
                    catch (InterruptedException ex)
                    {
                        log.warn("thread join interrupted", ex);
                    }
                }
                else
                {
                    proxy.onError(CardModuleError.ERROR_USER_CANCEL, null);
                    log.info("It's work");
                }
                proxy.dispatch();
                canCancel = true;
            }
        },
        "ResultWait");
        resultWait.start();
        awaitStarted(started);
    }

    /**
     * Runs a subclass operation r on a worker named name; r is expected to report into proxy,
     * which is dispatched to its listener after the worker ends. It has the same connector, pin
     * pad and live-worker checks as waitCard.
     */
    protected synchronized void startThread(final String name, final CardModuleResultProxy proxy, final Runnable r)
    {
        if ((serverConnector == null) || (epp == null))
        {
            throw new IllegalStateException("Module in CardReaderOnly mode");
        }
        if ((thread != null) && (thread.isAlive()))
        {
            throw new IllegalStateException("Other operation in process");
        }
        final CountDownLatch started = new CountDownLatch(1);
        Thread resultWait = new Thread(new Runnable()
        {
            public void run()
            {
                // thread is assigned and started before the latch is released, so the caller of
                // startThread can cancel as soon as it returns.
                canCancel = true;
                thread = new Thread(r, name);
                thread.start();
                threadWillKill = false;
                started.countDown();
                log.info("Start thread:"+name);
                if (!threadWillKill)
                {
                    try
                    {
                        thread.join();
                    }
                    catch (InterruptedException ex)
                    {
                        log.warn("Interrupted on join:"+ex.getMessage());
                    }
                }
                else
                {
                    // The cancel carries no text and no card info.
                    proxy.onError(CardModuleError.ERROR_USER_CANCEL, null, null);
                    log.info("It's work");
                }
        	log.info("Thread finished:"+name);
                log.info("Dispatch: "+proxy);
                proxy.dispatch();
                canCancel = true;
            }
        },
        "ResultWait" );
        resultWait.start();
        awaitStarted(started);
    }

    /**
     * Blocks until the ResultWait thread has set up its worker, keeping the caller's interrupt
     * status.
     */
    private static void awaitStarted(CountDownLatch started)
    {
        boolean interrupted = false;
        // Keeps waiting after an interrupt, since returning early would let the caller act before
        // the worker reference is set.
        while (true)
        {
            try
            {
                started.await();
                break;
            }
            catch (InterruptedException ex)
            {
                interrupted = true;
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }
}
