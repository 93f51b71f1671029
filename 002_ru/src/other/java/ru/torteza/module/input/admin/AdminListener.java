package ru.torteza.module.input.admin;

import java.util.Date;
import java.util.Map;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.module.input.depot.Rent;
import ru.torteza.storage.cash.Box;

/**
 * Слушатель событий окна управления
 */
public interface AdminListener {
    
    /**
     * Команда на инкассацию купюросчетчика
     */
    public void onCashMoneyCollection();
    /**
     * Команда на инкассацию монетоприемника
     */
    public void onCoinMoneyCollection();

    /**
     * Команда на инкассацию монетоприемника (в порядке номинала)
     */
    public void onCoinMoneyCollectionNominal();
    
    /**
     * Инкассация монетоприемника (команда сбросить / слить / в бак)
     */
    public void onFlowDownCoinMoneyCollection();
    
    
    /**
     * Команда на инкассацию диспенсера
     */
    public void onDispenserMoneyCollection();

    public void onStartCMSetup();
    /**
     * Аварийная перезагрузка компьютера
     */
    public void onRebootTerminal();
    /**
     * Аварийное выключение комьютера
     */
    public void onPowerOffTerminal();
    /**
     * Аварийная перезагрузка ПО
     */
    public void onRestartSoftware();
    
    /**
     * Сворачивание ПО
     */
    public void onMinimizeSoftware();
    
    /**
     * Завершение работы ПО
     */
    public void onCloseSoftware();
    
    /**
     * Тестирование принтера
     */
    public void onTestPrinter();
    /**
     * Тестирование сети
     */
    public void onTestNetwork();
    /**
     * Начать настройку ПО
     */
    public void onStartConfig();
    /**
     * Выбор оператора связи
     */
    public void onStartGSM();
    
    /**
     * Выгрузка платежей
     */
    public void onUnloadPayments();
    /**
     * Проверка баланса дилера
     */
    public void onCheckDealerBalance();
    
    /**
     * Выход из конфигуратора
     */
    public void onExitConfigurator();
    
    /**
     * Обновление по сети
     */
    public void onNetworkUpdate();
    
    /**
     * Обновление из файла
     */
    public void onLocalUpdate();
    
    /**
     * Печать X отчета
     */
    public void onReportX();

    /**
     * Печать Z отчета
     */
    public void onReportZ();

    /**
     * Печать Z отчета из памяти
     */
    public void onReportZMem();

    /**
     * Печать Z отчета служебного
     */
    public void onReportZService();

    /**
     * Печать Z отчета по копиям
     * @param num Номер Z отчета
     */
    public void onReportZCopy(int num);

    /**
     * Получить список инкассаций
     */
    public void onRequestMoneyCollections();

    /**
     * Печать инкассации
     * @param money инкассация
     */
    public void onPrintMoneyCollections(MoneyCollection money);

    /**
     * Получить последние операции аренды
     */
    public void onRequestLatestRents();

    /**
     * Запрос операций аренды за период
     * @param from начало периода
     * @param to конец периода
     * @param cell ячейка
     * @param basket корзина
     */
    public void onRentRequestByRange(Date from, Date to, Boolean cell, Boolean basket);

    /**
     * Сохранить изменения в операции по аренде
     * @param rent выбранная операция аренды
     * @param cell ячейка
     * @param basket корзина
     */
    public void onRentSave(Rent rent, Boolean cell, Boolean basket);

    /**
     * Печать операции аренды
     * @param rent операция аренды
     * @param text текст для печати
     */
    public void onRentPrint(Rent rent, String text);

    /**
     * Подключение к серверу
     */
    public void onConnect();

    /**
     * Обновление информации о состояниях сетевых подключений
     */
    public void onRefreshNetworkInfo();

    /**
     * Обновление информации о модеме
     */
    public void onSignalModemUpdate();

    /**
     * Печать отчёта по деньгам за период
     * @param from начало периода
     * @param to конец периода
     */
    public void onReportByRange(Date from, Date to, boolean cz);

    /**
     * Развернуть/свернуть окно кашманагера
     * @param show показать окно
     */
    public void onCashManagerControl(boolean show);

    /**
     * Калибровка экрана
     */
    public void onCalibrate();

    /**
     * Открыть панель управления
     */
    public void onOpenControlPanel();

    /**
     * Like the commands above, the commands below carry no data; the implementation gathers any
     * state it needs itself.
     */
    void onFillCoinHopper();

    void onTestFiscalClient();

    /**
     * The coffee commands read state (print, update) or act (make a drink, switch mode).
     */
    void onPrintCoffeeFullness();

    void onUpdateCoffeeFullness();

    void onMakeCoffeeDrink();

    void onSwitchCoffeeMode();

    /**
     * Запрос состояния диспенсера
     */
    void onCashDispenserStatus();

    /**
     * Разменять деньги
     * @param cnt количество по кассетам
     */
    void onCashDispenserPopup(Map<Box, Integer> cnt);
}
