/*
 * Drives a card-to-card transfer: runCardModule installs the bank-card processing and
 * CardTransferModule payment modules, opens a card session and shows a confirm screen. Choosing
 * next there calls startTransfer, which routes the card module's answer through the shared result
 * relay to TransferListener. A result is written into the environment's init data and the payment
 * starts; an error shows a dialog that either retries (wrong PIN) or cancels the module.
 * operationStarted is set when a transfer begins and cleared by either callback, and
 * cancelListener is captured from each confirm-screen action so _restore can run it before showing
 * the screen again.
 */
package ru.torteza.module.input.cashtocard;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.OperationData;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleBase2;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.relay.CardModuleResultRelay;
import ru.torteza.module.bankcard.BankCardProcessingModule;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.CardTransferModule;
import ru.torteza.module.utils.ModuleActionListener;

/**
 * Card-to-card transfer (provider CardTransferProvider). The card module carries out the transfer
 * with the customer's card; its result is handed through the environment's init data to
 * CardTransferModule, which fills the pack and sends the payment to processing.
 */
public final class CardTransferInputModule extends CardModuleBase2 {

    /**
     * The same object passed to the base constructor; _restore takes no parameters and uses it to
     * rebuild the confirm screen.
     */
    private final AppContext appContext;

    public CardTransferInputModule(AppContext context) {
        super(context);
        this.appContext = context;
    }

    /**
     * The init data CardTransferModule reads back: the result, the card, the sum taken from the
     * card (the amount with the acquirer's fee) and the sum transferred.
     */
    static void putTransferData(Map<String, Object> initData, OperationTransferResult r, CardInfo cardInfo) {
        // A missing acquirer fee counts as zero; for example, amount 10000 with fee 150 gives
        // SUM_INCOME 10150 and SUM_OUTCOME 10000.
        long amount = r.getAmount();
        Amount fee = r.getAcquireFee();
        long income = amount + (fee == null ? 0L : fee.getValue());
        // put overwrites existing entries under these keys, so a later result replaces an earlier
        // one in the same map.
        initData.put("TRANSFER_RESUALT", r);
        initData.put("CARD_INFO", cardInfo);
        initData.put("SUM_INCOME", new Sum((int) income));
        initData.put("SUM_OUTCOME", new Sum((int) amount));
    }

    private void startTransfer() {
        // Set before the card module is called, so the flag is already true while it works; each
        // TransferListener callback clears it.
        operationStarted = true;
        // The relay is a shared singleton; installing a fresh listener on every start, including a
        // PIN retry, points its callbacks at this module.
        CardModuleResultRelay relay = CardModuleStore.getInstance().getCardModuleResultRelay();
        relay.setListener(new TransferListener());
        try {
            // The outcome is delivered through the relay's listener, not as a return value.
            cardModule.transfer(new OperationData(), relay);
        } catch (UnsupportedOperationException ex) {
            // A card module that cannot transfer says so at once instead of through the listener.
            log.error(ex, ex);
            // Reported as ERROR_MODULE with a null message; if the relay passes it on to
            // TransferListener, that produces the generic error2 dialog.
            relay.onError(CardModuleError.ERROR_MODULE, null, null);
        }
    }

    /**
     * Handles the confirm screen: it keeps the screen's cancel runnable, then starts the transfer
     * on next or cancels the module on any other action.
     */
    final class InputScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Stored before branching so that _restore can run it later.
            CardTransferInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm input screen: " + action);
            if (ActionType.isNext(action)) {
                startTransfer();
            } else {
                cancel(null);
            }
        }
    }

    final class TransferListener implements CardModuleResultListener<OperationTransferResult> {
        @Override
        public void onCardData(CardData cd) {
            log.info("onCardData: " + cd);
        }

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            // Cleared on every outcome, the same as in onResult.
            operationStarted = false;
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
            UserAction.getInstance().update();
            DialogScreen r;
            // Wrong PIN is the only case that retries: closing its dialog calls startTransfer
            // again, which sets the flag and installs a new relay listener.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                r = createDialog(LocalizedMessages.get("Provider.card.pin-wrong", locale), new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase result) {
                        startTransfer();
                    }
                });
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                // A user cancel, like every other error below, closes into ModuleActionListener,
                // which cancels the module.
                r = createDialog(LocalizedMessages.get("Provider.card.topup.error1", locale), new ModuleActionListener(CardTransferInputModule.this));
            } else {
                String s;
                // A non-empty message is localized and formatted into error3; a null or empty one
                // falls back to the generic error2 text.
                if ((message != null) && (!message.isEmpty())) {
                    s = MessageFormat.format(LocalizedMessages.get("Provider.card.topup.error3", locale), LocalizedMessages.get(message, locale, message));
                } else {
                    s = LocalizedMessages.get("Provider.card.topup.error2", locale);
                }
                r = createDialog(s, new ModuleActionListener(CardTransferInputModule.this));
            }
            context.showWait(null);
            context.showDialog(r);
        }

        @Override
        public void onResult(OperationTransferResult result, CardInfo cardInfo) {
            operationStarted = false;
            log.info("Transfer result: " + result + " CardInfo: " + cardInfo);
            // Init data may not exist yet; a new map is then created and stored in the
            // environment, so the payment module can read the transfer data from it.
            Map<String, Object> initData = environment.getInitData();
            if (initData == null) {
                initData = new HashMap<String, Object>();
                environment.setInitData(initData);
            }
            putTransferData(initData, result, cardInfo);
            // The payment starts only after the transfer data is in the init data.
            _startPayment(environment, createSSD(environment), parameters);
        }

        private DialogScreen createDialog(String msg, DialogListener dialogListener) {
            // Builds a question dialog with a single Ok case for every error message and attaches
            // the given listener before it is shown.
            DialogScreen res = ComponentFactory.getInstance().createDialog(DialogType.Question, msg, 20, DC.cases(8), UserCase.Ok);
            res.addListener(dialogListener);
            return res;
        }
    }

    /**
     * Card event handler whose closeSession ends the module through onIntentCancel with no
     * argument.
     */
    final class TransferEventHandler extends CardEventHandler {
        public TransferEventHandler(AppContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        @Override
        public void closeSession() {
            onIntentCancel(null);
        }
    }

    @Override
    protected final void runCardModule(Environment environment, AppContext context) {
        log.info("Start module: CardTransferInputModule");
        // Reset so that a new run starts with no operation in progress.
        operationStarted = false;
        // Both modules are installed before the card session opens, so they are in place when a
        // transfer result arrives.
        environment.setProcessingModule(new BankCardProcessingModule(context));
        environment.setPaymentModule(new CardTransferModule(context));
        cardModule = openCardSession(environment, new TransferEventHandler(context, environment, log));
        // With no session the transfer cannot start, so the no-card-module error is shown instead
        // of the confirm screen.
        if (cardModule != null) {
            CardConfirmHelper.showConfirmScreen(environment, context, new InputScreenListener(), log);
        } else {
            context.showDialog(showNoCardModuleError());
        }
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        // The decor comes from the Module.cashtocard.payment.decor default, and is null when that
        // property is unset.
        ssd.setDecor(AppDefaults.getInstance().getProperty("Module.cashtocard.payment.decor", null));
        return ssd;
    }

    @Override
    protected final void _restore() {
        log.info("CardTransferInputModule: _restore");
        // Runs the cancel runnable saved from the last confirm-screen action, if there is one,
        // before a new confirm screen is shown.
        PaymentHelper.runIfPresent(cancelListener);
        CardConfirmHelper.showConfirmScreen(environment, appContext, new InputScreenListener(), log);
    }
}
