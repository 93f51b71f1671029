/*
 * Runs a cash deposit through a bank card session and then a payment for the account the bank
 * reports. runCardModule opens the session and sends saved form values to the bank's deposit call,
 * with results coming back through a shared relay to BankDepositResultListener. When the bank asks
 * for cash, CashRequireHandler verifies the account with the provider, first showing a commission
 * notice if a setting enables it. VerifyResultHandler then shows a confirm screen built from the
 * returned data, or starts payment at once. Screen data gathered in extraData and the confirm
 * screen kept in currentScreen are shared across these callbacks.
 */
package ru.torteza.module.input.card;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CashRequireListener;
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
import ru.torteza.module.bankcard.BankCardProcessingModule;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleBase2;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.relay.DepositResultRelay;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.FormLoader;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.payment.PaymentModule2;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.provider.CommissionVerifyListener;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

public final class CashToNoCardInputModule extends CardModuleBase2 {
	
	/**
	 * Created once in the constructor; verifyAccount and CommissionDialogListener both send their
	 * verification requests through it.
	 */
	private final ProviderVerifier provider;
	/**
	 * Set when VerifyResultHandler builds a confirm screen; _restore shows it again, and onRetry
	 * checks it for null to choose between verifying again and restoring.
	 */
	private CommonScreen currentScreen;
	private BankModule bankModule;
	private Map<String, Object> extraData;

    public CashToNoCardInputModule(AppContext context) {
		super(context);
		provider = new ProviderVerifier(context);
	}

	@Override
	protected final void runCardModule(Environment environment, AppContext context) {
        log.info("Start module: CashToNoCardInputModule");

        environment.setProcessingModule(new BankCardProcessingModule(context));
        environment.setPaymentModule(PaymentModuleFactory.selectPaymentModule(context, environment.getMenuItem(), new PaymentModule2(context)));
        CardModuleStore.getInstance().updateTerminalAddress(environment.getPoint());
        
        // Created before openCardSession because the handler passed there receives onScreenData
        // calls, which write into this map.
        extraData = new HashMap<String, Object>();
		cardModule = openCardSession(environment, new CashRequireHandler(context, environment, log));
		// Stays null both when no card session opened and when the session has no bank module;
		// either case leads to the no-card-module dialog.
		bankModule = cardModule == null ? null : cardModule.getBankModule();
		
        if (bankModule != null) {
        	// The listener goes on the relay before deposit is called, so any result the bank
        	// reports reaches BankDepositResultListener; operationStarted stays true until onError
        	// clears it.
        	CardModuleStore.getInstance().getDepositResultRelay().setListener(new BankDepositResultListener());
        	operationStarted = true;
        	try {
        		// The menu item's service code selects which saved field values FormLoader returns
        		// for the deposit.
        		int code = environment.getMenuItem().getService().getCode();
        		DepositResultRelay bankDepositProxy = CardModuleStore.getInstance().getDepositResultRelay();
        		// A failure here is logged and reported through the listener's onError, which
        		// shows the error dialog and resets operationStarted.
        		bankModule.deposit(FormLoader.getFieldValues(code, locale), bankDepositProxy);
        	} catch (Exception e) {
        		log.error(e);
        		// A null error and a null message send onError down its generic branch, because
        		// null is not ERROR_USER_CANCEL and the message is empty, so the error2 dialog is
        		// shown.
        		new BankDepositResultListener().onError(null, null);
        	}
        } else {
            context.showDialog(showNoCardModuleError());
        }
    }
	
	@Override
	protected final void _restore() {
		// Runs any pending cancel callback first, then shows the saved confirm screen again in a
		// new content wrapper.
		PaymentHelper.runIfPresent(cancelListener);
    	context.showScreen(new CommonContentScreen(currentScreen));
	}
	
	@Override
	protected final SumScreenDescription _createSSD(Environment environment) {
        final SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        // The decor comes from the Module.cashtocard.payment.decor setting and is null when that
        // setting is absent.
        ssd.setDecor(AppDefaults.getInstance().getProperty("Module.cashtocard.payment.decor", null));
        return ssd;
	}

	/**
	 * Puts the account number into both id1 and account, using empty strings when no account info
	 * came. Commission, verify flag and min/max flag come from the current menu item, and the
	 * result goes to a VerifyResultHandler that carries the same account info.
	 */
	private void verifyAccount(AccountInfo ai) {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("id1", new InputElement("id1", "id1", ai == null ? "" : ai.getNumber()));
		form.put("account", new InputElement("account", "account", ai == null ? "" : ai.getNumber()));
		MenuItem mi = environment.getMenuItem();
		provider.verifyDataWithCommission(mi.getService(), mi.getCommission(), mi.isVerify(), form,
				new VerifyResultHandler(ai), locale, mi.isIgnoreMinMaxCommission());
	}

