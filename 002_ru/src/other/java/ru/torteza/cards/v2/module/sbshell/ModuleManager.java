/*
 * Builds the card modules for the POS terminal layer along with the pieces they share: one Api and
 * one PinpadManager, handed to every CardModuleSbShell it creates. The PinpadManager is added to
 * the inherited threads list, and its state decides whether this manager reports itself ready.
 */
package ru.torteza.cards.v2.module.sbshell;

import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.posterminal.PosCardModule;
import ru.torteza.cards.v2.posterminal.PosModuleManager;
import ru.torteza.cards.v2.posterminal.PosTerminalConfiguration;

public class ModuleManager 
        extends PosModuleManager {
    
    private final Api api;
    private final PinpadManager pinpadManager;
    
    
    public ModuleManager(
            PosTerminalConfiguration posTerminalConfiguration, 
            EmergencyEventListener emListener, 
            CloseDaySchedule closeDaySchedule) {
        
        super(posTerminalConfiguration, emListener, closeDaySchedule);
        
        // A single Api, so its synchronized methods serialize purchases from every module with the
        // PinpadManager's readiness checks.
        api = new Api();
        pinpadManager = new PinpadManager(api);
        
        // поток для отслеживания состояния pinpad
        threads.add(pinpadManager);
    }

    @Override
    public CardModuleManager.CardModuleManagerState getCardModuleManagerState() {
        // Busy and Checking both map to NotReady.
        return (pinpadManager.getPinpadState() == PinpadState.Ready)?
                CardModuleManager.CardModuleManagerState.Ready : CardModuleManager.CardModuleManagerState.NotReady;
    }

    @Override
    protected PosCardModule createCardModuleImpl(
            UserInterfaceEventListener uiListener, 
            Runnable sessionCloser) {
        return new CardModuleSbShell(uiListener, api, emListener, sessionCloser, pinpadManager);
    }
    
    @Override
    public void run() {
        // Logs the resolved sb_pilot settings, then continues with the inherited run.
        log.info("********************************************************");
        log.info("Current config:");
        log.info("  sb_pilot application name: " + Api.PILOT_NAME);
        log.info("  sb_pilot application path: " + Api.PILOT_PATH);
        log.info("  result file path:          " + Api.RESULT_FILE_PATH);
        log.info("  cheq file path:            " + Api.CHEQUE_FILE_PATH);
        super.run(); 
    }
}
