/*
 * Callback interface with one method per service menu action; the administrator screen calls them,
 * and the implementing module decides what each one does. Almost all take no arguments and return
 * nothing, so any result reaches the user through the module rather than through a return value.
 */
package ru.torteza.module.input.admin;

import java.util.Date;

import ru.torteza.hardware.device.cashin.MoneyCollection;

/**
 * Действия сервисного меню, которые экран администратора передаёт модулю по нажатию кнопок.
 */
public interface AdminActions {

    void runCashCollectionScript();
    void returnToMainMenu();
    void printXReport();
    void printZReport();
    void printZReportMemory();
    /**
     * count is the number of copies asked for; the interface sets no range on it.
     */
    void printReceiptCopies(int count);
    void printServiceZReports();
    void rebootTerminal();
    void closeApplication();
    void doNothingExtra();
    void minimizeApplication();
    void dispenseCoins();
    void showNominalSelector();
    void finishCoinCollection();
    void powerOffTerminal();
    void stopApplication();
    void testPrinter();
    void testNetwork();
    void runConfigurator();
    void measureGsmSignal();
    void checkBalance();
    void requestCollections();
    void printCollection(MoneyCollection mc);
    void refreshNetworkInfo2();
    void requestModemSignal();
    /**
     * The period runs from start to end as given; the interface does not check their order.
     */
    void showPeriodReport(Date start, Date end, boolean detailed);
    void setBanknoteAcceptance(boolean flag);
    void checkNetworkUpdate();
    void checkLocalUpdate();
    void calibrate();
    void openSystemSettings();
    void openCoinHopperProvider();
    void checkFiscalStatus();
    void openCoffeeSettings();
    void openCoffeeMachine();
    void openCoffeeStatus();
    void unloadPayments();
    void doNothing();
    void dispenseFromHopper();
    void switchMenuUser();
}
