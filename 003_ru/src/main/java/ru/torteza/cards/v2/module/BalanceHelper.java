/*
 * Delivers a balance result to the user interface listener, together with the card info and the
 * notifier from UIHelper.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.OperationBalanceResult;

public class BalanceHelper extends UIHelper {

    public BalanceHelper(UserInterfaceEventListener uiListener, Logger logger) {
        super(uiListener, logger);
    }

    /**
     * Synchronized on this helper, so concurrent balance calls on one instance run one after
     * another.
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
