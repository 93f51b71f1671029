/*
 * Runs a card balance inquiry. It opens a card session, shows a confirm screen, and on "next" asks
 * the card module for the balance. When the result arrives, BalanceResultListener asks whether to
 * print the balance or show it on screen, and BalanceDialogListener then either queues a receipt
 * or shows the sums. The inherited cardModule, operationStarted and cancelListener fields are
 * shared by all inner listeners. operationStarted is set before each balance request and cleared
 * when a result or error comes back. A wrong PIN repeats the request with the same listener.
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
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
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
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.utils.ModuleActionListener;

/**
 * The module is single-use per session: runCardModule must succeed in opening a card session
 * before any inner listener can call cardModule.
 */
public final class BalanceInputModule extends CardModuleBase2 {
    /**
     * One listener instance serves the first balance request and every retry after a wrong PIN, so
     * results always reach the same handler.
     */
    private final BalanceResultListener resultListener = new BalanceResultListener();
    /**
     * Only checked for null here; a card module without a bank module is treated the same as no
     * card module.
     */
    private BankModule bankModule;

    public BalanceInputModule(AppContext context) {
        super(context);
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final void runCardModule(Environment env, AppContext context) throws DescriptionException, ModuleInitException {
        log.info("Start module: BaseCardInputModule");
        // The callback handler ties session closing to this module, so a closed session cancels
        // the whole operation.
        cardModule = openCardSession(env, new BalanceCallbackHandler(context, env, log));
        bankModule = (cardModule == null) ? null : cardModule.getBankModule();
        // Either missing piece ends the module with an error dialog, and the confirm screen is
        // never shown, so the inner listeners never run with a null cardModule.
        if (cardModule == null || bankModule == null) {
            context.showDialog(showNoCardModuleError());
            return;
        }
        // Nothing is sent to the card yet; the request starts only when BalanceScreenListener sees
        // a "next" action.
        CardConfirmHelper.showConfirmScreen(env, context, new BalanceScreenListener(), log);
    }

    final class BalanceScreenListener extends ScreenAdapter {

        @Override
        public final void onAction(String action, Map<String, Object> values, Runnable cancelListener) {
            // The cancel callback is stored before branching, so cancel(null) on the other branch
            // and later error dialogs can reach it.
            BalanceInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm input screen: " + action);
            if (ActionType.isNext(action)) {
                log.info("Start card operation");
                // The flag is raised before the call, because the result or error callback clears
                // it and may fire during balance().
                operationStarted = true;
                // Any action other than "next" cancels the module without contacting the card.
                cardModule.balance(resultListener);
                log.info("Done");
            } else
                cancel(null);
        }
    }

    /**
     * Handles the answer to the print-or-show question, using the result and card info captured
     * when the balance arrived.
     */
    final class BalanceDialogListener implements DialogListener {
        private final OperationBalanceResult balanceResult;
        private final CardInfo cardInfo;

        public BalanceDialogListener(OperationBalanceResult balance, CardInfo ci) {
            this.balanceResult = balance;
            this.cardInfo = ci;
        }

        @Override
        public final void dialogClosed(UserCase userCase) {
            log.info("User selected " + userCase);
            // Sums are narrowed to int before formatting. Example: a balance of 1000 and an
            // ExceedLimit amount of 500 give total 1500, and those three values fill both the
            // receipt and the on-screen text.
            int balance = (int) balanceResult.getBalance();
            int exceed = 0, total;
            // With no additional amounts, exceed stays 0 and total equals the balance. If several
            // ExceedLimit entries exist, the last one wins.
            if (balanceResult.getAdditionalAmounts() != null)
                for (Amount amount : balanceResult.getAdditionalAmounts())
                    if (amount.getAmountType() == AmountType.ExceedLimit)
                        exceed = (int) amount.getValue();
            total = balance + exceed;
            // Cancel is the "print" button of the question dialog
            if (userCase == UserCase.Cancel) {
                log.info("Printing card balance");
                // Every receipt value is made a String with + "", so a null field prints as the
                // text "null" rather than failing.
                CustomData cd = new CustomData();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("balance", SumFormatter.format(balance) + "");
                data.put("overdraft", SumFormatter.format(exceed) + "");
                data.put("total", SumFormatter.format(total) + "");
                data.put("currency", balanceResult.getCurrency().getDigitCode() + "");
                data.put("pan", cardInfo.getPan());
                data.put("auth", balanceResult.getAuthIdentResponse() + "");
                data.put("merchant", balanceResult.getMerchant() + "");
                data.put("terminal", balanceResult.getTerminal() + "");
                data.put("rrn", balanceResult.getRrn() + "");
                data.put("stan", balanceResult.getStan() + "");
                AccountInfo ai = cardInfo.getAccountInfo();
                // The account key is added only when account info exists, so the template sees no
                // account entry otherwise.
                if (ai != null)
                    data.put("account", ai.getNumber());
                cd.setData(data);
                Map<String, Object> customData = new HashMap<String, Object>();
                // The date formatter and the current time go into the separate custom-data map,
                // because the string map cannot hold them.
                customData.put("df", new SimpleDateFormat("dd.MM.yy HH:mm"));
                customData.put("now", new Date());
                cd.setCustomData(customData);

                cd.setTemplate("card_balance.tpl");
                // The completion dialog is shown before the print job is queued. Its
                // ModuleActionListener, like every other final dialog here, passes control back to
                // the module.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("Provider.card.balance.complete", locale), 5, DC.cases(8, locale), UserCase.Ok);
                dialog.addListener(new ModuleActionListener(BalanceInputModule.this));
                context.showWait(null);
                context.showDialog(dialog);
                context.getPrinterQueue().enqueueCustomData(cd);
            } else {
                log.info("Show dialog with card balance");
                // The currency label is looked up by the currency's digit code, so each supported
                // code needs its own message key.
                String currency = LocalizedMessages.get("Provider.card.balance.currency.code." + balanceResult.getCurrency().getDigitCode(), locale);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        MessageFormat.format(
                                LocalizedMessages.get("Provider.card.balance.text", locale),
                                SumFormatter.format(balance),
                                SumFormatter.format(exceed),
                                SumFormatter.format(total),
                                currency),
                        20,
                        DC.cases(8, locale),
                        UserCase.Ok);
                dialog.addListener(new ModuleActionListener(BalanceInputModule.this));
                context.showWait(null);
                context.showDialog(dialog);
            }
        }
    }

