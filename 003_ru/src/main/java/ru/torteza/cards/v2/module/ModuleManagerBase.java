/*
 * Base card module manager that derives a readiness state from the card reader, PIN pad and server
 * connector. The constructor only creates the "ModuleManager" thread over run. run polls every
 * second, checks once whether keys need loading, performs key updates that the connector requests
 * through onKeysUpdateRequire, and sets state to Ready or NotReady. getCardModuleManagerState
 * reports that state, turning Ready into NeedReverse or NotReady when the connector says so.
 * reverseLast hands off to the ReverseManager, and the setters forward settings to the connector.
 */
package ru.torteza.cards.v2.module;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;
import ru.torteza.cards.v2.processor.PanFilter;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.epp.EppDevice;

public abstract class ModuleManagerBase implements CardModuleManager {
    protected final CardReader cardReader;
    protected final EppDevice epp;
    protected final ServerConnector serverConnector;
    protected final EmergencyEventListener emListener;
    protected final Locale locale;
    protected final String processorCode;
    protected static final Logger log;
    protected PanFilter panFilter;

    /**
     * Threads for the caller; this class creates them but does not start them.
     */
    private final List<Thread> threads;
    private CardModuleManagerState state;
    private final ReverseManager reverseManager;
    /**
     * Set once the first key check has run, so that check happens only when the PIN pad is first
     * found ok.
     */
    private boolean connectorInited;
    /**
     * Volatile because onKeysUpdateRequire may set it from a thread other than the one running
     * run.
     */
    private volatile boolean needKeysUpdate;


    static {
        log = Logger.getLogger("cardmodule");
    }


    public ModuleManagerBase(final CardReader cardReader,
                             final EppDevice epp,
                             final ServerConnector serverConnector,
                             final PanFilter panFilter,
                             final String processorCode,
                             final EmergencyEventListener emListener,
                             final Locale locale,
                             final ReverseManager reverseManager) {
        this.threads = new LinkedList<>();
        this.cardReader = cardReader;
        this.epp = epp;
        this.serverConnector = serverConnector;
        this.panFilter = panFilter;
        this.processorCode = processorCode;
        this.emListener = emListener;
        this.locale = locale;
        this.reverseManager = reverseManager;
        this.connectorInited = false;
        this.state = CardModuleManagerState.NotReady;
        this.threads.add(new Thread(this, "ModuleManager"));
    }

    public ModuleManagerBase(final CardReader cardReader,
                             final EppDevice epp,
                             final ServerConnector serverConnector,
                             final PanFilter panFilter,
                             final String processorCode,
                             final EmergencyEventListener emListener,
                             final Locale locale) {
        // Without an explicit reverse manager, one is built with ReverseBehaviorBase, which
        // retries reversal without limit every 30 seconds.
        this(cardReader, epp, serverConnector, panFilter, processorCode, emListener, locale,
                new ReverseManager(serverConnector, emListener, log, new ReverseBehaviorBase()));
    }

    @Override
    public List<Thread> getThreads() {
        // Read-only view; the list cannot be changed through it.
        return Collections.unmodifiableList(threads);
    }

    /**
     * Only a Ready state is checked against the connector; NotReady is returned as is, and with no
     * connector Ready stands. ping is passed on to the connector's state query.
     */
    protected CardModuleManagerState getCardModuleManagerState(boolean ping) {
        if (state == CardModuleManagerState.Ready) {
            log.debug("State ready");
            if (serverConnector != null) {
                final ServerConnector.ServerConnectorState connectorState =
                        serverConnector.getConnectorState(ping);
                if (connectorState == ServerConnector.ServerConnectorState.NeedReverse) {
                    log.debug("Connector state NeedReverse");
                    return CardModuleManagerState.NeedReverse;
                }
                if (connectorState == ServerConnector.ServerConnectorState.NotReady) {
                    log.debug("Connector state NotReady");
                    return CardModuleManagerState.NotReady;
                }
            }
        }
        log.debug("State:" + state);
        return state;
    }

    @Override
    public CardModuleManagerState getCardModuleManagerState() {
        // The public query always asks the connector with ping set to true.
        return getCardModuleManagerState(true);
    }

    @Override
    public boolean reverseLast() {
        log.info("ModuleManager. Reverse last operation");
        // Returns at once; the reversal runs on the ReverseManager's own thread, and the returned
        // true says nothing about its outcome.
        reverseManager.executeReverse();
        return true;
    }

