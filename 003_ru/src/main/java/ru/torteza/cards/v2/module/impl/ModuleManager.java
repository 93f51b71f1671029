/*
 * Hands out at most one CardModuleDefault session at a time, and only while the manager state is
 * Ready. The session-closer runnable given to each module clears the stored session so that the
 * next openSession call can succeed.
 */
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
import ru.torteza.hdw.dev.epp.EppDevice;

public class ModuleManager extends ModuleManagerBase {


    /**
     * Non-null while a session is open. Only the closer runnable given to the module resets it.
     */
    CardModule cardModuleImpl;

    public ModuleManager(CardReader cardReader, EppDevice epp, ServerConnector serverConnector, PanFilter panFilter, String processorCode, EmergencyEventListener emListener, Locale locale) {
        super(cardReader, epp, serverConnector, panFilter, processorCode, emListener, locale);
    }



    @Override
    public CloseDaySchedule getCloseDaySchedule() {
        // No close-day schedule is provided by this manager.
        return null;
    }

    @Override
    public CardModule openSession(UserInterfaceEventListener uiListener) throws IllegalStateException {
        log.debug("openSession");
        // A second open before the current module runs its closer throws IllegalStateException.
        if (cardModuleImpl != null){
            log.warn("Session already opened");
            throw new IllegalStateException("Session already opened");
        }
        log.debug("check module state");
        if (getCardModuleManagerState() == CardModuleManager.CardModuleManagerState.Ready){
            log.debug("module state ready");
            cardModuleImpl = new CardModuleDefault(cardReader,epp,uiListener,emListener,
                    serverConnector,panFilter,processorCode,log,new Runnable() {
                @Override
                public void run() {
                    cardModuleImpl = null;
                }
            });
            log.debug("cardModuleImpl:" + cardModuleImpl);
            return cardModuleImpl;
        }
        // When not Ready, null is returned rather than an exception, and no session is recorded.
        log.debug("module state not ready");
        return null;
    }
}
