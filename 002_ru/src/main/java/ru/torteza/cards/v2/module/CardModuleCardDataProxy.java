/*
 * Buffers the outcome of a card-data read and later replays it to a wrapped listener through
 * dispatch. In CardModuleBase.getCardData the worker thread records into the proxy, and the
 * ResultWait thread dispatches after joining that worker.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.model.CardModuleError;

public class CardModuleCardDataProxy implements CardModuleCardDataListener {

    private final CardModuleCardDataListener listener;
    private CardData cd;
    private CardModuleError error;
    private String text;

    public CardModuleCardDataProxy(CardModuleCardDataListener listener) {
        this.listener = listener;
        cd = null;
        error = null;
        text = null;
    }

    @Override public void onError(CardModuleError err, String txt) {
        error = err;
        text = txt;
    }

    @Override public void onCardData(CardData cd) {
        this.cd = cd;
    }

    /**
     * Card data takes priority over a stored error. If neither callback ran, the listener gets
     * ERROR_MODULE. A null listener receives nothing.
     */
    public void dispatch() {
        if (listener != null) {
            if (cd != null) {
                listener.onCardData(cd);
            } else if (error != null) {
                listener.onError(error, text);
            } else {
                listener.onError(CardModuleError.ERROR_MODULE, "Proxy thread error");
            }
        }
    }
}
