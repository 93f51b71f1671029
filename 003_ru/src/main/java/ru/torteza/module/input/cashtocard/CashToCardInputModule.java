/*
 * Drives a cash top-up of a payment card. It opens a card session, shows a confirm screen and,
 * when the user goes ahead, asks the card module to deposit through the shared result relay. When
 * the card side reports that cash is required, it may show a commission notice, then runs an
 * online number check with commission through ProviderVerifier; any input fields the check returns
 * are shown on a further confirm screen before payment starts. Inner listener classes pass control
 * between these steps and share panMasked, screen and the inherited cancelListener,
 * operationStarted and parameters. The payment itself starts in toPreparePayments, which merges
 * the verification data and the account details into parameters.
 */
package ru.torteza.module.input.cashtocard;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.PaymentModuleFactory;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleBase2;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.relay.CardModuleResultRelay;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.payment.PaymentModule2;
import ru.torteza.module.bankcard.BankCardProcessingModule;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.provider.CommissionVerifyListener;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Пополнение платежной карты наличными со входными данными
 */

public final class CashToCardInputModule extends CardModuleBase2{
    /**
     * Card number as reported by onCardData. It stays empty until the card module reports card
     * data, and toPreparePayments puts it into the payment parameters under "#panmasked".
     */
    private String panMasked = "";
    /**
     * Runs the online number check with commission; it is created once per module instance from
     * the context.
     */
    private final ProviderVerifier provider;
    /**
     * The last confirm screen built from verification data, null until VerifyResultListener builds
     * one. onRetry uses null to choose between verifying again and restoring, and _restore shows
     * this screen again.
     */
    private CommonScreen screen;
    public CashToCardInputModule(AppContext context) {
        super(context);
        this.provider = new ProviderVerifier(context);
    }    
    
    /**
     * The final step before payment. serverData entries (the In/InOut elements from verification,
     * or null when there were none or the check was skipped) go into parameters first. Then come
     * the account fields under id1, id2 and type and the card number under #panmasked, so these
     * fixed keys overwrite any server entries with the same name. Payment then starts with the sum
     * screen description from createSSD.
     */
    private void toPreparePayments(AccountInfo ai, HashMap<String, Object> serverData) {
        log.info("CashToCardInputModule: toPreparePayments");
        log.info("    Account info: " + ai);
        log.info("    Server data: " + serverData);
        if (serverData != null) {                    
            this.parameters.putAll(serverData);
        } 
        
        if (ai != null) {
            parameters.put("id1", new InputElement("id1", LocalizedMessages.get("Module.card.account", this.locale), ai.getNumber()));
            // A missing currency gives an empty string instead of a digit code.
            parameters.put("id2", new InputElement("id2", LocalizedMessages.get("Module.card.account.currency", this.locale), ai.getCurrency() == null ? "" : ai.getCurrency().getDigitCode()));
            // The account type is stored with its string code as the value, its toString form as
            // the value title, and flags 0.
            parameters.put("type", new InputElement("type", LocalizedMessages.get("Module.card.account.type", this.locale), ai.getType().getStringCode(), String.valueOf(ai.getType()), 0));                                      
        }                                      
            
        // Added even when ai is null; it holds "" if no card data arrived before this point.
        this.parameters.put("#panmasked", new InputElement("#panmasked", LocalizedMessages.get("Module.card.account", this.locale), panMasked));
            
        this._startPayment(this.environment, createSSD(this.environment), this.parameters);
    }
    
    /**
     * Handles the first confirm screen, the one runCardModule shows after the card session opens.
     */
    final class InputScreenListener extends ScreenAdapter{        
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {            
            // Saved so that the verification failure paths and _restore can run the screen's
            // cancel callback later.
            CashToCardInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm input screen: " + action);
            if(ActionType.isNext(action)){
                log.info("Start card operation");
                // Marks the card operation as in progress; onError and onCashRequire clear it
                // again.
                operationStarted = true;
                // Пытаемся пополнить карту...
                CardModuleResultRelay depositProxy = CardModuleStore.getInstance().getCardModuleResultRelay();
                depositProxy.setListener(new CardOperationListener());
                cardModule.deposit(depositProxy);
                log.info("Done");                
            }else{
                // Any action other than next, including back or exit, cancels the module.
                cancel(null);
            }
        }
    }       
    
    /**
     * onResult is left empty, so this listener only records card data and reports deposit errors
     * as dialogs.
     */
    final class CardOperationListener implements CardModuleResultListener{        
        @Override
        public void onCardData(CardData cd) {
            log.info("onCardData: " + cd);
            // Kept for toPreparePayments, which adds it to the payment parameters.
            panMasked = cd.getPan();
            log.info("panMasked: " + panMasked + " " + panMasked.hashCode());
        }

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            // The deposit attempt has ended, so the in-progress flag is cleared before a dialog is
            // chosen.
            operationStarted = false;
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);

