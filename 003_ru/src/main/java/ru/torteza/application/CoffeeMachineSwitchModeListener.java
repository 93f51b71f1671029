/*
 * When the module type changes to 1, hands a task to the given executor that reads the coffee
 * machine status and sets its mode to 2 unless the mode is already 2 or 0, so the device calls run
 * off the notifying thread.
 */
package ru.torteza.application;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

import ru.torteza.module.ModuleTypeListener;

public class CoffeeMachineSwitchModeListener implements ModuleTypeListener {

    private final transient ExecutorService executorService;

    public CoffeeMachineSwitchModeListener(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public void onChange(int mt) {
        // A null executor turns the listener off; any module type other than 1 is ignored.
        if (mt == 1 && executorService != null){
            executorService.submit(new ModeSwitchTask());
        }
    }


    final class ModeSwitchTask implements Runnable {
        @Override
        public final void run() {
            try {
                StatusCM scm = CoffeeMachine.getDefaultInstance().getStatusCM();
                if (scm.getMode() != 2 && scm.getMode() != 0){
                    CoffeeMachine.getDefaultInstance().setMode(2);
                }

            } catch (Exception e) {
                // Any failure, including one from the status query, is logged to the pay logger
                // and the task ends without retrying.
                Logger.getLogger("pay").error(e, e);
            }
        }
    }
}
