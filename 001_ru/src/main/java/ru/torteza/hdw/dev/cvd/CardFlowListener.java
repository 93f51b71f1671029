/*
 * Receives a card flow when cards are issued, taken by the user, or captured.
 */
package ru.torteza.hdw.dev.cvd;

public interface CardFlowListener {

    void onIssued(CardFlow cardFlow);

    void onTaken(CardFlow cardFlow);

    void onCaptured(CardFlow cardFlow);
}
