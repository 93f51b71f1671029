/*
 * Turns the UI's asynchronous cash-request callbacks into a single call that returns a
 * FinanceOperation. getFinanceOperation clears the stored operation and runs the request through
 * runAndWait. The listener it passes to onCashRequire stores the outcome and then runs the
 * notifier, and the method returns whatever op holds at that point. getActionType reports the last
 * outcome: NEXT with an operation, EXIT on cancel, BACK on back.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.FinanceOperation;

public class CashRequireHelper extends UIHelper
{
    private FinanceOperation op;
    /**
     * Starts as EXIT and is not reset on each call, so a request that never answers leaves the
     * previous value in place.
     */
    private ActionType actionType = ActionType.EXIT;

    public CashRequireHelper(UserInterfaceEventListener uiListener, Logger log)
    {
        super(uiListener,log);
    }

    public synchronized FinanceOperation getFinanceOperation(final boolean iinCard, final AccountInfo account)
    {
        op = null;
        final Runnable notifier = getNotifier();
        runAndWait("FinanceOperationRequest", "Cash confirm", new Runnable() {
            public void run(){
                log.debug("User interface cash require:" + account);
                uiListener.onCashRequire(iinCard, account, new CashRequireListener()
                {
                    public void onResult(FinanceOperation data)
                    {
                        op = data;
                        actionType = ActionType.NEXT;
                        log.debug("FinanceOperation:" + op);
                        notifier.run();
                    }

                    public void onCancel()
                    {
                        op = null;
                        actionType = ActionType.EXIT;
                        notifier.run();
                    }

                    public void onBack()
                    {
                        op = null;
                        actionType = ActionType.BACK;
                        notifier.run();
                    }
                });
            }
        });
        return op;
    }

    public ActionType getActionType()
    {
            return actionType;
    }
}
