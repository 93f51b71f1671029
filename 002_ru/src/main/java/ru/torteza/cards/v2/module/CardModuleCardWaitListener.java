/*
 * Receives the outcome of waiting for a card: an error, or arrival.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.model.CardModuleError;

public interface CardModuleCardWaitListener {

    void onError(CardModuleError err, String msg);

    void onCard();
}
