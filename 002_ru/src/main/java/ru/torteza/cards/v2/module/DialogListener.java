/*
 * Callbacks for a dialog's outcome: the chosen button code, or a timeout.
 */
package ru.torteza.cards.v2.module;

public interface DialogListener{
    public void onResult(int code);
    public void onTimeout();
}
