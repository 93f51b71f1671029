/*
 * Acts as a cash device that takes no cash and instead activates cash-back cards through an
 * activation server. Callers must set the cash storage and call enable before activate. Activate
 * then reads the allowed sum from storage and sends it to the server with the pin, the requested
 * sum and a cbcard sequence value. On an Ok result it credits storage with a new card. A
 * ConnectorException becomes an ErrNetwork result, and a disabled device or missing storage gives
 * ErrPermit.
 */
package ru.torteza.cash.device.cashback;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.device.CashDeviceBase;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CashBackActivator;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Реализация устройства, взаимодействующего с сервером активации Кэш-Бэк карты.
 */
public final class CashBackCardAdapter extends CashDeviceBase {

    /**
     * Set only in the constructor and never null.
     */
    private CashBackActivator server;

    /**
     * False until enable; shares this object's lock with activate.
     */
    private boolean enabled;

    public CashBackCardAdapter(CashBackActivator activator) {
        // Rejected here so activate can call the server without a null check.
        if (activator == null) {
            throw new IllegalArgumentException("\u0418\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043d\u0435 \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c");
        }
        server = activator;
    }

    /**
     * Включает устройство.
     * 
     * @param validNotes
     *            набор купюр, которые разрешено использовать данному физическому устройству
     * @param validCoins
     *            набор монет, которые разрешено использовать данному физическому устройству
     */
    @Override
    public final synchronized void enable(Set<CashUnit> validNotes, Set<CashUnit> validCoins) {
        // Both sets are ignored; enabling only opens activate.
        enabled = true;
    }

    /**
     * Отключает устройство
     */
    @Override
    public final synchronized void disable() {
        enabled = false;
    }

    /**
     * Скрывает код карты для записи в журнал
     */
    private static String maskPin(String pin) {
        // Any non-null pin prints as four asterisks, so the card code never reaches the log.
        return pin == null ? "null" : "****";
    }

    /**
     * Активация карты с указанным кодом.
     * 
     * @param pin
     *            код карты
     * @param sum
     *            сумма активации
     * 
     * @return результат активации
     */
    public final synchronized ActivationResult activate(String pin, Sum sum) {
        // Вызвать сервер - расшаманить результат
        ActivationResult result;
        // Neither the server nor the sequence is touched unless both conditions hold.
        if (enabled && cashStorage != null) {
            try {
                Sum allowed = cashStorage.getAllowedSum();
                Logger.getLogger("pay").info(
                        "\u0417\u0430\u043f\u0440\u043e\u0448\u0435\u043d\u043e \u0433\u0430\u0448\u0435\u043d\u0438\u0435 \u043a\u0430\u0440\u0442\u044b \u0441\u0434\u0430\u0447\u0438: " + maskPin(pin) + ", \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u0430\u044f \u0441\u0443\u043c\u043c\u0430: " + allowed);
                result = server.acivateCashBackCard(pin, sum, allowed, SequenceManager.nextValue("cbcard"));
            } catch (ConnectorException ex) {
                // Other exceptions propagate; only connector failures become an error result.
                result = new ActivationResult(ActivationResultType.ErrNetwork, 0, null);
            }
        } else {
            result = new ActivationResult(ActivationResultType.ErrPermit, 0, null);
        }

        Logger.getLogger("pay").info("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0433\u0430\u0448\u0435\u043d\u0438\u044f: " + result);

        // Locally built error results never reach this branch, so only a server Ok credits
        // storage.
        if (result != null && result.getError() == ActivationResultType.Ok
                && cashStorage != null) {
            // Example: a result with rest 500 yields a card of nominal 500 referenced by that
            // operation ID.
            CashBackCard cbc = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
            cbc.setNominal(result.getRest());
            cbc.setRef(result.getIdOperation());
            cashStorage.addCbc(cbc);
        }

        return result;
    }

    @Override
    public final void processSum(Sum sum) {
        // устройство ничего не принимает
    }

    @Override
    public final String toString() {
        return "cashbackcard module";
    }

    @Override
    public final void updateFirmware(File directory, String sourceFile,
            MessageListener messageListener) {
    }
}
