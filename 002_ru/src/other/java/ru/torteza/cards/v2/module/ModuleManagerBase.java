/*
 * Tracks card module readiness from the pin pad, the server connector and the card reader, and
 * exposes it to callers. The constructor creates a background thread but does not start it. Its
 * loop in run recomputes a stored state once per second, performs a one-time key check, and
 * carries out any requested key update. getCardModuleManagerState combines that stored state with
 * the connector's live state. Reversal requests go to a ReverseManager, and the configuration
 * setters forward to the connector when one is present.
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
import ru.torteza.hdw.dev.epp.EncryptedPinPad;

public abstract class ModuleManagerBase implements CardModuleManager{

    protected static final Logger log = Logger.getLogger("cardmodule");

    protected final CardReader cardReader;
    protected final EncryptedPinPad epp;
    protected final ServerConnector serverConnector;
    protected final EmergencyEventListener emListener;
    /**
     * Holds the one manager thread created in the constructor; getThreads exposes this list
     * read-only.
     */
    private final List<Thread> threads = new LinkedList<Thread>();
    /**
     * Set on the first pass with an operable pin pad, so the key check in run happens once per
     * thread lifetime.
     */
    private boolean connectorInited;
    private CardModuleManagerState state;
    /**
     * Volatile because onKeysUpdateRequire may set it from another thread while run reads and
     * clears it.
     */
    private volatile boolean needKeysUpdate;
    protected PanFilter panFilter;
    protected final Locale locale;
    private final ReverseManager reverseManager;
    protected final String processorCode;

    public ModuleManagerBase(CardReader cardReader, EncryptedPinPad epp, ServerConnector serverConnector,
                             PanFilter panFilter,String processorCode, EmergencyEventListener emListener,
                             Locale locale,ReverseManager reverseManager) {
        this.cardReader = cardReader;
        this.epp = epp;
        this.serverConnector = serverConnector;
        this.panFilter = panFilter;
        this.processorCode = processorCode;
        this.emListener = emListener;
        this.locale = locale;
        this.reverseManager = reverseManager;
        this.connectorInited = false;
        state = CardModuleManagerState.NotReady;
        threads.add(new Thread(this, "ModuleManager"));
    }

    public ModuleManagerBase(CardReader cardReader, EncryptedPinPad epp, ServerConnector serverConnector,
                             PanFilter panFilter,String processorCode, EmergencyEventListener emListener,
                             Locale locale)
    {
        // Default reversal policy: ReverseBehaviorBase retries without limit and waits 30 seconds
        // between attempts.
        this(cardReader,epp,serverConnector,panFilter,processorCode,emListener,locale,
            new ReverseManager(serverConnector,emListener,log,new ReverseBehaviorBase())
        );
    }

    public List<Thread> getThreads()
    {
        return Collections.unmodifiableList(threads);
    }

    protected CardModuleManagerState getCardModuleManagerState(boolean ping)
    {
        // The connector is consulted only when the stored state is Ready; any other stored state
        // is returned as is. A connector in NeedReverse or NotReady overrides Ready, and any other
        // connector state leaves Ready unchanged.
        if(state == CardModuleManagerState.Ready){
            log.debug("State ready");
            if( serverConnector != null){
                ServerConnector.ServerConnectorState scs;
                if((scs = serverConnector.getConnectorState(ping)) == ServerConnector.ServerConnectorState.NeedReverse)
                {
                    log.debug("Connector state NeedReverse");
                    return CardModuleManagerState.NeedReverse;
                }
                else if(scs == ServerConnector.ServerConnectorState.NotReady)
                {
                    log.debug("Connector state NotReady");
                    return CardModuleManagerState.NotReady;
                }
            }
        }
        log.debug("State:" + state);
        return state;
    }

    public CardModuleManagerState getCardModuleManagerState()
    {
        // The public form always passes ping as true to the connector.
        return getCardModuleManagerState(true);
    }

    public boolean reverseLast()
    {
        log.info("ModuleManager. Reverse last operation");
        // Starts the reversal asynchronously and returns true whatever the outcome; failures
        // surface as REVERSE_FAILED events through the emergency listener.
        reverseManager.executeReverse();
        return true;
    }

    public void onKeysUpdateRequire()
    {
        needKeysUpdate = true;
    }

    @Override
    public void run()
    {
        // Registers this manager so the connector can call onKeysUpdateRequire and raise
        // needKeysUpdate.
        if(serverConnector != null)serverConnector.setKeysUpdateRequireListener(this);
        log.info("Start Module Manager Thread");
        while(!Thread.currentThread().isInterrupted())
        {
            if(epp != null && epp.isOperable() == true)
            {
                if(connectorInited == false)
                {
                    connectorInited = true;
                    try
                    {
                        // Only this first check can raise the flag from the connector's own
                        // report; later raises come through onKeysUpdateRequire.
                        if(serverConnector != null && serverConnector.isKeysUpdateRequire() == true)
                            needKeysUpdate = true;
                    }
                    catch(Exception e)
                    {
                        log.warn("Keys check failed:"+e.getMessage());
                        log.warn("CardModule fatal state");
                        state = CardModuleManagerState.NotReady;
                        emListener.onProblem(EmergencyEvent.EPP_MASTER_KEY_ABSENT, e.getMessage());
                        // Breaking leaves state NotReady permanently, because the loop is the only
                        // writer and getCardModuleManagerState then keeps returning NotReady.
                        break;
                    }
                }

                if(needKeysUpdate == true)
                {
                    log.warn("Need update key!");
                    // A failed update also ends the loop with NotReady; on success the flag is
                    // cleared and the card reader decides the state.
                    if(serverConnector.keysUpdate() == false)
                    {
                        log.warn("Keys update failed");
                        log.warn("CardModule fatal state");
                        state = CardModuleManagerState.NotReady;
                        emListener.onProblem(EmergencyEvent.EPP_SESSION_KEYS_UPDATE_FAILED, null);
                        break;
                    }
                    needKeysUpdate = false;
                }

                if(needKeysUpdate == false)
                {
                    if(cardReader.getLastState().isOk() == true)
                        state = CardModuleManagerState.Ready;
                    else
                    {
                        log.warn("Card reader not ready");
                        state = CardModuleManagerState.NotReady;
                    }
                }
                else
                    state = CardModuleManagerState.NotReady;
            }
            else if(epp != null && serverConnector != null)
            {
                log.warn("EPP not ready");
                state = CardModuleManagerState.NotReady;
            }
            else
                if(cardReader.getLastState().isOk() == true)
                    state = CardModuleManagerState.Ready;
                else
                {
                    log.warn("Card reader not ready");
                    state = CardModuleManagerState.NotReady;
                }

            // The one-second pause sets how often the state is refreshed and how soon a key update
            // request is noticed.
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException e)
            {
                // Сигнал о принудительном завершении потока
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.info("Stop Module Manager Thread");
    }

    @Override
    public void setTerminalAddressInfo(TerminalAddressInfo info)
    {
        if(serverConnector!=null)serverConnector.setTerminalAddressInfo(info);

    }
    
    @Override
    public void setHost(String host){
        // Null host, terminal id and merchant id values are ignored, while the port is always
        // forwarded as given.
        if(serverConnector!=null&&host!=null)serverConnector.setHost(host);
    }
    
    @Override
    public void setPort(int port){
        if(serverConnector!=null)serverConnector.setPort(port);
    }
    
    @Override
    public void setTerminalId(String terminalId){
        if(serverConnector!=null&&terminalId!=null)serverConnector.setTerminalId(terminalId);
    }
    
    @Override
    public void setMerchantId(String merchantId){
        if(serverConnector!=null&&merchantId!=null)serverConnector.setMerchantId(merchantId);
    }

    @Override
    public void setPanFilter(PanFilter panFilter){
        this.panFilter = panFilter;
    }

    private final static class ReverseBehaviorBase implements ReverseBehavior{

        /**
         * ReverseManager's counter never reaches -1, so retries continue every 30 seconds until a
         * reversal succeeds.
         */
        public final int getAttemptsCount(){return -1;}

        public final int getAttemptTimeout(int tryNumber){
            return 30;
        }
    }
}
