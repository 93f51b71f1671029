/*
 * Redeems a PIN-based cash-back card through a server interface while the module is enabled, then
 * credits the session storage. activate checks the enable flag and storage, asks the server with
 * the storage's allowed sum and the next "cbcard" sequence number, and logs the outcome. It tells
 * listeners the result, records a successful card in the storage, and then notifies listeners
 * again. enable, disable and activate share one lock, so the flag cannot change during a
 * redemption.
 */
package ru.torteza.cash.acceptor.cbc;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CashBackCardInterface;

public class CbcModule extends ManagedCashAcceptor {

    private CashBackCardInterface server;
    private boolean enable;
    /**
     * A HashSet, so listeners are called in no fixed order, and one already added is not added
     * again.
     */
    private Set<CbcModuleListener> listeners;
    private Logger log;

    public CbcModule(CashBackCardInterface server) {
        super();
        if (server == null) {
            throw new IllegalArgumentException("Интерфейс сервера не должен быть пустым");
        }
        this.server = server;
        this.listeners = new HashSet<CbcModuleListener>();
        log = Logger.getLogger("pay");
    }

    public void addListener(CbcModuleListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public final synchronized void enable(Set<CashUnit> bills, Set<CashUnit> coins) {
        enable = true;
    }

    @Override
    public final synchronized void disable() {
        enable = false;
    }

    @Override
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {        
    }

    @Override
    public void setMaxSum(Sum sum) {}

    /**
     * Without enable or a storage set, the server is never called and the result is ErrPermit.
     */
    public final synchronized void activate(String pin, Sum sum) {
        ActivationResult result = null;
        if (enable && cashStorage != null) {
            try {

                Sequence seq = SequenceManager.getInstance().getSequence("cbcard");
                Sum allowed = cashStorage.getAllowedSum();

                log.info("Запрошено гашение карты сдачи, допустимая сумма: " + allowed);
                result = server.acivateCashBackCard(pin, sum, allowed, seq.next());
            } catch (Exception ex) {
                log.info("Ошибка при гашении карты сдачи", ex);
                result = new ActivationResult(ActivationResultType.ErrNetwork, 0, null);
            }
        } else {
            result = new ActivationResult(ActivationResultType.ErrPermit, 0, null);
        }

        Logger.getLogger("pay").info("Результат гашения: " + result);

        for (CbcModuleListener l : listeners) {
            l.onActivationResult(result);
        }

        // Only Ok creates a card: its nominal is the server's remaining amount and its reference
        // is the operation id.
        if (result != null && result.getError() == ActivationResultType.Ok) {
            if (cashStorage != null) {
                CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
                cbc.setNominal(result.getRest());
                cbc.setRef(result.getIdOperation());
                cashStorage.addCbc(cbc);
            }
        }

        // This second pass runs after the storage has been updated, so listeners see the card
        // already added.
        for (CbcModuleListener l : listeners) {
            l.onActivationProcess(result);
        }
    }

    @Override
    public String toString() {
        return "cashbackcard module";
    }
}
