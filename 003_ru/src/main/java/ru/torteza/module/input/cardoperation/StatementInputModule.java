/*
 * Runs a card mini-statement request. It opens a card session, shows a confirm screen, and on
 * "next" asks the card module for the statement. On success it queues a printed statement right
 * away and shows a completion dialog, with no print-or-show question. operationStarted is raised
 * before each request and cleared on result or error. A wrong PIN repeats the request with the
 * same result listener. A session closed from the card side cancels the module.
 */
package ru.torteza.module.input.cardoperation;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.AmountType;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleBase2;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ModuleActionListener;

public final class StatementInputModule extends CardModuleBase2 {
    
    /**
     * The same listener handles the first statement request and every retry after a wrong PIN.
     */
    private final StatementResultListener resultListener = new StatementResultListener();
    private BankModule bankModule;

    public StatementInputModule(AppContext context) {
        super(context);
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final void runCardModule(Environment env, AppContext context) {
        cardModule = openCardSession(env, new StatementCallbackHandler(context, env, log));
        // A missing card module or bank module ends the module with an error dialog before the
        // confirm screen appears.
        bankModule =  (cardModule == null) ? null : cardModule.getBankModule();
        if (cardModule == null || bankModule == null) {
            context.showDialog(showNoCardModuleError());
            return;
        }
        // The card is contacted only after StatementScreenListener receives a "next" action.
        CardConfirmHelper.showConfirmScreen(env, context, new StatementScreenListener(), log);
    }

    final class StatementScreenListener extends ScreenAdapter {

        @Override
        public final void onAction(String action, Map<String, Object> values, Runnable cancelListener) {
            // The cancel callback is kept before branching, so cancel(null) and later dialogs can
            // use it.
            StatementInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm input screen: " + action);
            if (ActionType.isNext(action)) {
                log.info("Start card operation");
                // The flag is raised before the request, because the result or error callback
                // clears it.
                operationStarted = true;
                cardModule.statement(resultListener);
                log.info("Done");
            } else
                cancel(null);
        }
    }

    final class StatementResultListener implements CardModuleResultListener {
        private void showStatement(OperationStatementResult resultCopy, CardInfo cardInfo) {
            // A result means the operation is finished, so the flag drops before printing starts.
            operationStarted = false;
            UserAction.getInstance().update();
            log.info(">>>onSuccess");
            log.info("OperationStatementResult: " + resultCopy);
            log.info("Printing card balance");
            // balance stays null when there are no additional amounts or none of type
            // CurrentAccountAvailableBalance. The first match is kept because of the break, and
            // the template receives null in that case.
            Amount balance = null;
            if (resultCopy.getAdditionalAmounts() != null)
                for (Amount amount : resultCopy.getAdditionalAmounts())
                    if (amount.getAmountType() == AmountType.CurrentAccountAvailableBalance) {
                        balance = amount;
                        break;
                    }
            CustomData cd = new CustomData();
            // An Object map is used because the template gets raw objects, not preformatted
            // strings. These are the operations list, the Amount, the SumFormatter class and a
            // date formatter. Everything goes through setCustomData only.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("operations", resultCopy.getOperations());
            data.put("balance", balance);
            // The + "" turns a null PAN or transaction field into the text "null" instead of
            // leaving it null.
            data.put("pan", cardInfo.getPan() + "");
            data.put("auth", resultCopy.getAuthIdentResponse() + "");
            data.put("merchant", resultCopy.getMerchant() + "");
            data.put("terminal", resultCopy.getTerminal() + "");
            data.put("rrn", resultCopy.getRrn() + "");
            data.put("stan", resultCopy.getStan() + "");
            // The class object itself is passed, so the template can call its formatting methods.
            data.put("sf", SumFormatter.class);
            AccountInfo ai = cardInfo.getAccountInfo();
            // The account key is present only when account info exists.
            if (ai != null)
                data.put("account", ai.getNumber());
            data.put("df", new SimpleDateFormat("dd.MM.yy HH:mm"));
            data.put("now", new Date());
            cd.setCustomData(data);
            cd.setTemplate("card_statement.tpl");
            // The completion dialog is shown first and the print job queued after. The dialog's
            // ModuleActionListener passes control back to the module when it closes.
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("Provider.card.statement.complete", locale), 5, DC.cases(8, locale), UserCase.Ok);
            dialog.addListener(new ModuleActionListener(StatementInputModule.this));
            context.showWait(null);
            context.showDialog(dialog);
            context.getPrinterQueue().enqueueCustomData(cd);
        }

        @Override
        public final void onResult(OperationResult result, CardInfo cardInfo) {
            // The cast assumes statement() always yields a statement result. Any other type throws
            // ClassCastException.
            showStatement((OperationStatementResult) result, cardInfo);
        }

        @Override
        public void onCardData(CardData cardData) { }

        @Override
        public final void onError(CardModuleError cme, String msg, CardInfo cardInfo) {
            operationStarted = false;
            log.info(">>>onError " + cme + ", " + msg + " CardInfo: " + cardInfo);
            UserAction.getInstance().update();
            // After the wrong-PIN notice closes, the statement request is resent with the flag
            // raised, whatever case was chosen.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        operationStarted = true;
                        cardModule.statement(resultListener);
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.card.statement.error1", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ModuleActionListener(StatementInputModule.this));
                context.showDialog(dialog);
            } else {
                context.showWait(null);
                DialogScreen dialog;
                // A non-empty msg is looked up as a message key, with msg as the third argument,
                // and embedded in error3. Otherwise the generic error2 text is shown.
                if (msg != null && !msg.isEmpty()) {
                    dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(LocalizedMessages.get("Provider.card.statement.error3", locale), LocalizedMessages.get(msg, locale, msg)), 20, DC.cases(8), UserCase.Ok);
                } else {
                    dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.card.statement.error2", locale), 20, DC.cases(8), UserCase.Ok);
                }
                dialog.addListener(new ModuleActionListener(StatementInputModule.this));
                context.showDialog(dialog);
            }
        }
    }

    final class StatementCallbackHandler extends CardEventHandler {

        public StatementCallbackHandler(AppContext sc, Environment env, Logger log) {
            super(sc, env, log);
        }

        @Override
        public final void closeSession() {
            StatementInputModule.this.onIntentCancel(null);
        }
    }

    @Override
    protected final void _restore() {}
}
