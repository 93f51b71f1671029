/*
 * Settles the change left over after a payment. reinit reads the session's current pack and
 * branches on its payback type. Types 6 and 8 send the change to a phone through
 * processMobileChange. Type 4 hands a rebuilt pack to the payout module and type 5 hands one to
 * the processing module, while every other case goes straight to the present module. Each rebuilt
 * pack holds a new Keeper loaded only with the change and replaces the session pack. The inner
 * ServiceSelectScreen and the cancel dialog share this module's environment, cancelListener and
 * paybackReady flag, so reinit must run first to store the environment and reset the flag.
 */
package ru.torteza.module.payback;

import i18n.LocalizedMessages;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.ChequeNumbers;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.PaymentModuleFactory;
import ru.torteza.module.ending.DefaultEndingModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.module.processing.PaymentProcessingModule;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.operation.Operation;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.PinGenerator;

/**
 * Class <b>PaybackModule</b> implements the process of payout operation after user choice of payment service.
 */
public final class PaybackModule implements ReinitableModule {
	/**
	 * Application context
	 */
	private AppContext context;
	
	/**
	 * Payment environment
	 */
	private Environment environment;
	
	/** Service selection screen. */
	private ServiceSelectScreen selectScreen;

	/**
	 * Payout module message logger
	 */
	private Logger logger;
	
	/**
	 * Payment processing module, just reuse payment processing module
	 */
	private SmsAgreeModule processingModule;
	
	/**
	 * Ending module, just reuse default ending module
	 */
	private EndingModule endingModule;

	/**
	 * Request cancel action listener.
	 */
	private Runnable cancelListener;
	
	/**
	 * Flag that the payback pack was already prepared for the selected service.
	 */
	private boolean paybackReady;
	
	/**
	 * Creates a new PaybackModule instance.
	 * @param context application context
	 */
	public PaybackModule(AppContext context) {
		this.context = context;
		// One processing module is built here and later put into the environment by the selection
		// screen, so each service chosen there reuses this instance.
		processingModule = new PaymentProcessingModule(context);
		// This default ending module is replaced in onAction by whatever
		// PaymentModuleFactory.selectEndingModule returns for the chosen menu item.
		endingModule = new DefaultEndingModule(context);
		new ServiceSelectScreen();
		logger = Logger.getLogger("pay");
	}
	
