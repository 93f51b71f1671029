/*
 * Counts openings of menu screens and of the payment module between resets, and enqueues a Warning
 * event on the server connector when a configured limit is passed. Module changes arrive through
 * onChange, where type 5 clears both counters and type 3 clears the screen counter and adds one
 * payment module opening. Screen openings are counted separately through incScreenOpen.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;

/**
 * Обработчик увеличения счетчика пустого открытия экранов и модуля оплаты
 */
public class EmptyUserActionsListener implements ModuleTypeListener {

    private int maxSOC; //Макс значение пустого открытия экранов
    private int maxPMOC; //Макс значение пустого открытия модуля оплаты
    private int screenOpenedCount;
    private int paymentModuleOpenedCount;
    private int lastModule;
    private QueuedServerConnector sc;
    private Logger log;
    
    public EmptyUserActionsListener(final QueuedServerConnector sc) {
        this.sc = sc;
        // A limit of 0, the default when the setting is absent, turns that warning off.
        maxSOC = AppDefaults.getInstance().getIntegerValue("menu.screen.open.empty.max", 0);
        maxPMOC = AppDefaults.getInstance().getIntegerValue("module.payment.open.empty.max", 0);
        log = Logger.getLogger("pay");
    }

    @Override
    public void onChange(final int type) {

        // Only a change of type counts, so repeated calls with type 3 add a single opening;
        // lastModule starts at 0.
        if (lastModule != type){
            if (type == 5){
                reset();
            } else if (type == 3){
                //открыт модуль оплаты: сбрасываем счетчик экранов меню, увеличиваем счетчик модуля оплаты
                screenOpenedCount = 0;

                paymentModuleOpenedCount++;
                // The event fires on the opening after the limit: with a limit of 3, the fourth
                // opening sends it and the counter starts again from 0.
                if (maxPMOC > 0 && paymentModuleOpenedCount > maxPMOC){
                    log.info("Превышен лимит пустого открытия модуля оплаты. Отправляю событие");
                    sc.enqueueEvent(new Event(EventType.Warning, "No payment " + paymentModuleOpenedCount + " discovery payment module"));
                    paymentModuleOpenedCount = 0;
                }
            }


            lastModule = type;
        }
    }

    /**
     * Clears both counters but keeps lastModule, so a later call with the same type is still
     * ignored.
     */
    public void reset(){
        screenOpenedCount = 0;
        paymentModuleOpenedCount = 0;
    }

    public void incScreenOpen(){
        screenOpenedCount++;
        // Same rule as the payment module: with a limit of 5, the sixth screen opening sends the
        // warning and resets the count.
        if (maxSOC > 0 && screenOpenedCount > maxSOC){
            log.info("Превышен лимит пустого открытия экранов меню. Отправляю событие");
            sc.enqueueEvent(new Event(EventType.Warning, "No payment " + screenOpenedCount + " discovery menu screens"));
            screenOpenedCount = 0;
        }
    }
}
