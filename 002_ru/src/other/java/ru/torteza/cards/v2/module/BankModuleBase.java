/*
 * Shared base for bank modules that holds the connectors, UI listener and logger, and runs each
 * operation on its own thread. startThread refuses to start while another operation thread is
 * alive and seeds the proxy with a cancel result. It then starts the worker, and a separate
 * "ResultWait" thread joins the worker and calls proxy.dispatch, so the listener hears the outcome
 * only after the worker ends. cancelOperation interrupts and joins the worker, and both methods
 * hold the same cancelLock while touching the thread field.
 */
package ru.torteza.cards.v2.module;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.BankConnector;
import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.model.BankModuleError;

public abstract class BankModuleBase implements BankModule {
    protected final BankConnector bc;
    protected final UserInterfaceEventListener uiListener;
    protected final ServerConnector serverConnector;
    protected final Logger log;
    protected Thread thread;
    /**
     * Static, so every instance of every subclass shares this one lock.
     */
    protected static final Object cancelLock = new Object();
    /**
     * Read by cancelOperation before taking the lock; volatile makes a write from another thread
     * visible there.
     */
    protected volatile boolean canCancel;

    public BankModuleBase(BankConnector bc, UserInterfaceEventListener uiListener, ServerConnector serverConnector, Logger log) {
        this.bc = bc;
        this.uiListener = uiListener;
        this.serverConnector = serverConnector;
        this.log = log;
    }

    /**
     * The bundle name is the runtime class's package plus the given name, e.g. a subclass in
     * ru.torteza.cards.v2.module with "messages" loads ru.torteza.cards.v2.module.messages; a null
     * locale uses the default locale.
     */
    protected final ResourceBundle getBundle(String bundle, Locale l) {
        String bundleName = this.getClass().getPackage().getName() + "." + bundle;

        if (l != null) {
            return ResourceBundle.getBundle(bundleName, l);
        }
        return ResourceBundle.getBundle(bundleName);
    }
    protected FinanceOperation getFinanceOperation(boolean iinCard) {
        CashRequireHelper cashRequireHelper = new CashRequireHelper(uiListener, log);
        return cashRequireHelper.getFinanceOperation(iinCard, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelOperation() throws IllegalStateException {
        log.info("cancelOperation");
        if (canCancel) {
            synchronized (cancelLock) {

                if (thread == null) {
                    log.warn("No operation thread!");
                    throw new IllegalStateException("No operation thread!");
                }

                String threadName = thread.getName();
                thread.interrupt();
                log.info("wait for thread '" + threadName + "' stop");
                try {
                    // Waits for the worker to end before clearing the field; if this wait is
                    // interrupted, the interrupt flag is restored and the field is still cleared.
                    thread.join();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                thread = null;
                log.info("thread '" + threadName + "' stopped");
            }
        } else {
            log.warn("Operation in process and can't be cancelled");
            throw new IllegalStateException("Operation in process and can't be cancelled");
        }
    }

    protected void startThread(final String name, final BankModuleResultProxy proxy, final Runnable r) {
        // With a null serverConnector, every operation started through here fails at once.
        if (serverConnector == null) {
            throw new IllegalStateException("Module in CardReaderOnly mode");
        }

        final Thread opThread;
        synchronized (cancelLock) {
            // A finished thread left in the field does not block a new start; only a live one
            // does.
            if (thread != null && thread.isAlive()) {
                throw new IllegalStateException("Other operation in process");
            }
            canCancel = true;
            // result stays a cancel unless the operation reports otherwise
            proxy.onError(BankModuleError.ERROR_USER_CANCEL, null);
            opThread = new Thread(r, name);
            thread = opThread;

            log.info("Start thread: " + name);
            opThread.start();
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    opThread.join();
                } catch (InterruptedException ex) {
                    log.warn("Interrupted on join: " + ex.getMessage());
                }
                log.info("Thread finished: " + name);

                log.info("Dispatch: " + proxy);
                proxy.dispatch();
                canCancel = true;
            }
        }, "ResultWait").start();
    }
}
