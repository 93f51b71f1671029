/*
 * Receives the outcome of a card-data read: either an error with its message, or the card data.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.model.CardModuleError;

public interface CardModuleCardDataListener {

    void onError(CardModuleError err, String msg);

    void onCardData(CardData cd);
}
