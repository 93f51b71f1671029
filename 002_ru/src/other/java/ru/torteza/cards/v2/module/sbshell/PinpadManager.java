package ru.torteza.cards.v2.module.sbshell;

import org.apache.log4j.Logger;

/**
 * This background poller rechecks the pinpad every 10000 ms while the state is Busy. Ready stays
 * Ready until lock() is called.
 */
public class PinpadManager 
        extends Thread {
    
    
    private final Api api;
    /**
     * The state starts as Busy so that the first poll, after the first 10 s sleep, runs a full
     * check.
     */
    private PinpadState state = PinpadState.Busy;
    
    
    private static final long 
            SHORT_TIMEOUT = 500, // timeout between running sb_pilot process
            CHECKING_TIMEOUT = 10000,
            LONG_TIMEOUT = 15000; // timeout for readiness check and reverting
    
    
    private final Logger log = Logger.getLogger("epp");
    
    
    PinpadManager(Api api) {
        this.api = api;
    }

    
    @Override
    public void run() {
        log.info("PinpadManager thread started");
        
        // проверяем корректность конфигурации
        if (!api.isCorrectConfig()) {
            log.error("Sb script can't execute. Finish thread.");
            return;
        }
        
        while (!Thread.currentThread().isInterrupted()) {
            
            try {
                // waiting 10 sec before new attempt
                Thread.sleep(CHECKING_TIMEOUT);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored, but the current pass still runs one check before
                // the loop condition ends the thread.
                Thread.currentThread().interrupt();
            }
                
            // если pinpad занят, проверяем его доступность
            if (getPinpadState().equals(PinpadState.Busy)) {
         
                changeState(PinpadState.Checking);
                
                try {
                    checkAvailability();
                } catch (Api.ApplicationException ex) {
                    log.error("Fail at running application", ex);
                    changeState(PinpadState.Busy);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        log.info("PinpadManager thread finished");
    }   
    
    
    /**
     * Блокирует пинпад. вызываеться перед каждым стартом оплаты.
     */
    public synchronized void lock() {
        log.info("Locked by payment. Set Busy.");
        changeState(PinpadState.Busy);
    }
    
    
    public synchronized PinpadState getPinpadState() {
        return state;
    }
    
    
    /**
     * Проверить доступность pinpad.
     * @throws Api.ApplicationException 
     */
    private void checkAvailability() throws Api.ApplicationException, InterruptedException {
        
        // если pilot запущен, то значит эпп занят и тут ничего делать не надо.
        if (api.isRunning(SHORT_TIMEOUT)) {
            changeState(PinpadState.Busy);
            return;
        }

        // обращаемся к получению готовности пинпада
        OpResult rediness;
        if ((rediness = api.checkReadiness(LONG_TIMEOUT)) != null) {
            // проверяем код ошибки.
            // если был получен 0, значит оплата возможно.
            if (rediness.getErrorcode() == 0) {
                log.info("**********************************************");
                log.info("Pinpad is ready. Set Ready.");
                synchronized (this) {
                    if (state == PinpadState.Checking) {
                        changeState(PinpadState.Ready);
                    }
                }
            } else {
                changeState(PinpadState.Busy);
            }
        } else {
            // This retries every 500 ms, skipping runs while sb_pilot is alive, until a
            // zero-amount purchase returns a result. The state stays Checking meanwhile. Only an
            // interrupt during the sleep leaves the loop early.
            OpResult zeroPurchase = null;
            // если не удалось получить ответ о готовности,
            // пытаемся завершить прерванную операцию запуском операции на 0
            do {
                if (!api.isRunning(SHORT_TIMEOUT)) {
                    zeroPurchase = api.purchase(0, LONG_TIMEOUT);
                    if (zeroPurchase != null) {
                        // The state is set to Busy rather than Ready so that the next poll repeats
                        // the readiness check before payments are allowed.
                        log.info("Reverting after cancel finished. Set Busy.");
                        changeState(PinpadState.Busy);
                        break;
                    }
                }
                
                // ждем и пытаемся снова
                Thread.sleep(SHORT_TIMEOUT);
            } while (zeroPurchase == null);
        }
    }
    
    
    /**
     * This is synchronized with lock() and getPinpadState, so readers on other threads see the
     * latest state.
     */
    private synchronized void changeState(PinpadState state) {
        this.state = state;
    }
}
