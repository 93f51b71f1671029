/*
 * Holds the outcome of a card wait until dispatch hands it to the wrapped listener, so that one
 * thread records the outcome and another delivers it.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.model.CardModuleError;

public class CardModuleCardWaitProxy implements CardModuleCardWaitListener {

    private final CardModuleCardWaitListener listener;
    private CardModuleError error;
    private String text;
    private boolean card;

    public CardModuleCardWaitProxy(CardModuleCardWaitListener listener) {
        this.listener = listener;
        card = false;
        error = null;
        text = null;
    }

    @Override public void onError(CardModuleError err, String txt) {
        error = err;
        text = txt;
    }

    @Override public void onCard() {
        card = true;
    }

    /**
     * A recorded card outranks any error. With nothing recorded, the listener gets ERROR_MODULE. A
     * null listener receives nothing.
     */
    public void dispatch() {
        if (listener != null) {
            if (card) {
                listener.onCard();
            } else if (error != null) {
                listener.onError(error, text);
            } else {
                listener.onError(CardModuleError.ERROR_MODULE, "Proxy thread error");
            }
        }
    }
}
