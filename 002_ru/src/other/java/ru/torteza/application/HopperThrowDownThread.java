/*
 * Background task that empties surplus coins from the default hopper when the cash box holds too
 * many of a denomination. run builds a target Keeper from per-nominal limits in AppDefaults, then
 * loops until interrupted, checking the cash box every TIMEOUT. When a flow-down is needed and the
 * main menu is idle, it shows a wait screen and asks the hopper to dispense down to the target.
 * The inner listener clears the wait screen on error or result and keeps the user activity time
 * fresh while coins are dispensed.
 */
package ru.torteza.application;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.module.Module;
import ru.torteza.system.util.ThreadUtil;

/**
 * Процесс опустошения Хоппера.
 * 
 *
 */
public class HopperThrowDownThread implements Runnable {

    private final ApplicationContext context;
    private final CashBox box;
    private final Logger log = Logger.getLogger("app");
    private static final long TIMEOUT = 120000;// 2 min
    private final WaitScreen waitScreen;

    /**
     * The wait screen is created once with empty text and reused; its text is set each time before
     * it is shown.
     */
    public HopperThrowDownThread(ApplicationContext context, CashBox cashBox) {
        this.context = context;
        this.box = cashBox;
        this.waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    }

    public void run() {
        CashFactory cashFactory = CashFactory.getDefaultInstance();
        CashUnit[] coinUnits = cashFactory.getCoinUnits();
        if (coinUnits == null || coinUnits.length == 0) {
            return;
        }

        Keeper target = new Keeper();
        for (CashUnit cu : coinUnits) {
            // Limits are read per nominal from keys such as hopper.flowdown.limit5 for a basic sum
            // of 5; nominals whose limit is zero or less are left out of the target and never
            // trigger a flow-down.
            int lim = AppDefaults.getInstance().
                    getIntegerValue("hopper.flowdown.limit" + cu.getNominal().
                    getBasicSum(),
                    0);
            if (lim > 0) {
                target.addCash(cu,
                        AppDefaults.getInstance().getIntegerValue("hopper.flowdown.limit"
                        + cu.getNominal().getBasicSum(), 0));
            }
        }

        IHopper hopper = Hopper.getDefaultHopper();
        int flowCount = AppDefaults.getInstance().getIntegerValue("hopper.flowdown.count",
                0);
        // Without a hopper or a positive hopper.flowdown.count, the thread ends at once.
        if (hopper == null || flowCount <= 0) {
            return;
        }

        while (!Thread.currentThread().isInterrupted()) {
            if (isNeedFlowDown(target, flowCount)) {
                Module module = context.getModuleStore().getModule();
                // module type 1 is the main menu
                if (module != null && module.getType() == 1 && UserAction.
                        getInstance().isElapsed(20)) {
                    try {
                        waitScreen.setText(LocalizedMessages.get("Dialog.wait.hopper-service"));
                        context.showWait(waitScreen);
                        hopper.flowDownCoins(target, new LocalDispenseListner());
                        ThreadUtil.sleep(TIMEOUT);
                    } catch (Throwable th) {
                        log.error(th, th);
                        context.showWait(null);
                    }
                } else {
                    log.info("Wait MainMenu and timeout 20 sec");
                    // continue skips the long sleep, so the check repeats every 10 seconds until
                    // the menu condition holds.
                    ThreadUtil.sleep(10 * 1000);
                    continue;
                }
            }
            ThreadUtil.sleep(TIMEOUT);
        }
    }

    /**
     * Returns true as soon as any denomination in the cash box reaches its target count plus
     * limit; with a target of 50 and a limit of 20, 70 coins trigger a flow-down and 69 do not. A
     * missing keeper or an empty box returns false.
     */
    private boolean isNeedFlowDown(Keeper target, int limit) {
        log.info("is need");
        Keeper keeper = box.getKeeper();
        if (keeper == null || keeper.getSum().isEmpty()) {
            return false;
        }

        for (CashUnit cu : keeper.getCashUnits().keySet()) {
            Integer count = target.getCashUnits().get(cu);
            log.info("c " + count + " " + keeper.getCashUnits().get(cu));
            if (count != null) {
                if (keeper.getCashUnits().get(cu) >= (count + limit)) {
                    log.info("CoinBox contains " + keeper.getCashUnits().get(cu) + " coins of " + cu.getNominal() + ". Need to flow down.");
                    return true;
                }
            }
        }

        return false;
    }

    private class LocalDispenseListner extends DispenseAdapter {

        @Override
        public void onError() {
            context.showWait(null);
        }

        @Override
        public void onProcess(int sumDispensed) {
            UserAction.getInstance().update();
        }

        @Override
        public void onResult(Keeper keeper) {
            context.showWait(null);
        }
    }
}