	private void startPaymentWithDetails(AccountInfo ai, HashMap<String, Object> serverData) {
        // extraData is merged first and serverData second, so a key present in both takes the
        // value the server returned.
        parameters.putAll(extraData);
        if (serverData != null) {
            parameters.putAll(serverData);
        }
        
        Object obj = parameters.get("PAN");
        if (obj instanceof InputElement) {
        	InputElement ie = (InputElement)obj;
        	// A PAN entry with a null value is left in place. Masking needs at least ten
        	// characters: 1234567890123456 becomes 123456*****3456, while a value that does not
        	// match is kept unchanged.
        	if (ie.getValue() != null) {
        		parameters.remove("PAN");
        		// Mask the card number, keeping only the first six and last four digits
        		parameters.put("id1", new InputElement("id1", LocalizedMessages.get("Module.card.pan", locale),
        				ie.getValue().replaceAll("^(\\d{6}).*(\\d{4})$", "$1*****$2")));
        	}
        }
        
        // This runs after the PAN step, so when both PAN and ACCOUNT are present, id1 ends up
        // holding the account number. With no account info, ACCOUNT stays in the parameters.
        if (ai != null && parameters.get("ACCOUNT") != null) {
        	parameters.remove("ACCOUNT");
        	parameters.put("id1", new InputElement("id1", LocalizedMessages.get("Module.card.account", locale), ai.getNumber()));
        }

        _startPayment(environment, createSSD(environment), parameters);
	}
	
	/**
	 * Gets the bank's deposit outcome from the shared relay. Every error dialog it shows lasts 20
	 * and closes through a ModuleActionListener bound to this module.
	 */
	final class BankDepositResultListener implements BankModuleResultListener {

