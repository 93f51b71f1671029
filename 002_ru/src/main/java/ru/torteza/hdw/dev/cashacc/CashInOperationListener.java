package ru.torteza.hdw.dev.cashacc;

/**
 * Listener a driver registers on the cash-in operation it serves, to learn when the operation's
 * cash keeper changes.
 */
public interface CashInOperationListener {

    void onChangeKeeper();
}
