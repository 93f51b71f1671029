/*
 * Handles the answer to ChangeQuestionAction's dialog through that action's module, keeper and
 * callback. Cancel finishes the payment as cancelled, always with the timeout flag false; any
 * other answer re-enables the cash devices with the same keeper and runs the outer action's
 * cancelListener.
 */
package ru.torteza.module.input.ntspay;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class ChangeAnswerListener implements DialogListener
{
    private ChangeQuestionAction outer;

    ChangeAnswerListener(ChangeQuestionAction wrap)
    {
        super();
        outer = wrap;
    }

    @Override
    public void dialogClosed(UserCase result)
    {
        outer.module.logger.info("User make choise " + result);
        if (result == UserCase.Cancel)
        {
            outer.module.logger.info("Process cancel");
            outer.module.finishPayment(outer.keeper, result, false);
        }
        else
        {
            outer.module.logger.info("Enable devices again");
            outer.module.enableCashManager(outer.keeper);
            outer.cancelListener.run();
        }
    }

}