		@Override
		public final void onError(BankModuleError bme, String message) {
			// Cleared before any dialog is shown, so the module no longer counts as mid-operation
			// while the error is on screen.
			operationStarted = false;
			log.info(">>>onError " + bme + ", " + message);
            UserAction.getInstance().update();
            if (bme == BankModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error, LocalizedMessages.get("Provider.card.bank.deposit.error1", locale),
                        20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ModuleActionListener(CashToNoCardInputModule.this));
                context.showDialog(dialog);
            } else {
                context.showWait(null);
                if (message == null || message.isEmpty()) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error, LocalizedMessages.get("Provider.card.bank.deposit.error2", locale),
                            20, DC.cases(8), UserCase.Ok);
                    dialog.addListener(new ModuleActionListener(CashToNoCardInputModule.this));
                    context.showDialog(dialog);
                } else {
                    // The bank's message is passed to the three-argument lookup both as the key
                    // and as the third argument, and the text found is placed into the error3
                    // template with MessageFormat.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error, MessageFormat.format(
							LocalizedMessages.get("Provider.card.bank.deposit.error3", locale),
							LocalizedMessages.get(message, locale, message)),
                            20, DC.cases(8), UserCase.Ok);
                    dialog.addListener(new ModuleActionListener(CashToNoCardInputModule.this));
                    context.showDialog(dialog);
                }
            }
		}

		private void proceedWithCard(CardInfo ci) {
            putPanHash(ci.getPanHash().getSha1());
        }

		@Override
		public final void onResult(OperationResult result, CardInfo info) {
            // Only the SHA-1 form of the card's PAN hash is recorded; the OperationResult itself
            // is not read here.
            putPanHash(info.getPanHash().getSha1());
		}
	}

	/**
	 * Handles events from the card session opened in runCardModule. Closing the session is treated
	 * as a cancel of this module.
	 */
	final class CashRequireHandler extends CardEventHandler {
		
		public CashRequireHandler(AppContext context, Environment environment, Logger log) {
			super(context, environment, log);
		}

		@Override
		public final void closeSession() {
			CashToNoCardInputModule.this.onIntentCancel(null);
		}

		@Override
		public final void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
			CashToNoCardInputModule.this.log.info("CardToNoCard.require: isEmitent = " + isEmitent + "; ai = " + ai +
					"; cl = " + cl);
			CashToNoCardInputModule.this.context.showWait(null);
			CardModuleStore.getInstance().setBankCashRequireListener(cl);
			// The setting defaults to false, so unless it is set, the commission notice is skipped
			// and verification starts at once.
			if (AppDefaults.getInstance().getBooleanProperty("Module.cashtocard.comission.show", false)) {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(
						DialogType.Info, LocalizedMessages.get("Provider.card.commission", CashToNoCardInputModule.this.locale),
						10, DC.cases(8), UserCase.Ok);
				dialog.addListener(new CommissionDialogListener(ai));
				CashToNoCardInputModule.this.context.showDialog(dialog);
			} else {
				verifyAccount(ai);
			}
		}

		@Override
		public final void onScreenData(Map<String, Object> d) {
			// Each call adds to extraData, and a later key replaces an earlier one; the map is
			// merged into the payment parameters before server data.
			extraData.putAll(d);
		}
	}

	/**
	 * Drives the confirm screen: Next starts payment with the account and verified data, while
	 * Exit and Prev both cancel the module. Any other action only updates the stored cancel
	 * callback.
	 */
	final class ConfirmScreenHandler extends ScreenAdapter {
		
		private final AccountInfo accountInfo;
		private final HashMap<String, Object> data;

		public ConfirmScreenHandler(AccountInfo ai, HashMap<String, Object> data) {
			accountInfo = ai;
			this.data = data;
		}

		@Override
		public final void onAction(String action, Map<String, Object> localData, Runnable cancelListener) {
			log.info("Action " + action + " on confirm screen");
	        // Stored on the module before acting so that _restore and VerifyResultHandler can
	        // later run it.
	        CashToNoCardInputModule.this.cancelListener = cancelListener;
	        if (ActionType.isNext(action)) {
	        	startPaymentWithDetails(accountInfo, data);
	        } else if (ActionType.isExit(action)) {
	        	cancel(null);
	        } else if (ActionType.isPrev(action)) {
	        	cancel(null);
	        }
		}
	}

	/**
	 * Receives the provider's verification outcome for one account and decides whether to show a
	 * confirm screen, pay directly, cancel or retry.
	 */
	final class VerifyResultHandler implements CommissionVerifyListener {
		
		private final AccountInfo accountInfo;
		
		public VerifyResultHandler(AccountInfo ai) {
			accountInfo = ai;
		}

        @Override
        public final void onResult(VerifyResult result) {
            log.info("Результат проверки номера: " + result);
            // Without data items there is nothing to confirm, so payment starts directly with no
            // server data.
            if (result.getDataItems() != null && result.getDataItems().length > 0) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                for (VerifyDataItem vdi : result.getDataItems()) {
                    // Only In and InOut items reach the confirm data, and a missing flags value
                    // becomes 0. A repeated key keeps the last item.
                    if (ArgumentType.In.equals(vdi.getType())
                            || ArgumentType.InOut.equals(vdi.getType())) {
                        data.put(vdi.getKey(), new InputElement(vdi.getKey(), vdi.getKeyTitle(),
                                vdi.getValue(), vdi.getValueTitle(), vdi.getFlags() != null ?
                                vdi.getFlags().intValue() : 0));
                    }
                }
                ConfirmScreenDescription sd = new ConfirmScreenDescription();
                sd.setButtons(InputScreenHelper.createCommissionButtons());
                sd.setTitle(result.getTitle());
                CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
                currentScreen = cs;
                // The handler carries the account info and the collected data, so the Next action
                // can start payment with them.
                cs.setListener(new ConfirmScreenHandler(accountInfo, data));
                try {
                	cs.init(ScreenHelper.processBack(sd, false, true),
                			InputScreenHelper.createScreenInit(environment, data));
				} catch (InitException ex) {
					// On init failure no screen is shown; only the pending cancel callback runs.
					log.error(ex, ex);
					PaymentHelper.runIfPresent(cancelListener);
					return;
				}
            	context.showScreen(new KeyboardFocusContentScreen(cs));
        	} else {
        		startPaymentWithDetails(accountInfo, null);
        	}
	    }

        @Override
        public final void onSkip() {
            log.debug("Онлайн проверка не требуется, перехожу к оплате");
            startPaymentWithDetails(accountInfo, null);
        }

        @Override
        public final void onCancel() {
        	// After the module's cancel callback, the bank's stored cash-require listener, if any,
        	// is told to cancel.
        	log.info("Erron on verify");
        	PaymentHelper.runIfPresent(cancelListener);
            CashRequireListener crl = CardModuleStore.getInstance().getBankCashRequireListener();
            if (crl != null) {
            	crl.onCancel();
            }
        }

        @Override
        public final void onRetry() {
        	log.info("Erron on verify. Restore module");
        	// With no saved confirm screen yet, verification runs again.
        	if (currentScreen == null) {
        		verifyAccount(accountInfo);
        		return;
        	}
            restore();
        }
	}

	final class CommissionDialogListener implements DialogListener {

		private final AccountInfo accountInfo;

		public CommissionDialogListener(AccountInfo ai) {
			accountInfo = ai;
		}

		@Override
		public final void dialogClosed(UserCase userCase) {
	        // The dialog result is ignored, so verification runs whatever button closed it. Unlike
	        // verifyAccount, id1 is sent empty here and only account holds the number.
	        Map<String, Object> form = new HashMap<String, Object>();
	        form.put("id1", new InputElement("id1", "id1", ""));
	        form.put("account", new InputElement("account", "account", accountInfo == null ? "" : accountInfo.getNumber()));
			MenuItem mi = environment.getMenuItem();
			provider.verifyDataWithCommission(mi.getService(), mi.getCommission(), mi.isVerify(), form,
					new VerifyResultHandler(accountInfo), locale, mi.isIgnoreMinMaxCommission());
		}
	}
}
