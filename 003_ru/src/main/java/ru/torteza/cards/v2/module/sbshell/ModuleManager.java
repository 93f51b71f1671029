/*
 * Builds one Api and one PinpadManager for each manager and hands both to every card module it
 * creates, so all those modules share a single pinpad state. The readiness reported to callers is
 * that state, mapped to Ready or NotReady.
 */
package ru.torteza.cards.v2.module.sbshell;

import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.posterminal.PosCardModule;
import ru.torteza.cards.v2.posterminal.PosModuleManager;
import ru.torteza.cards.v2.posterminal.PosTerminalConfiguration;

/** @class ModuleManager
 *
 * Менеджер модуля обработки операций
 */
public class ModuleManager extends PosModuleManager {

    /** @var api
     *
     * Api взаимодействия с sb_shell
     */
    private final Api api;

    /** @var pinpadManager
     *
     * Менеджер с потоком обновения статуса работы модуля
     */
    private final PinpadManager pinpadManager;

    /**
     * Конструктор класса
     */
    public ModuleManager(PosTerminalConfiguration posTerminalConfiguration, EmergencyEventListener emListener, CloseDaySchedule closeDaySchedule) {
        super(posTerminalConfiguration, emListener, closeDaySchedule);
        api = new Api();
        pinpadManager = new PinpadManager(api);
        // The polling thread is added to the inherited threads collection and is not started here.
        threads.add(pinpadManager);
    }

    @Override
    public CardModuleManager.CardModuleManagerState getCardModuleManagerState() {
        // Only PinpadState.Ready counts as ready; Busy and Checking both report NotReady.
        return pinpadManager.getPinpadState() == PinpadState.Ready ? 
            CardModuleManager.CardModuleManagerState.Ready
            : CardModuleManager.CardModuleManagerState.NotReady;
    }

    /**
     * Создание карточного модуля
     *
     * @param uiListener - слушатель событий пользовательского интерфейс 
     * 
     */
    @Override
    protected PosCardModule createCardModuleImpl(UserInterfaceEventListener uiListener, Runnable sessionCloser) {
        return new CardModuleSbShell(uiListener, api, emListener, sessionCloser, pinpadManager);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void run() {
        // The logged paths are Api's static values, fixed when Api was first loaded from the
        // config file or its defaults.
        log.info("********************************************************");
        log.info("Current config:");
        log.info("  sb_pilot application name: " + Api.PILOT_NAME);
        log.info("  sb_pilot application path: " + Api.PILOT_PATH);
        log.info("  result file path:          " + Api.RESULT_FILE_PATH);
        log.info("  cheq file path:            " + Api.CHEQUE_FILE_PATH);
        // The base run comes only after the configuration has been logged.
        super.run();
    }

    
}
