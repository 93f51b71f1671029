/*
 * Shows an operation's balance to the user interface by handing a Runnable that calls the
 * listener's onBalance to the inherited runAndWait helper.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.OperationBalanceResult;

public class BalanceHelper extends UIHelper {

    public BalanceHelper(UserInterfaceEventListener uiListener, Logger log) {
        super(uiListener, log);
    }

    /**
     * Synchronized, so two balance calls on the same helper run one after the other.
     */
    public synchronized void balance(final OperationBalanceResult balance, final CardInfo ci) {
        runAndWait("BalanceNotifier", "Balance confirm", new Runnable() {
            public void run() {
                log.debug("User interface balance notification:" + balance);
                uiListener.onBalance(balance, ci, getNotifier());
            }
        });
    }

}
