/*
 * Base for bank modules that run one operation at a time on a worker thread and report its outcome
 * through a BankModuleResultProxy. startThread starts the worker and a second "ResultWait" thread
 * that joins it and then dispatches the proxy. cancelOperation interrupts the worker and joins it.
 * Both steps serialize on cancelLock, and the thread field names the current worker.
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
     * Static, so starting or cancelling in one module instance also waits on every other instance.
     */
    protected static final Object cancelLock = new Object();
    /**
     * Volatile because cancelOperation reads it before taking cancelLock and the ResultWait thread
     * writes it.
     */
    protected volatile boolean canCancel;

    public BankModuleBase(BankConnector bc, UserInterfaceEventListener uiListener, ServerConnector serverConnector, final Logger log) {
        this.bc = bc;
        this.uiListener = uiListener;
        this.serverConnector = serverConnector;
        this.log = log;
    }

    /**
     * Resolves the bundle in the package of the runtime class. For example, a subclass in package
     * a.b asking for "messages" loads a.b.messages. A null locale uses the default-locale lookup.
     */
    protected final ResourceBundle getBundle(String bundle, Locale locale) {
        String bundleName = getClass().getPackage().getName() + "." + bundle;
        if (locale != null) {
            return ResourceBundle.getBundle(bundleName, locale);
        }
        return ResourceBundle.getBundle(bundleName);
    }

    /**
     * Builds a new CashRequireHelper on each call and passes null as its second argument.
     */
    protected FinanceOperation getFinanceOperation(boolean iinCard) {
        final CashRequireHelper cashRequireHelper = new CashRequireHelper(uiListener, log);
        return cashRequireHelper.getFinanceOperation(iinCard, null);
    }

    /**
     * Holds cancelLock while joining, so a concurrent startThread waits until the worker has
     * stopped. Throws IllegalStateException when cancelling is not allowed or no worker is
     * recorded. The field is cleared even if this thread is interrupted during the join.
     */
    public void cancelOperation() throws IllegalStateException {
        log.info("cancelOperation");

        if (canCancel) {
            synchronized (cancelLock) {
                if (thread == null) {
                    log.warn("No operation thread!");
                    throw new IllegalStateException("No operation thread!");
                } else {
                    String threadName = thread.getName();
                    thread.interrupt();
                    log.info("wait for thread '" + threadName + "' stop");

                    try {
                        thread.join();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt(); // set interrupt flag
                    }
                    thread = null;
                    log.info("thread '" + threadName + "' stoped");
                }
            }
        } else {
            log.warn("Operation in process and can't be cancelled");
            throw new IllegalStateException("Operation in process and can't be cancelled");
        }
    }

    /**
     * Throws when the module has no server connector or when a live worker exists. The worker is
     * joined through the local opThread rather than the field, so ResultWait still dispatches
     * after cancelOperation sets the field to null.
     */
    protected void startThread(final String name, final BankModuleResultProxy proxy, final Runnable r) {
        if (serverConnector == null) {
            throw new IllegalStateException("Module in CardReaderOnly mode");
        }
        final Thread opThread;
        synchronized (cancelLock) {
            if (thread != null && thread.isAlive()) {
                throw new IllegalStateException("Other operation in process");
            }
            canCancel = true;
            // default result until the operation thread reports its own
            proxy.onError(BankModuleError.ERROR_USER_CANCEL, null);
            // The thread field is assigned and started here, under cancelLock, before
            // startThread returns.
            opThread = new Thread(r, name);
            thread = opThread;
            log.info("Start thread:" + name);
            opThread.start();
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    opThread.join();
                } catch (InterruptedException ex) {
                    log.warn("Interrupted on join:" + ex.getMessage());
                }
                log.info("Thread finished:" + name);
                log.info("Dispatch: " + proxy);
                proxy.dispatch();
                canCancel = true;
            }
        }, "ResultWait").start();
    }

}
