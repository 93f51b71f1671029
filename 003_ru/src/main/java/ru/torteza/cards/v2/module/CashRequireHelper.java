/*
 * Asks the user interface for a cash operation on an account and returns the chosen
 * FinanceOperation. It also records whether the user confirmed, cancelled or went back. The
 * request is made inside runAndWait with a notifier, and each of the three callbacks runs that
 * notifier after recording its outcome.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.FinanceOperation;

public class CashRequireHelper extends UIHelper
{
    private FinanceOperation op;
    /**
     * Starts as EXIT and keeps the outcome of the last callback; it is not reset per call, so read
     * it right after getFinanceOperation.
     */
    private ActionType actionType = ActionType.EXIT;

    public CashRequireHelper(UserInterfaceEventListener uiListener, Logger log)
    {
        super(uiListener, log);
    }

    public synchronized FinanceOperation getFinanceOperation(boolean iinCard, final AccountInfo account)
    {
        // Cleared first so an operation from an earlier call is never returned; cancel and back
        // also leave it null.
        op=null;
        final Runnable notifier = getNotifier();
        runAndWait("FinanceOperationRequest", "Cash confirm", new Runnable()
            {
                @Override
                public void run()
                {
                    log.debug("User interface cash require:"+account);
                    uiListener.onCashRequire(iinCard, account, new CashRequireListener()
                    {
                        @Override
                        public void onResult(FinanceOperation data)
                        {
                            // Each callback sets op and actionType before running the notifier, so
                            // both are set by the time the notifier signals.
                            op = data;
                            actionType = ActionType.NEXT;
                            log.debug("FinanceOperation:" + op);
                            notifier.run();
                        }

                        @Override
                        public void onCancel()
                        {
                            op = null;
                            actionType = ActionType.EXIT;
                            notifier.run();
                        }

                        @Override
                        public void onBack()
                        {
                            op = null;
                            actionType = ActionType.BACK;
                            notifier.run();
                        }

                    });
                }
            });
        // Null unless the UI answered through onResult; getActionType tells EXIT from BACK.
        return op;
    }

    public ActionType getActionType()
    {
        return actionType;
    }
}