    @Override
    public void onKeysUpdateRequire() {
        this.needKeysUpdate = true;
    }

    @Override
    public void run() {
        if (serverConnector != null) {
            // Registers this manager so the connector can flag a key update through
            // onKeysUpdateRequire.
            serverConnector.setKeysUpdateRequireListener(this);
        }
        log.info("Start Module Manager Thread");
        while (!Thread.currentThread().isInterrupted()) {
            // PIN pad present and working: keys are checked first, then the card reader decides
            // readiness.
            if (epp != null && epp.isOk()) {
                //Проверка необходимости проинициализировать ключи при запуске
                if (!connectorInited) {
                    // Marked before the check, so a failing check is not repeated; the loop breaks
                    // anyway.
                    connectorInited = true;
                    try {
                        if (serverConnector != null && serverConnector.isKeysUpdateRequire()) {
                            needKeysUpdate = true;
                        }
                    } catch (Exception e) {
                        log.warn("Keys check failed:" + e.getMessage());
                        log.warn("CardModule fatal state");
                        state = CardModuleManagerState.NotReady;
                        emListener.onProblem(EmergencyEvent.EPP_MASTER_KEY_ABSENT, e.getMessage());
                        // Leaving the loop ends the thread, so state stays NotReady and polling
                        // stops.
                        break;
                    }
                }

                if (needKeysUpdate) {
                    log.warn("Need update key!");
                    // On success the flag is cleared and the card reader decides the state in the
                    // same pass; on failure the thread ends as above.
                    if (!serverConnector.keysUpdate()) {
                        log.warn("Keys update failed");
                        log.warn("CardModule fatal state");
                        state = CardModuleManagerState.NotReady;
                        emListener.onProblem(EmergencyEvent.EPP_SESSION_KEYS_UPDATE_FAILED, null);
                        break;
                    } else {
                        needKeysUpdate = false;
                    }

                }

                if (!needKeysUpdate) {
                    if (cardReader.getState().isOk()) {
                        state = CardModuleManagerState.Ready;
                    } else {
                        log.warn("Card reader not ready");
                        state = CardModuleManagerState.NotReady;
                    }
                } else {
                    state = CardModuleManagerState.NotReady;
                }

            } else if (epp != null && serverConnector != null) {
                // PIN pad present but not ok while a connector exists, so the module cannot work.
                log.warn("EPP not ready");
                state = CardModuleManagerState.NotReady;
            } else {
                // Reached with no PIN pad, or with a failing PIN pad and no connector; the card
                // reader alone then decides readiness.
                if (cardReader.getState().isOk()) {
                    state = CardModuleManagerState.Ready;
                } else {
                    log.warn("Card reader not ready");
                    state = CardModuleManagerState.NotReady;
                }
            }
            try {
                Thread.sleep(1000); // 1 секунда на определение статуса
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, so the thread's owner can still see
                // the interruption.
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.info("Stop Module Manager Thread");

    }

    @Override
    public void setTerminalAddressInfo(final TerminalAddressInfo info) {
        if (serverConnector != null) serverConnector.setTerminalAddressInfo(info);
    }

    @Override
    public void setHost(final String host) {
        // A null host, terminal id or merchant id is ignored, keeping the connector's current
        // value; the port has no such check.
        if (serverConnector != null && host != null) serverConnector.setHost(host);
    }

    @Override
    public void setPort(final int port) {
        if (serverConnector != null) serverConnector.setPort(port);
    }

    @Override
    public void setTerminalId(final String terminalId) {
        if (serverConnector != null && terminalId != null) serverConnector.setTerminalId(terminalId);
    }

    @Override
    public void setMerchantId(final String merchantId) {
        if (serverConnector != null && merchantId != null) serverConnector.setMerchantId(merchantId);
    }

    @Override
    public void setPanFilter(PanFilter panFilter) {
        this.panFilter = panFilter;
    }

    private final static class ReverseBehaviorBase implements ReverseBehavior {
        @Override
        public final int getAttemptsCount() {
            // -1 never equals the attempt counter, which counts up from 0, so ReverseManager
            // retries until the reversal succeeds.
            return -1;
        }

        @Override
        public final int getAttemptTimeout(int n) {
            // Each retry waits 30 seconds, because ReverseManager treats this value as seconds.
            return 30;
        }

    }
}
