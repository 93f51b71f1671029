/*
 * Redeems a PIN-based cash-back card like the listener-based module, but returns the result to the
 * caller instead of notifying listeners. When enabled and given a storage, activate sends the PIN,
 * sum, the storage's allowed sum and a "cbcard" sequence value to the server. On an Ok result it
 * builds a card from the default CashFactory and adds it to the storage. The enable flag and
 * activation are synchronized on the same instance.
 */
package ru.torteza.cash.acceptor.cbc;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CashBackCardInterface;
import ru.torteza.srv.connector.ConnectorException;

public class HtmlCbcModule extends ManagedCashAcceptor {
    
    private CashBackCardInterface server;
    private boolean enable;

    public HtmlCbcModule(CashBackCardInterface server) {
        super();
        if (server == null) {
            throw new IllegalArgumentException("Интерфейс сервера не должен быть пустым");
        }
        this.server = server;       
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
    
    public final synchronized ActivationResult activate(String pin, Sum sum) {
        ActivationResult result = null;
        // If the module is disabled or no storage was set, the server is skipped and ErrPermit is
        // returned.
        if (enable && cashStorage != null) {
            try {
                Sum allowed = cashStorage.getAllowedSum();
                Logger.getLogger("pay").info("Запрошено гашение карты сдачи, допустимая сумма: " + allowed);
                // Here the sequence value is fetched with SequenceManager.getValueQuietly rather
                // than through a Sequence object.
                result  = server.acivateCashBackCard(pin, sum, allowed, SequenceManager.getValueQuietly("cbcard"));
            } catch (ConnectorException ex) {
                result = new ActivationResult(ActivationResultType.ErrNetwork, 0 ,null);
            }
        } else {
            result = new ActivationResult(ActivationResultType.ErrPermit, 0, null);
        }
        
        Logger.getLogger("pay").info("Результат гашения: " + result);
        
        // A card is added only for Ok, with the remaining amount as its nominal and the operation
        // id as its reference.
        if (result != null && result.getError() == ActivationResultType.Ok) {
            if (cashStorage != null) {
                CashBackCard cbc = CashFactory.getDefaultInstance().getCashBackCard();
                cbc.setNominal(result.getRest());
                cbc.setRef(result.getIdOperation());                
                cashStorage.addCbc(cbc);
            }
        }
        
        // The caller receives the same result that was logged, including ErrPermit or ErrNetwork
        // results built here.
        return result;
    }
    
    @Override
    public String toString() {
        return "cashbackcard module";
    }
}