            UserAction.getInstance().update();
            DialogScreen r;
            Locale la = locale;
            // On a wrong PIN, closing the dialog retries the deposit through
            // WrongPinDialogListener. A user cancel and every other error get a dialog handled by
            // ModuleActionListener for this module.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                String s = LocalizedMessages.get("Provider.card.pin-wrong", la);
                r = createQuestionDialog(s, new WrongPinDialogListener());
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                String s = LocalizedMessages.get("Provider.card.topup.error1", la);
                r = createQuestionDialog(s, new ModuleActionListener(CashToCardInputModule.this));
            } else {
                String s;
                // A non-empty message is looked up as a localized key, with the raw message passed
                // as the third argument, and formatted into the error3 text. A null or empty
                // message uses the plain error2 text.
                if ((message != null) && (!message.isEmpty())) {
                    s = LocalizedMessages.get("Provider.card.topup.error3", la);
                    s = MessageFormat.format(s, LocalizedMessages.get(message, la, message));
                } else {
                    s = LocalizedMessages.get("Provider.card.topup.error2", la);
                }
                r = createQuestionDialog(s, new ModuleActionListener(CashToCardInputModule.this));
            }
            context.showWait(null);

            context.showDialog(r);
        }

        @Override
        public void onResult(OperationResult result, CardInfo cardInfo) {
        }

        /**
         * Builds an OK question dialog with the given text and attaches the listener that decides
         * what happens once it closes.
         */
        private DialogScreen createQuestionDialog(String msg, DialogListener dialogListener) {
            AbstractComponentFactory f = ComponentFactory.getInstance();
            DialogScreen res = f.createDialog(DialogType.Question, msg, 20, DC.cases(8), UserCase.Ok);
            res.addListener(dialogListener);
            return res;
        }
    }       
    
    /**
     * Used only when Module.cashtocard.comission.show is true. Closing the commission notice, with
     * any result, starts the online check for the stored account.
     */
    final class CommissionDialogListener implements DialogListener{
        private final AccountInfo accountInfo; 
        
        public CommissionDialogListener(AccountInfo ai) {
            accountInfo = ai;
        }     
        
        @Override
        public void dialogClosed(UserCase result) {
            log.info("Comission dialog closed with result: " + result);
            MenuItem menuItem = environment.getMenuItem();

            log.info("Make online verify, ai=" + accountInfo);
            
            // A null account sends an empty number to the check.
            provider.verifyNumberWithCommission(menuItem.getService(), menuItem.getCommission(), 
                    menuItem.isVerify(), accountInfo == null ? "" : accountInfo.getNumber(), new VerifyResultListener(accountInfo), locale, menuItem.isIgnoreMinMaxCommission());
        }        
    }    
    
    /**
     * Handles the confirm screen built from verification data; it keeps the account and the
     * collected elements so that next passes them on unchanged.
     */
    final class ConfirmScreenListener extends ScreenAdapter{
        private final AccountInfo accountInfo;
        private final HashMap<String, Object> formData;

        public ConfirmScreenListener(AccountInfo ai, HashMap<String, Object> data) {
            accountInfo = ai;
            formData = data;
        }
        
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action " + action + " on confirm screen");
            CashToCardInputModule.this.cancelListener = cancelListener;
            if(ActionType.isNext(action)){
                toPreparePayments(accountInfo, formData);
            }else if(ActionType.isExit(action) || ActionType.isPrev(action)){
                cancel(null);
            }
        }
    }    
    
    /**
     * Receives the outcome of verifyNumberWithCommission for one account; it is created from the
     * commission dialog, from onCashRequire and from onRetry.
     */
    final class VerifyResultListener implements CommissionVerifyListener{
        private final AccountInfo accountInfo;        

        public VerifyResultListener(AccountInfo ai) {
            accountInfo = ai;
        }

        @Override
        public void onResult(VerifyResult res) {
            log.info("Результат проверки номера: " + res);
            // Non-empty data items lead to a confirm screen; null or empty items go straight to
            // payment with no server data.
            if((res.getDataItems() != null) && (res.getDataItems().length > 0)){
                HashMap<String, Object> data = new HashMap<String, Object>();
                for(VerifyDataItem vdi : res.getDataItems()){
                    // Only In and InOut items become input elements, and all other items are
                    // dropped. Missing flags count as 0.
                    if(ArgumentType.In.equals(vdi.getType()) || ArgumentType.InOut.equals(vdi.getType())){
                        data.put(vdi.getKey(), new InputElement(vdi.getKey(), vdi.getKeyTitle(), 
                                vdi.getValue(), vdi.getValueTitle(), vdi.getFlags() != null ? vdi.getFlags() : 0));
                    }
                }       

                ConfirmScreenDescription sd = new ConfirmScreenDescription();
                sd.setButtons(InputScreenHelper.createCommissionButtons());
                sd.setTitle(res.getTitle());

                CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
                // Stored before init so that onRetry and _restore can find it even if init later
                // fails.
                screen = cs;
                cs.setListener(new ConfirmScreenListener(accountInfo, data));
                try{    
                    // If init fails, the error is logged, the cancel callback runs and the method
                    // returns without showing the screen or starting payment.
                    cs.init(ScreenHelper.processBack(sd, false, true), InputScreenHelper.createScreenInit(environment, data));
                }catch (InitException ex) {
                    log.error(ex,ex);      
                    PaymentHelper.runIfPresent(cancelListener);
                    return;
                }

                context.showScreen(new KeyboardFocusContentScreen(cs));
            }else{
                toPreparePayments(accountInfo, null);
            }            
        }

        @Override
        public void onSkip() {
            log.debug("Онлайн проверка не требуется, перехожу к оплате");
            toPreparePayments(accountInfo, null);
        }

        @Override
        public void onCancel() {
            // Verification failed: the screen's cancel callback runs and the pending cash request
            // held by CardModuleStore is cancelled.
            log.info("Erron on verify");
            PaymentHelper.runIfPresent(cancelListener);
            CardModuleStore.getInstance().cancelCashRequire();
        }

        @Override
        public void onRetry() {
            // With no saved confirm screen yet, verification runs again. Otherwise restore() leads
            // to _restore, which shows the saved confirm screen again.
            log.info("Erron on verify. Restore module");
            if (screen == null) {
                MenuItem menuItem = environment.getMenuItem();
                provider.verifyNumberWithCommission(menuItem.getService(), menuItem.getCommission(), 
                        menuItem.isVerify(), accountInfo == null ? "" : accountInfo.getNumber(), new VerifyResultListener(accountInfo), locale, menuItem.isIgnoreMinMaxCommission());
                return;
            }
            restore();
        }        
    }
    
    /**
     * Closing the wrong-PIN dialog, with any result, repeats the deposit the same way
     * InputScreenListener does, with a new CardOperationListener on the shared relay.
     */
    final class WrongPinDialogListener implements DialogListener {
        @Override
        public void dialogClosed(UserCase result) {
            log.info("Wrong pin dialog closed. Start card operation");
            operationStarted = true;
            // Пытаемся пополнить счет...
            CardModuleStore cmStore = CardModuleStore.getInstance();
            cmStore.getCardModuleResultRelay().setListener(new CardOperationListener());
            cardModule.deposit(cmStore.getCardModuleResultRelay());
            log.info("Done");
        }
    }       

    /**
     * Session listener passed to openCardSession; it overrides closeSession and onCashRequire.
     */
    final class CardToCardListener extends CardEventHandler {

        public CardToCardListener(AppContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        @Override
        public void closeSession() {
            // A closed card session is handled as an intent cancel with a null argument.
            onIntentCancel(null);
        }

        @Override
        public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
            log.info("CardToCard: require: isEmitent = " + isEmitent + "; ai = " + ai+ "; cl = " + cl);
            
            // The card step is over, so the in-progress flag is cleared.
            operationStarted = false;
            
            CashToCardInputModule.this.context.showWait(null);
            
            // The cash listener is kept in CardModuleStore, and VerifyResultListener.onCancel
            // cancels it from there.
            CardModuleStore.getInstance().setCashRequireListener(cl);
            
            AppDefaults props = AppDefaults.getInstance();
            
            // The property defaults to false, so when it is absent the commission dialog is
            // skipped and verification starts at once.
            if(props.getBooleanProperty("Module.cashtocard.comission.show", false)){
                log.info("Show comission dialog");

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("Provider.card.commission", locale), 10, 
                        DC.cases(8), UserCase.Ok);
                dialog.addListener(new CommissionDialogListener(ai));
                context.showDialog(dialog);
            }else{
                log.info("Make online verify");
                MenuItem menuItem = environment.getMenuItem();
                provider.verifyNumberWithCommission(menuItem.getService(), menuItem.getCommission(), 
                    menuItem.isVerify(), ai == null ? "" : ai.getNumber(), new VerifyResultListener(ai), locale, menuItem.isIgnoreMinMaxCommission());
            }
            
        }            
    }    
    
    @Override
    protected final void runCardModule(Environment environment, AppContext context) {
        log.info("Start module: CashToCardInputModule");
        
        // Reset on each start so that a previous run's flag does not carry over.
        operationStarted = false;
        
        environment.setProcessingModule(new BankCardProcessingModule(context));
        // The payment module is chosen by PaymentModuleFactory for the current menu item, which is
        // also given a new PaymentModule2.
        environment.setPaymentModule(PaymentModuleFactory.selectPaymentModule(context, environment.getMenuItem(), new PaymentModule2(context)));
        cardModule = openCardSession(environment, new CardToCardListener(context, environment, log));                    

        // Without a card module no screen is shown, only the no-card-module error dialog.
        if (cardModule != null) {
            CardConfirmHelper.showConfirmScreen(environment, context, new InputScreenListener(), log);
        } else {
            context.showDialog(showNoCardModuleError());
        }                                
    }
    
    @Override
    protected final SumScreenDescription _createSSD(Environment environment){ 
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        String decorId = AppDefaults.getInstance().getProperty("Module.cashtocard.payment.decor", null);
        ssd.setDecor(decorId);
        return ssd;
    }    
    
    @Override
    protected final void _restore() {
        log.info("CashToCardInputModule: _restore");
        PaymentHelper.runIfPresent(cancelListener);
        context.showScreen(new CommonContentScreen(screen));//Восстанавливаем экран ввода данных с параметрами
    }
}