	@Override
	public final void reinit(Environment environment) {
		// Cleared on each reinit so that the first Next action on the selection screen builds a
		// new payback pack from the session instead of reusing one from an earlier payment.
		paybackReady = false;
		Logger logger = Logger.getLogger("pay");
		logger.info(LocalizedMessages.get("Module.reinit", environment.getLocale()));
		context.addModuleListener(this);
		// The environment must be stored here before showCancelDialog or the selection screen
		// runs, as both read its locale and modules.
		this.environment = environment;

		// get last operation
		Pack pack = Session.getInstance().getPack();
		PackPayments.logPack("Reinit module payout pack", pack);
		
		// A null or empty change means there is nothing to pay back, so control goes directly to
		// the present module and no pack is rebuilt.
		if(pack.getSumResult().getChange() == null || pack.getSumResult().getChange().isEmpty()) {
			logger.info("Payment has no payback");
			environment.getPresentModule().present(environment);
			return;
		}

		// Type 6 is handled as mobile change only when the payback data is an InputElement,
		// because processMobileChange casts it; type 6 with other data falls through to the last
		// branch.
		if (pack.getPaybackType() == 6 && pack.getPaybackData() instanceof InputElement) {
			// do mobile change
			processMobileChange(pack);
			environment.getPresentModule().present(environment);
		} else if (pack.getPaybackType() == 3) {
			// do payment to service
			logger.info("Do payout to service");
			environment.getPresentModule().present(environment);
		} else if (pack.getPaybackType() == 8) {
			// do mobile change
			processMobileChange(pack);
			// Type 8 also goes through processMobileChange, which casts the payback data to
			// InputElement.
			environment.getPresentModule().present(environment);
		} else if (pack.getPaybackType() == 4) {
			logger.info("Do deferred payback");
			
			// create operation
			Pack pb = new Pack();
			pb.setPaymentType(2);
			// get(0) needs the original pack to hold at least one payment; the new payment copies
			// its data but starts with an empty outgoing sum.
			Payment parent = pack.getPayments().get(0);
			Payment payment = new Payment();
			payment.setSumOut(new Sum());
			payment.setData(parent.getData());
			pb.getPayments().add(payment);
			pb.setService(pack.getService());
			pb.setCommission(pack.getCommission());
			pb.setFraud(pack.isFraud());
			pb.setChangeNumber(pack.getChangeNumber());
			
			// set keeper
			Keeper sourceKeeper = new Keeper();
			// The new keeper receives only the change amount and keeps the protected flag of the
			// original keeper, so the payout works on the change and not on the whole deposit.
			sourceKeeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
	 		pb.setKeeper(sourceKeeper);
	 		// Cash, cashless and total sums come from the new keeper; the third to fifth arguments
	 		// are empty sums and the last two are null.
	 		pb.setSumResult(new SumResult(sourceKeeper.getCashSum(),
	 				sourceKeeper.getCashlessSum(), new Sum(), new Sum(),
	 				new Sum(), sourceKeeper.getSum(), null, null));
			
	 		// run payout
	 		Session.getInstance().setPack(pb);
			PackPayments.logPack("Deferred payout pack", pb);
	 		// The session pack is replaced first, so any later Session.getPack call sees the
	 		// payback pack and no longer the original payment.
	 		environment.getPayoutModule().start(environment);
		} else if(pack.getPaybackType() == 5) {
			logger.info("Do to save service payback");
			
			// create operation
			Pack pb = new Pack();
			pb.setPaymentType(2);
			Payment parent = pack.getPayments().get(0);
			Payment payment = new Payment();
			payment.setSumOut(new Sum());
			payment.setData(parent.getData());
			pb.getPayments().add(payment);
			pb.setService(pack.getService());
			pb.setCommission(pack.getCommission());
			pb.setFraud(pack.isFraud());
			
			// set keeper
			Keeper sourceKeeper = new Keeper();
			sourceKeeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
	 		pb.setKeeper(sourceKeeper);
	 		pb.setSumResult(new SumResult(sourceKeeper.getCashSum(),
	 				sourceKeeper.getCashlessSum(), new Sum(), new Sum(),
	 				new Sum(), sourceKeeper.getSum(), null, null));
			
	 		// Unlike the type 4 branch, this pack keeps payback type 5 and is opened in the
	 		// processing module instead of being started in the payout module.
	 		pb.setPaybackType(5);
	 		pb.setChangeNumber(pack.getChangeNumber());
	 		
	 		// perform payment to service
	 		Session.getInstance().setPack(pb);
	 		PackPayments.logPack("Do to save service pack", pb);
	 		environment.getProcessingModule().open(environment);
		} else if (pack.getSumResult().getChange() != null && !pack.getSumResult().getChange().isEmpty() &&
				pack.getPaybackType() != 3) {
			// Reached for any remaining payback type with non-empty change, including type 6 whose
			// payback data is not an InputElement; no pack is rebuilt.
			logger.info("Payment has payback, but payback already make. ");
			environment.getPresentModule().present(environment);
		}
	}
	
	@Override
	public final int getType() {
		return 9;
	}
	
	@Override
	public final int getInactivityTimeout() {
		return 120;
	}
	
	/**
	 * Cancel request action.
	 */
	@Override
	public final void cancel(Action2 intent) {
		// The intent is ignored, and every cancel request goes through the confirmation dialog.
		showCancelDialog();
	}

