/*
 * Forwards bank module errors and results to a listener that can be replaced, and drops them while
 * none is set.
 */
package ru.torteza.module.relay;

import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;

public final class DepositResultRelay implements BankModuleResultListener {

    /**
     * Replaced through setListener; setting null detaches the relay.
     */
    private BankModuleResultListener<OperationDepositResult> listener;

    public final void setListener(BankModuleResultListener<OperationDepositResult> listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(BankModuleError cme, String message) {
        if (listener != null) {
            listener.onError(cme, message);
        }
    }

    private void notifyResult(OperationDepositResult result, CardInfo cardInfo) {
        if(listener != null) {
            listener.onResult(result, cardInfo);
        }
    }

    @Override
    public final void onResult(OperationResult result, CardInfo cardInfo) {
        // This cast is checked: a result that is not an OperationDepositResult throws
        // ClassCastException here, even when no listener is set.
        notifyResult((OperationDepositResult)result, cardInfo);
    }
}
