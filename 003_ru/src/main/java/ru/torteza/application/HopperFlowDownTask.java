package ru.torteza.application;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperAdapter;
import ru.torteza.hardware.device.hopper.HopperBase;
import ru.torteza.module.Module;
import ru.torteza.system.util.ThreadUtil;

 /**
 * Периодически проверяет содержимое ящика для монет и, если количество монет
 * какого-либо номинала достигло заданного порога, запускает хоппер с
 * настроенной порцией монет.
 * Запуск выполняется только в главном меню после 20 секунд бездействия пользователя.
 */
public final class HopperFlowDownTask implements Runnable {

    /** Контекст приложения. */
    private final AppContext context;

    /** Источник монет. */
    private final CashBox box;

    /** Объект логгирования. */
    private final Logger logger = Logger.getLogger("app");

    /** Задержка повтора процедуры. */
    private static final long RETRY_DELAY = 120000;

    /** Окно ожидания. */
    private final WaitScreen waitScreen;

    /**
     * Инициализирует новый экземпляр {@code HopperFlowDownTask} задачи с параметром
     * блока касет и контекста приложения.
     * 
     * @param context Контекст приложения.
     * @param box Блок касет - в контексте хоппера - источник монет(жетонов).
     */
    public HopperFlowDownTask(AppContext context, CashBox box) {
        this.context = context;
        this.box = box;
        // The wait screen is created once with empty text. Its text is set before each show.
        this.waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    }

    /** 
     * Собирает порцию монет по настройкам "hopper.flowdown.limit" и, пока поток
     * не прерван, при необходимости запускает хоппер.
     * Ничего не делает, если монеты не настроены, хоппер отсутствует или
     * "hopper.flowdown.count" не задан.
     */
    @Override
    public final void run() {
        CashUnit[] units = CashSchemeRegistry.forConfiguredCurrency().getCoins();
        // No coin units configured means there is nothing to flow down, and the task ends.
        if (units == null || units.length == 0) {
            return;
        }
        
        Keeper coinPortion = new Keeper();
        for (CashUnit unit: units) {
            // The key is suffixed with the basic sum of the nominal, e.g. basic sum 10 gives
            // "hopper.flowdown.limit10". Units with a missing or non-positive value are left out
            // of the portion and never trigger.
            int amount = AppDefaults.getInstance().getIntegerValue("hopper.flowdown.limit" + unit.getNominal().getBasicSum(), 0);
            if (amount > 0) {
                coinPortion.addCash(unit, AppDefaults.getInstance().getIntegerValue("hopper.flowdown.limit" + unit.getNominal().getBasicSum(),0));
            }
        }
        Hopper hopper = HopperBase.getDefault();
        
        // The portion and the count are read once. Changes to the settings take effect only when
        // the task is restarted.
        int limit = AppDefaults.getInstance().getIntegerValue("hopper.flowdown.count", 0);
        
        if (hopper == null || limit <= 0){
        	return;
        }
        
        while (!Thread.currentThread().isInterrupted()) {
            if (needsFlowDown(coinPortion, limit)) {
            	Module module = context.getModuleStore().getModule();
            	// The hopper is started only in a module of type 1 after 20 s of user inactivity.
            	// Otherwise the check is repeated every 10 s.
            	if (module == null || module.getType() != 1 
            			|| !UserAction.getInstance().isElapsed(20)) {
            		logger.info("Wait MainMenu and timeout 20 sec");
            		ThreadUtil.sleep(10000);
            		continue;
            	}
                try {
                    waitScreen.setText(LocalizedMessages.get("Dialog.wait.hopper-service"));
                    context.showWait(waitScreen);
                    hopper.startInput(coinPortion, new HopperFlowDownListener());
                    // After a start, this sleep and the one below make 240 s before the next
                    // check. Without a start the interval is 120 s.
                    ThreadUtil.sleep(RETRY_DELAY);
                } catch (Throwable ex) {
                    // Any failure is logged, the wait screen is hidden, and the loop keeps running.
                    logger.error(ex, ex);
                    context.showWait(null);
                }
            }
            ThreadUtil.sleep(RETRY_DELAY);
        }
    }
    
    /**
     * Проверяет, требуется ли работа хоппера, анализируя содержимое
     * источника монет.
     * 
     * @param coinPortion Порция монет(жетонов) по номиналам.
     * @param limit Превышение над порцией, при котором требуется работа хоппера.
     * 
     * @return {@code true} - если монет какого-либо номинала из порции
     * не меньше, чем порция плюс {@code limit}.
     */
    private boolean needsFlowDown(Keeper coinPortion, int limit) {
        logger.info("is need");
        Keeper keeper = box.getKeeper();
        // A missing or empty coin box never needs flowing down.
        if (keeper == null || keeper.getSum().isEmpty()) {
            return false;
        }
        for (CashUnit unit : keeper.getCashUnits().keySet()) {
            Integer portion = coinPortion.getCashUnits().get(unit);
            logger.info("c " + portion + " " + keeper.getCashUnits().get(unit));
            // Only nominals present in the portion are checked. E.g. a portion of 50 and a limit
            // of 20 triggers at 70 coins or more.
            if (portion != null && keeper.getCashUnits().get(unit) >=  portion + limit) {
                logger.info("CoinBox contains " + keeper.getCashUnits().get(unit) + " coins of " + unit.getNominal() + ". Need to flow down.");
                return true;
            }
        }
        return false;
    }

    /**
     * Реалзиует интерфейс обработчика событий хоппера.
     */
    final class HopperFlowDownListener extends HopperAdapter {
        
        /** Владелец - для получения доступа к контексту. */
        private HopperFlowDownTask owner;
        
        /** Инициализирует новый экземпляр {@code HopperFlowDownListener}. */
        private HopperFlowDownListener() {
            owner = HopperFlowDownTask.this;
        }
        
        /** 
         * Скрывает окно ожидания.
         */
        @Override
        public final void reset() {
            // Both reset and attachKeeper close the wait screen.
            owner.context.showWait(null);
        }

        /**
         * Обновляет отметку действия пользователя.
         * 
         * @param sumDispensed Выданная сумма.
         */
        @Override
        public final void onDispensed(int sumDispensed) {
            // Marks user activity, which restarts the 20 s idle wait for the next start.
            UserAction.getInstance().update();
        }

        /** 
         * Скрывает окно ожидания.
         * 
         * @param keeper Содержимое хоппера.
         */
        @Override
        public final void attachKeeper(Keeper keeper) {
            owner.context.showWait(null);
        }
    }
}
