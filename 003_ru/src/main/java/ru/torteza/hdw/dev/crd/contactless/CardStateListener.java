/*
 * Callbacks for card detection and removal, plus four numeric card state codes.
 */
package ru.torteza.hdw.dev.crd.contactless;

public interface CardStateListener {
    int STATE_IDLE = 0;
    int STATE_CARD_PRESENT = 1;
    int STATE_ACTIVE = 2;
    int STATE_ERROR = 3;

    void onCardDetected();
    void onCardRemoved();
}
