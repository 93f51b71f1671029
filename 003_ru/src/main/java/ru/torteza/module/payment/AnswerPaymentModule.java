/*
 * Payment module that tells an AnswerListener about a cancel before the normal cancel path runs.
 * cancel wraps the caller's intent in a new Action2. When executed, the wrapper first sends
 * "Cancel" to the listener and then runs the original intent. It is then passed to the inherited
 * cancel, so the listener is notified before anything the intent does.
 */
package ru.torteza.module.payment;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.ValueListener;
import ru.torteza.ecard.AnswerListener;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.reference.service.Service;

public final class AnswerPaymentModule extends PaymentModule2 {
    private Logger log;

    private Runnable finishAction;

    private AnswerListener answerListener;

    private ValueListener observer;

    private CompletePanel completePanel;
    private SumScreenPresenter screenPresenter;
    private PaymentCalculator paymentCallback;

    private Sum sum;
    private Keeper keeper;
    private Service service;
    private ScreenListener screenListener;

    private BasePinCodeScreen pinCodeScreen;

    public AnswerPaymentModule(AppContext context, AnswerListener listener) {
        super(context);
        this.answerListener = listener;
    }

    @Override
    public void cancel(final Action2 intent) {
        Action2 locIntent = new Action2() {
            @Override
            public void execute() {
                answerListener.onAction("Cancel");
                intent.execute();
            }

            @Override
            public int getType() {
                // The type is passed through unchanged, so the wrapper reports the same kind of
                // action as the intent it wraps.
                return intent.getType();
            }
        };

        super.cancel(locIntent);
    }
}
