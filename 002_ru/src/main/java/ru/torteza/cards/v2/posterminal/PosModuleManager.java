/*
 * Base manager for POS-terminal card sessions. It holds the configuration, the emergency listener
 * and the close-day schedule, and it allows at most one open session. openSession checks that no
 * session exists and that the state is Ready, then asks the subclass to build a PosCardModule. It
 * passes in a close callback that clears the stored session, so a later openSession can succeed.
 * The manager is also the body of a single "ModuleManager" thread, exposed through getThreads,
 * which idles in one-second sleeps until interrupted. The terminal, host, port and PAN-filter
 * setters ignore their arguments.
 */
package ru.torteza.cards.v2.posterminal;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.TerminalAddressInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.processor.PanFilter;

public abstract class PosModuleManager implements CardModuleManager {

    protected final Logger log = Logger.getLogger("cardmodule");
    /**
     * Non-null while a session is open. openSession sets it, and the close callback created in
     * openSession clears it.
     */
    protected PosCardModule cardModuleImpl;
    protected final List<Thread> threads = new ArrayList<>();
    protected final EmergencyEventListener emListener;
    protected final PosTerminalConfiguration posConf;
    protected final CloseDaySchedule closeDaySchedule;
    
    
    
    public PosModuleManager(PosTerminalConfiguration posTerminalConfiguration, 
            EmergencyEventListener emListener, CloseDaySchedule closeDaySchedule) {
        this.posConf = posTerminalConfiguration;
        this.emListener = emListener;
        // The thread is created but not started here. Its body is this manager's run method.
        threads.add(new Thread(this, "ModuleManager"));
        this.closeDaySchedule = closeDaySchedule;
    }
    
    
    

    @Override
    public CardModule openSession(UserInterfaceEventListener uiListener) throws IllegalStateException {
        log.debug("openSession");
        // A second call before the session is closed throws, rather than replacing the current
        // session.
        if (cardModuleImpl != null) {
            log.warn("Session already opened");
            throw new IllegalStateException("Session already opened");
        }

        log.debug("check module state");
        // A manager that is not Ready returns null instead of throwing, so callers must check the
        // result for null.
        if (getCardModuleManagerState() != CardModuleManagerState.Ready) {
            log.debug("module state not ready");
            return null;
        }
        log.debug("module state ready");

        cardModuleImpl = createCardModuleImpl(uiListener, new Runnable() {
            @Override
            public void run() {
                // This runs on the "Session closer" thread started by PosCardModule.closeSession.
                // Once it has run, openSession can create a new session.
                cardModuleImpl = null;
            }
        });
        log.debug("cardModuleImpl:" + cardModuleImpl);
        return cardModuleImpl;
    }
    
    /**
     * Subclass hook. PosCardModule's constructor takes the same Runnable, and its closeSession
     * later runs it.
     */
    protected abstract PosCardModule createCardModuleImpl(UserInterfaceEventListener uiListener, 
            Runnable sessionCloser);

    @Override
    public boolean reverseLast() {
    	// Always returns false; no reversal is attempted.
    	return false;
    }
    
    @Override
    public List<Thread> getThreads() {
        // Returns the field's list itself, which holds the one thread created in the constructor.
        return threads;
    }

    @Override
    public void setTerminalAddressInfo(TerminalAddressInfo info) {
    }

    @Override
    public void setTerminalId(String terminalId) {
    }

    @Override
    public void setMerchantId(String merchantId) {
    }

    @Override
    public void setHost(String host) {
    }

    @Override
    public void setPort(int port) {
    }

    @Override
    public void setPanFilter(PanFilter panFilter) {
    }

    @Override
    public void run() {
        log.info("Start Module Manager Thread");
        // The interrupt flag is checked about once a second, so stopping takes effect after at
        // most one sleep.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // Catching InterruptedException clears the interrupt flag. Setting it again keeps
                // the thread marked as interrupted after the loop exits.
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.info("Stop Module Manager Thread");
    }

	@Override
	public void onKeysUpdateRequire() {
	}

    @Override
    public CloseDaySchedule getCloseDaySchedule() {
        return closeDaySchedule;
    }
}
