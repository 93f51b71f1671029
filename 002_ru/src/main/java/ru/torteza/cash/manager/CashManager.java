package ru.torteza.cash.manager;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;

/**
 * Класс определяющий сигнатуры методов управления всеми устройствами приема
 * и хранения поступивших ДС.
 */
public abstract class CashManager {

    /**
     * Device constants are distinct bits, so a deviceMask combines them with OR; for example
     * CASH_DEVICE | COIN_DEVICE gives 3.
     */
    public static final int CASH_DEVICE = 1;
    public static final int COIN_DEVICE = 2;
    public static final int CBC_DEVICE  = 4;

    /**
     * Holds whatever was last passed to setDefaultInstance. getDefaultInstance returns null until
     * that first call.
     */
    private static CashManager defaultInstance;

    public static CashManager getDefaultInstance() {
        return defaultInstance;
    }

    public static void setDefaultInstance(CashManager cashManager) {
        defaultInstance = cashManager;
    }

    /**
     * Метод добавления устройства приема бумажных купюр
     * @param device
     */
    public abstract void addCashDevice(ManagedCashAcceptor device);

    /**
     * Добавление объекта-слушателя предупреждения о возможной попытке мошенничества у пользователя
     * @param listener
     */
    public abstract void addFraudListener(FraudListener listener);

    /**
     * Удаление объекта-слушателя
     * @param listener
     */
    public abstract void removeFraudListener(FraudListener listener);

    /**
     * Отключение всех устройств приема ДС
     * @return
     */
    public abstract Keeper disable();

    public abstract Keeper current();

    /**
     * Метод для включения устройств приема, инициализации всех
     * параметров и возврата ранее принятых наличных/безналичных ДС
     * @param keeper
     * @param sum
     * @param notes
     * @param coins
     * @param observer
     * @param deviceMask
     * @param escrow
     */
    public abstract void enable(Keeper keeper, Sum sum, Set<CashUnit> notes, Set<CashUnit> coins, KeeperObserver observer, int deviceMask, boolean escrow);

    /**
     * Включение устройств приема ДС с инициализацией всех внутренних настроек
     * @param keeper
     * @param sum
     * @param notes
     * @param coins
     * @param observer
     * @param deviceMask
     * @param warningLowThreshold
     * @param warningHighThreshold
     * @param warningCount
     * @param enableFraudDetect
     * @param listener
     * @param escrow
     * @param pretenseSum
     */
    public abstract void enable(Keeper keeper, Sum sum, Set<CashUnit> notes, Set<CashUnit> coins, KeeperObserver observer, 
                                                int deviceMask, Integer warningLowThreshold, Integer warningHighThreshold,
                                                Integer warningCount, Boolean enableFraudDetect, FraudListener listener, boolean escrow, Sum pretenseSum);

    /**
     * Запуск процесса обновления прошивки в модулях приема ДС
     * @param file
     * @param device
     * @param listener
     */
    public abstract void updateFirmware(File file, String device, UpdateFirmwareListener listener);

    /**
     * Возвращает счетчик попыток несанкционированного вброса
     * @return
     */
    public abstract int getFraudOfflineErrorCount();

    public abstract void setNotTakeBills(boolean notTakeBills);

}