	/**
	 * Show dialog about user can reject receiving payback. Ask him for confirmation that he want to do this.
	 */
	private void showCancelDialog() {
		logger.info("Request to cancel payback");
		DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Question,
				LocalizedMessages.get("Module.reinit.cancel", environment.getLocale()), 20,
				DC.cases(9, environment.getLocale()), UserCase.Ok);
		ds.addListener(new DialogListener() {
			@Override
			public final void dialogClosed(UserCase userCase) {
				logger.info("User make choise " + userCase);
				// Ok builds a payback pack for the change; any other case runs the cancel listener
				// last remembered by the selection screen.
				if(userCase == UserCase.Ok) {
					logger.info("Exit to main menu, generate payout operation");
					
					// get last operation
					Pack pack = Session.getInstance().getPack();
					
					// create operation
					Pack pb = new Pack();
					pb.setPaymentType(2);
					Payment parent = pack.getPayments().get(0);
					Payment payment = new Payment();
					payment.setSumOut(new Sum());
					payment.setData(parent.getData());
					
					// cashback required - create payout to save service
					if(PaymentHelper.isCashBackRequired(pack)) {
						// When PaymentHelper reports that cashback is required, the pack gets type
						// 5 and carries no card.
						pb.setPaybackType(5);
					}
					// in other case do payout to cashback card
					else {
						pb.setPaybackType(1);
						// Otherwise a CashBackCard holding a newly generated PIN and the full
						// change sum is attached under type 1.
						CashBackCard cbc = new CashBackCard(PinGenerator.generate(),
								pack.getSumResult().getChange());
						pb.setCbc(cbc);
					}
					pb.getPayments().add(payment);
					pb.setService(pack.getService());
					pb.setCommission(pack.getCommission());
					pb.setChangeNumber(pack.getChangeNumber());
					
					// set keeper
					Keeper sourceKeeper = new Keeper();
					sourceKeeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
			 		pb.setKeeper(sourceKeeper);
			 		pb.setSumResult(new SumResult(sourceKeeper.getCashSum(),
			 				sourceKeeper.getCashlessSum(), new Sum(), new Sum(),
			 				new Sum(), sourceKeeper.getSum(), null, null));
					
			 		// run payout
			 		Session.getInstance().setPack(pb);
					// Both branches reach the processing module with the new pack already placed
					// in the session.
					environment.getProcessingModule().open(environment);
					
				} else {
					logger.info("Cancel action");
					PaymentHelper.runIfPresent(cancelListener);
				}
			}
		});
		ds.show(context.getShell());		
	}

	/**
	 * Performs mobile payout of the change.
	 * @param pack payment pack
	 */
	private void processMobileChange(Pack pack) {
		// The payback data is the phone input element; its value, value title and key title become
		// the form, view and title entries under key id1.
		InputElement phone = (InputElement) pack.getPaybackData();
		// create operation
		Random random = new Random();
		int id = SequenceManager.nextValue("operation-id");
		Operation operation = new Operation();
		operation.setFeHash(PaymentOperations.getDeviceHash());
		// The operation id is the next operation-id sequence value modulo 32000, so 65537 becomes
		// 1537; the check number is a random value from 0 to 31999.
		operation.setIdOperation(id % 32000);
		operation.setCheckNumber(random.nextInt(32000));
		// With the complex cheque format enabled, an input element holding the next cheque number
		// is added under cheque_number.
		if(AppDefaults.getInstance().getBooleanProperty(
				"printer.cheque.complexformat", false)) {
			InputElement cheque_number = new InputElement("cheque_number",
					"cheque_number",
					ChequeNumbers.getInstance().nextChequeNumber());
			operation.getInputElements().put("cheque_number", cheque_number);
		}
		operation.setDate(new Date());
		operation.setService(pack.getPaybackService());
		// A Commission built with 1 is the default, and it is replaced below only when the
		// menu-commission option applies and leaves no change.
		operation.setCommission(new Commission(1));
		operation.setDealer(environment.getDealer());
		operation.setPoint(environment.getPoint());
		operation.setPaymentSystem(environment.getPaymentSystem());
		
		// complex Phone and PhoneView
		operation.getForm().put("id1", phone.getValue());
		operation.getViews().put("id1", phone.getValueTitle());
		operation.getTitles().put("id1", phone.getKeyTitle());

		// store input element
		operation.getInputElements().put("id1",
				new InputElement("id1", phone.getKeyTitle(),
						phone.getValue(), phone.getValueTitle(), 0));
		
		// current keeper
		Keeper keeper = Session.getInstance().getCurrentKeeper();
		
		// All change withdraws to mobile
		operation.setSumResult(new SumResult(
				keeper.getCashSum(), keeper.getCashlessSum(),
				keeper.getSum(), keeper.getSum(), 
				new Sum(), new Sum(),
				null, null));
		
		// Если включена опция использовать комиссию из параметров меню,
		// то будем использовать комиссию из меню сервиса на мобильный платежный чек
		
		// Нам нужно получить меню для сервиса, найти его и использовать комиссию
		if(AppDefaults.getInstance().getBooleanProperty(
				"Module.reinit.change.modile.use-menu-comm", false)) {
			// The menu-commission path applies only to type 6; type 8 always keeps the default
			// result that sends the whole keeper sum out.
			if(pack.getPaybackType() == 6) {
				// The visitor walks the menu looking for the payback service's item; without a
				// match the default sum result and commission are kept.
				MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(pack.getPaybackService().getId());
				MenuUtils.processMenu(visitor);
				if(visitor.getMenuItem() != null) {
					// Пытаемся определить персональную комиссию
					Map<String, Object> params = new HashMap<String, Object>(operation.getInputElements());
					// A personal commission looked up from a copy of the operation's input
					// elements, id1 included, takes priority over the menu item's commission.
					Commission commission = ProviderVerifier.findPersonalCommission(params,
							pack.getPaybackService().getId(),
							pack.getPaybackService().getServiceTypeId());
					
					Commission c = commission == null ? visitor.getMenuItem().getCommission() : commission;
					// Out and change are resolved for the whole keeper sum under the chosen
					// commission together with the payback service's minimum commission,
					// commission and maximum sum, passing CASH and the menu item's ignore-min-max
					// flag.
					SumResult sr = CommissionCalculator.resolvePayment(
							keeper.getSum(),
							keeper,
							c,                       // commission fact
							pack.getPaybackService().getMinComm(),
							pack.getPaybackService().getCommission(),
							null,
							pack.getPaybackService().getMaxSum(),
							null, new Date(), "CASH", visitor.getMenuItem().isIgnoreMinMaxCommission(),
							pack.getProviderFee(), null);
					
					// when enabled, the whole sum goes to mobile
					if(MobileCapacities.getInstance().isBdpnEnabled()) {
						// With isBdpnEnabled, a result that sends nothing out or leaves change is
						// replaced by the default whole-sum result, so the phone receives the
						// entire keeper sum.
						if (sr.getOut().isEmpty() || !sr.getChange().isEmpty()) {
							sr = new SumResult(
									keeper.getCashSum(), keeper.getCashlessSum(),
									keeper.getSum(), keeper.getSum(), 
									new Sum(), new Sum(),
									null, null);
							logger.info("Corrected sum result: " + sr);
						}
					}
					
					// An empty out leaves the default sum result and commission in place.
					if(!sr.getOut().isEmpty()) {
						if(sr.getChange().isEmpty()) {
							// apply commission
							operation.setSumResult(sr);
							// The commission is applied only when it leaves no change, and flag
							// 0x4000 is added only if the personal commission was the one used.
							operation.setCommission(c);
							if(commission != null) {
								logger.info("Set personal mobile commission: " + commission);
								operation.setFlags(operation.getFlags() | 0x4000);
							}
						} else {
							// When the commission leaves change, the operation switches to the
							// original service, commission, payment tool and cashless data with
							// payback type 1. Nothing is sent out, and the whole keeper sum goes
							// into the sixth sum-result argument.
							operation.setService(pack.getService());
							operation.setCommission(pack.getCommission());
							operation.setPaymentTool(pack.getPaymentTool());
							operation.setCashlessData(pack.getCashlessData());
							operation.setPaybackType(1);
							// change withdraw in other method
							operation.setSumResult(new SumResult(
									keeper.getCashSum(), keeper.getCashlessSum(),
									new Sum(), new Sum(), 
									new Sum(), keeper.getSum(),
									null, null));
							Payment payment = pack.getPayments().get(0);
							// Each cleared entry of the original payment's data is added under its
							// own key alongside the id1 phone entries.
							for(InputElement ie : StoreHelper.clear(payment.getData()).values()) {
								operation.getForm().put(ie.getKey(), ie.getValue());
								operation.getViews().put(ie.getKey(), ie.getValueTitle());
								operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
								operation.getInputElements().put(ie.getKey(), ie);
							}
						}
					}
				}
			}
		}
		
		Operation lastPayment = Session.getInstance().getLastPayment();
		if (lastPayment != null) {
			// Дополнительные данные из предыдущей операции.
			operation.setChangeDate( Session.getInstance().getChangeDate() );
		}
		operation.setLocale(Locale.getDefault());
		operation.setKeeper(keeper);

		// The operation carries an empty change keeper, while the session keeper is attached as
		// its source.
		operation.setChange(new Keeper());
		operation.setChangeDate( Session.getInstance().getChangeDate() );
		
		// mark as offline payment
		operation.setOfflinePayment(true);
		
		try {
			// Processing is a direct call; only an Ok result clears the session's current keeper,
			// so after any other result or a ConnectorException the keeper stays in the session.
			ProcessingResult result = context.getClientInterface().process(operation);
			logger.info("Process mobile change " + operation + " with result: " + result);
			if(result != null) {
				if(result.getType() == ProcessingResultType.Ok) {
					Session.getInstance().setCurrentKeeper(null);
					
					// A single cheque is queued for printing only for type 6 and only when the
					// original service asks for it.
					if(pack.getService().isPrintSingleCheckOnMobileChange()) {
						if(pack.getPaybackType() == 6) {
							context.getPrinterQueue().enqueue(operation);
						}
					}
				}
			}
		} catch (ConnectorException ex) {
			// Connector failures are logged and not rethrown, so reinit still goes on to the
			// present module.
			logger.error(ex);
		}
	}
	
	/**
	 * Service select screen.
	 * 
	 */
	final class ServiceSelectScreen extends ScreenAdapter {
		
		/**
		 * Payment pack for payback.
		 */
		private Pack pack;
		
		/**
		 * Owner module.
		 */
		private PaybackModule owner;
		
		/**
		 * Creates a new ServiceSelectScreen instance.
		 */
		private ServiceSelectScreen() {
			// The owner reference gives the screen access to the module's context, environment and
			// cancelListener.
			owner = PaybackModule.this;
		}
		
		/**
		 * Set a payment pack for payback.
		 * @param pack payment pack.
		 */
		private void setPack(Pack pack) {
			this.pack = pack;
		}
		
		@Override
		public final void onAction(String action, Map<String, Object> data,
				Runnable cancelListener) {
			/*
			 * Remember cancel listener
			 */
			owner.cancelListener = cancelListener;
			// Before this check, every action stores the given cancel listener in the owner, where
			// the cancel dialog and the error paths later run it.
			if (ActionType.isNext(action)) {

				// get selected item
				MenuItem mi = (MenuItem) data.get ("item");
				// The MenuItem stored under the key item drives the input module, the ending
				// module, the allowed cash units and the init data.
				logger.info("Select: " + mi.getService().getName() +
						", id=" + mi.getService().getId());
				
				InputModule im = InputModuleFactory.getModule(mi.getService().getProviderType());
				
				// Для непредвиденных ситуаций
				String srvId = mi.getService().getName() + "," + mi.getService().getId();
				
				// messageId stays null on success; each failure sets it so that exactly one error
				// dialog follows the catch blocks.
				String messageId = null;
				try {
					// Only the first Next after reinit saves the original pack in this screen and
					// puts a pack holding just the change keeper into the session; later
					// selections reuse both.
					if(!paybackReady) {
						// get last operation
						Pack pack = Session.getInstance().getPack();
						setPack(pack);
						
						// set keeper
						Pack pb = new Pack();
						Keeper sourceKeeper = new Keeper();
						sourceKeeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
						pb.setKeeper(sourceKeeper);
						pb.setChangeNumber(pack.getChangeNumber());
						
						Session.getInstance().setPack(pb);
						paybackReady = true;
					}
					
					// The ending module is chosen per menu item, with a new DefaultEndingModule as
					// the fallback.
					endingModule = PaymentModuleFactory.selectEndingModule(context, mi, new DefaultEndingModule(context));
					
					environment.setMenuItem(mi);
					environment.setProcessingModule(processingModule);
					environment.setEndingModule(endingModule);
					Date now = new Date();
					// Coin and note limits are both taken for the same moment, now.
					environment.setAllowedCoins(PaymentOperations.getAllowedCashUnits(mi, 4, now));
					environment.setAllowedNotes(PaymentOperations.getAllowedCashUnits(mi, 3, now));
					// The init data is built from the original pack saved by setPack, with the
					// service id passed as a string.
					environment.setInitData(PaymentHelper.loadReinitParams(pack, Integer.toString(mi.getService().getId())));
					logger.info("Redirect params: " + environment.getInitData());
					// The input module starts only after the menu item, modules, cash units and
					// init data are all set in the environment it receives.
					im.start(environment, null);
				} catch(DescriptionException ex) {
					// Each failure logs the error, queues a SoftwareFault event tagged with the
					// service name and id, picks a message key and runs the cancel listener; init
					// errors and unknown errors share one key.
					logger.error("Can't run module", ex);
					owner.context.getClientInterface().enqueueEvent(
							new Event(EventType.SoftwareFault, srvId + "->DescriptionError: " + ex.getMessage()));
					messageId = "Module.entry.create.desc";
					PaymentHelper.runIfPresent(cancelListener);
				} catch(ModuleInitException ex) {
					logger.error("Can't run module", ex);
					owner.context.getClientInterface().enqueueEvent(
							new Event(EventType.SoftwareFault, srvId + "->InitError: " + ex.getMessage()));
					messageId = "Module.entry.create.init";
					PaymentHelper.runIfPresent(cancelListener);
				} catch(Throwable ex) {
					logger.error("Unknown error", ex);
					owner.context.getClientInterface().enqueueEvent(
							new Event(EventType.SoftwareFault, srvId + "->Unknown: " + ex.getMessage()));
					messageId = "Module.entry.create.init";
					PaymentHelper.runIfPresent(cancelListener);
				}
				if(messageId != null) {
					DialogScreen dlg = ComponentFactory
					.getInstance()
					.createDialog(DialogType.Error,
							LocalizedMessages.get(messageId, owner.environment.getLocale()),
							10, DC.cases(1, owner.environment.getLocale()),
							UserCase.Ok);
					// The error dialog defaults to Ok and is shown through the context and not on
					// the shell.
					owner.context.showDialog(dlg);
				}
			} else if (ActionType.isExit(action)) {
				logger.info("User press Exit");
				// Exit leads to the same confirmation that cancel() shows.
				showCancelDialog();
			}
		}
	}
}
