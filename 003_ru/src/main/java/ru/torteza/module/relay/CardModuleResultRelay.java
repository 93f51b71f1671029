/*
 * Forwards card module callbacks to a listener that can be swapped or cleared at any time. Calls
 * made while no listener is set are dropped.
 */
package ru.torteza.module.relay;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;

public final class CardModuleResultRelay<T extends OperationDepositResult> implements CardModuleResultListener {

    private CardModuleResultListener<? extends OperationDepositResult> listener;

    public final void setListener(CardModuleResultListener<? extends OperationDepositResult> listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(CardModuleError cme, String message, CardInfo cardInfo) {
        if (listener != null) {
            listener.onError(cme, message, cardInfo);
        }
    }

    @Override
    public final void onCardData(CardData cd) {
        if (listener != null) {
            listener.onCardData(cd);
        }
    }

    private void notifyResult(T result, CardInfo cardInfo) {
        if(listener != null) {
            ((CardModuleResultListener) listener).onResult(result, cardInfo);
        }
    }

    @Override
    public final void onResult(OperationResult result, CardInfo cardInfo) {
        // Under erasure this cast to T is unchecked, so a result of another type is passed on here
        // without any check.
        notifyResult((T)result, cardInfo);
    }
}
