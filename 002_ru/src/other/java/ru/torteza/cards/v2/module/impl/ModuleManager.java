package ru.torteza.cards.v2.module.impl;

import java.util.Locale;

import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.ModuleManagerBase;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.processor.PanFilter;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.epp.EncryptedPinPad;

/**
 * Facade class to work with an {@link ru.torteza.cards.v2.module.CardModule}
 *
 */
public class ModuleManager extends ModuleManagerBase {

    /**
     * Non-null while a session is open. Only the closer Runnable given to CardModuleDefault resets
     * it.
     */
    CardModule cardModuleImpl;

    public ModuleManager(CardReader cardReader, EncryptedPinPad epp, ServerConnector serverConnector, PanFilter panFilter, String processorCode, EmergencyEventListener emListener, Locale locale) {
        super(cardReader, epp, serverConnector, panFilter, processorCode,emListener, locale);
    }

    /**
     * Provides access to an implementation of {@link CardModule}
     * @param uiListener User interface listener interface {@see ru.torteza.cards.v2.module.UserInterfaceEvent} 
     * @return An {@link CardModule} implementation, or null if the module state is not ready
     */
    @Override
    public CardModule openSession(UserInterfaceEventListener uiListener) throws IllegalStateException{
        log.debug("openSession");
        // At most one session at a time. A second call throws until the previous module's closer
        // has run.
        if(cardModuleImpl != null){
            log.warn("Session already opened");
            throw new IllegalStateException("Session already opened");
        }
        
        log.debug("check module state");
        
        if (getCardModuleManagerState() == CardModuleManager.CardModuleManagerState.Ready) {
            log.debug("module state ready");

            // The closer clears the field, which lets the next openSession succeed.
            cardModuleImpl = new CardModuleDefault(cardReader, epp, uiListener, emListener,serverConnector, panFilter, processorCode, log, new Runnable() {
                @Override
                public void run() {
                    cardModuleImpl = null;
                }
            });
            log.debug("cardModuleImpl:" + cardModuleImpl);
            return cardModuleImpl;
            
        } else {
            // Nothing changes here, so a later call can open a session once the state becomes
            // Ready.
            log.debug("module state not ready");
            return null;
        }
    }

    /**
     * Gets an access to a {@link CloseDaySchedule} module
     * @return {@code null}, this implementation provides no schedule
     */
    @Override
    public CloseDaySchedule getCloseDaySchedule() {
        return null;
    }

}