    final class BalanceResultListener implements CardModuleResultListener {

        /**
         * Two buttons are offered. Cancel carries the "print" label and Ok carries the "screen"
         * label, and Ok is the default case.
         */
        private void showBalance(OperationBalanceResult resultCopy, CardInfo cardInfo) {
            // The operation is over once a result arrives, so the flag is cleared before any
            // dialog appears.
            operationStarted = false;
            UserAction.getInstance().update();
            log.info(">>>onSuccess");
            log.info("OperationBalanceResult: " + resultCopy);
            log.info("Show question dialog");
            DisplayedUserCase[] ducs = new DisplayedUserCase[]{
                    new DisplayedUserCase(UserCase.Cancel, LocalizedMessages.get("Provider.card.balance.print", locale)),
                    new DisplayedUserCase(UserCase.Ok, LocalizedMessages.get("Provider.card.balance.screen", locale))};
            DialogScreen screen = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Provider.card.balance.question", locale), 20, ducs, UserCase.Ok);
            screen.addListener(new BalanceDialogListener(resultCopy, cardInfo));
            context.showDialog(screen);
        }

        @Override
        public final void onResult(OperationResult result, CardInfo cardInfo) {
            // The cast assumes the card module returns a balance result for balance(). Any other
            // result type throws ClassCastException.
            showBalance((OperationBalanceResult) result, cardInfo);
        }

        @Override
        public void onCardData(CardData cardData) {
        }

        @Override
        public final void onError(CardModuleError cme, String msg, CardInfo cardInfo) {
            operationStarted = false;
            log.info(">>>onError " + cme + ", " + msg + " CardInfo: " + cardInfo);
            UserAction.getInstance().update();
            // After the wrong-PIN notice closes, whatever case the user picks, the balance request
            // is sent again and the flag is raised again.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        operationStarted = true;
                        cardModule.balance(resultListener);
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.card.balance.error1", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ModuleActionListener(BalanceInputModule.this));
                context.showDialog(dialog);
            } else {
                context.showWait(null);
                DialogScreen dialog;
                // A non-empty msg is looked up as a message key, with msg itself as the third
                // argument, and inserted into error3. A null or empty msg falls back to the
                // generic error2 text.
                if (msg != null && !msg.isEmpty()) {
                    dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(LocalizedMessages.get("Provider.card.balance.error3", locale), LocalizedMessages.get(msg, locale, msg)), 20, DC.cases(8), UserCase.Ok);
                } else {
                    dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.card.balance.error2", locale), 20, DC.cases(8), UserCase.Ok);
                }
                dialog.addListener(new ModuleActionListener(BalanceInputModule.this));
                context.showDialog(dialog);
            }
        }
    }

    final class BalanceCallbackHandler extends CardEventHandler {

        public BalanceCallbackHandler(AppContext sc, Environment env, Logger log) {
            super(sc, env, log);
        }

        @Override
        public final void closeSession() {
            BalanceInputModule.this.onIntentCancel(null);
        }
    }

    @Override
    protected final void _restore() {
    }
}
