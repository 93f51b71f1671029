/*
 * Decides how the change left over from a payment is returned, then hands control back to the
 * environment's processing module. process reads the session pack and trims the service's
 * change-type bitmask by what cash devices, the change-number lookup and the payment system allow.
 * It then takes the single remaining route, sends a cashless terminal to saving or a cashback
 * card, or shows a selector screen whose listener picks the route. Each payoutTo method records a
 * payback type and related data on the pack before opening processing; cash goes through the note
 * dispenser first and then the hopper, whose listener finishes asynchronously. The environment,
 * pack and sumResult fields are set by process and read by every later step and callback, so
 * process must run first.
 */
package ru.torteza.module.payout;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.application.holder.ClientInterfaceHolder;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.menu.MenuByServiceIdSetVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui.utils.menu.SearchMobileVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperAdapter;
import ru.torteza.hardware.device.hopper.HopperBase;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.provider.ProviderType;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PinGenerator;

/**
 * Обрабатывает выплату сдачи
 */
public final class PayoutProcessor extends AbstractPayoutModule {

	/**
	 * Same "pay" logger category that the base class uses in start.
	 */
	private final Logger log = Logger.getLogger("pay");
	private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
	/**
	 * May be null when there is no default hopper; process and payoutByHopper check for that.
	 */
	private final Hopper hopper = HopperBase.getDefault();
    /**
     * May be null; together with the hopper it decides whether the CASH bit survives in process.
     */
    private final CashDispenser dispenser = ClientInterfaceHolder.getInstance();
	/**
	 * environment, pack and sumResult are captured by process and read later by the payout methods
	 * and by the asynchronous dispenser, hopper and screen callbacks.
	 */
	private Environment environment;
	private Pack pack;
	private SumResult sumResult;
	/**
	 * These names are written into the selector by changeTypesToString and turned back into mask
	 * bits by changeTypeToMask, so each must match its branch in both methods.
	 */
	private static String cashType = "CASH";
	private static String pinType = "PIN";
	private static String serviceType = "SERVICE";
	private static String toSaveType = "TO_SAVE";
    private static String mobileType = "MOBILE";
    private static String keeperType = "KEEPER";
	/**
	 * Key under which the selector screen's data map carries the chosen item;
	 * CashbackScreenListener reads it.
	 */
	private static final String payoutTypeKey = "#payoutType";
	private static final String cashbackSelectorScreen = "cashback-selector";
    /**
     * Boolean setting, default false; when true, a cancelled pack gets its change on a cashback
     * card before the service's change types are consulted.
     */
    private final static String noCashOnCancelProperty = "Module.payout.no-cash-oncancel";

	public PayoutProcessor(AppContext context) {
        super(context);
	}

    @Override
    protected final void process(Environment environment) {
		this.environment = environment;
		pack = Session.getInstance().getPack();
		sumResult = pack.getSumResult();
		// With no change at all, the pack gets an empty Keeper and processing continues; no
		// payback type is set here.
		if (sumResult.getChange() == null || sumResult.getChange().isEmpty()) {
			finishPayout("Payment has no change, process payment", new Keeper());
            return;
        }
        // проверяем, что тип подключения к провайдеру = онлайн
        if (PaymentHelper.isOnlinePayable(pack)) {
            // Online providers defer the payout: payback type 4 is recorded and the change is kept
            // as a payback Keeper, which finishPayout stores on the pack.
            pack.setPaybackType(4);
            log.info("Payout amount: " + sumResult.getChange());
            Keeper c = new Keeper();
            c.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
            finishPayout("Payout will be made after payment processing", c);
            return;
        }

        log.info("Payout amount: " + sumResult.getChange());
		// From here on pack.getChange() holds the change as a payback; payoutToCash later replaces
		// it with an empty Keeper that collects what is actually dispensed.
		Keeper c = new Keeper();
		c.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
		pack.setChange(c);
        AppDefaults dp = AppDefaults.getInstance();
        if (dp.getBooleanProperty(noCashOnCancelProperty, false) && pack.isCancel() && pack.getPaybackType() != 4) {
            payoutToCashbackCard();
            return;
        }

        Service service = pack.getService();
        // changeType is a working copy of the service mask. Bits are cleared from it below, while
        // service.getChangeType() keeps the original for logging and for the mobile fallback. Bit
        // values follow changeTypeToMask: PIN 1, SERVICE 2, CASH 4, MOBILE 8, TO_SAVE 0x10, KEEPER
        // 0x20.
        int changeType = service.getChangeType();

        // Without any cash device the CASH bit is cleared, e.g. mask 0x0C becomes 0x08.
        if (hopper == null && dispenser == null) {
            log.error("Hopper or dispenser is not found. Remove cash change.");
            changeType &= ~4;
            log.info("Old mask: " + ByteUtils.intToHexByte(service.getChangeType()) + ", new mask: " + ByteUtils.intToHexByte(changeType));
        }
        // MOBILE survives only if the first payment's data holds an InputElement under
        // pack.getChangeNumber() and a suitable mobile service is found; the same test exists in
        // canPayoutToMobile, where the fallback comes from a parameter.
        if ((changeType & 8) > 0) {
            int processorChangeType = service.getChangeType();
            boolean changeToMobileAvaliable;
            Payment pm = pack.getPayments().get(0);
            Object obj = pm.getData().get(pack.getChangeNumber());
            if (obj instanceof InputElement) {
                InputElement chnumberEl = (InputElement) obj;
                // In this mode any mobile-provider candidate in the menu is enough; the number
                // itself is not resolved here.
                if (MobileCapacities.getInstance().isBdpnEnabled()) {
                    SearchMobileVisitor visitor = new SearchMobileVisitor(ProviderType.Mobile);
                    MenuUtils.processMenu(visitor);
                    changeToMobileAvaliable = !visitor.getCandidates().isEmpty();
                } else {
                    // Otherwise the provider id is resolved from the number's value, and the menu
                    // item for that provider supplies the target service and its commission.
                    Integer chnumberIdProv = MobileCapacities.getInstance().findProvider(chnumberEl.getValue());
                    Service changesrv = null;
                    MenuItem mi = null;
                    if (chnumberIdProv != null) {
                        MobileSearchVisitor visitor = new MobileSearchVisitor(chnumberIdProv);
                        MenuUtils.processMenu(visitor);
                        if (visitor.getMenuItem() != null) {
                            mi = visitor.getMenuItem();
                            changesrv = visitor.getMenuItem().getService();
                        }

                    }
                    // If the provider id or its menu service is unknown, availability falls back
                    // to whether the service's original mask has the TO_SAVE bit 0x10.
                    if (chnumberIdProv != null && changesrv != null) {
                        // With this setting the change is priced as a cash payment to the mobile
                        // service. A personal commission found for the payment data wins over the
                        // menu item's commission. The route is kept only if some amount goes out,
                        // that amount reaches the service minimum, and nothing is left over as
                        // change.
                        if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
                            Keeper figKeeper = new Keeper();
                            figKeeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
                            Commission comm = ProviderVerifier.findPersonalCommission(pack.getPayments().get(0).getData(), changesrv.getId(), changesrv.getServiceTypeId());
                            if (comm == null) {
                                comm = mi.getCommission();
                            }
                            SumResult sr = CommissionCalculator.resolvePaymentWithFlag(figKeeper.getSum(), figKeeper, comm, changesrv.getMinComm(), changesrv.getCommission(),
                                    null,  changesrv.getMaxSum(), null, new Date(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee(), false, null);
                            changeToMobileAvaliable = !sr.getOut().isEmpty() && changesrv.getMinSum().compareTo(sr.getOut())<=0 && sr.getChange().isEmpty();
                        } else {
                            // Without that setting the raw change must lie within the service's
                            // minSum..maxSum, e.g. change 50 with limits 10..15000 passes.
                            Sum paymentSum = pack.getSumResult().getChange();
                            changeToMobileAvaliable = changesrv.getMinSum().compareTo(paymentSum) <= 0 && changesrv.getMaxSum().compareTo(paymentSum) >= 0;
                        }
                    } else changeToMobileAvaliable =  (processorChangeType & 0x10) > 0;
                }
            } else changeToMobileAvaliable = false;
            if (changeToMobileAvaliable) {
            } else {
                log.error("Remove TO_MOBILE change.");
                changeType &= ~8;
                log.info("Old mask: " + ByteUtils.intToHexByte(service.getChangeType()) + ", new mask: " + ByteUtils.intToHexByte(changeType));
            }
        }
        PaymentSystem ps = environment.getPaymentSystem();
        // KEEPER needs a payment system with a keeper change service; payoutToKeeper reads the
        // same value later.
        if ((changeType & 0x20) > 0 && (ps == null || ps.getKeeperChangeService() == null)) {
                log.error("Remove TO_KEEPER change.");
                changeType &= ~0x20;
                log.info("Old mask: " + ByteUtils.intToHexByte(service.getChangeType()) + ", new mask: " + ByteUtils.intToHexByte(changeType));
            }
		// countChangeTypes does not count TO_SAVE, so CASH|TO_SAVE (0x14) counts as one type and
		// takes the single-route branch, where CASH wins if a cash device exists.
		int changeTypesCount = countChangeTypes(changeType);
		log.info("Change types count: " + changeTypesCount);
		log.info("Avaliable types: " + changeTypesToString(changeType));
		// On a cashless terminal the count is ignored: TO_SAVE is used if its bit is present,
		// otherwise the cashback card.
		if (environment.getPoint() != null && environment.getPoint().isCashless()) {
			log.info("Cashless terminal. Avaliable types only: PIN or " + toSaveType);
            if ((changeType & 0x10) > 0) {
                payoutToSaveService();
            } else {
                payoutToCashbackCard();
            }
		} else if (changeTypesCount <= 1) {
            // A single route is checked in fixed order: SERVICE, MOBILE, CASH, TO_SAVE, KEEPER. A
            // mask left with only PIN, or with nothing at all, ends on the cashback card.
            if ((changeType & 2) > 0) {
                payoutToService();
            } else if ((changeType & 8) > 0) {
                payoutToMobile();
            } else if ((changeType & 4) > 0 && (hopper != null || dispenser != null)) {
                payoutToCash();
            } else if ((changeType & 0x10) > 0) {
                payoutToSaveService();
            } else if ((changeType & 0x20) > 0) {
                payoutToKeeper();
            } else {
                payoutToCashbackCard();
            }
		} else {
			// With two or more types, a one-field selector screen is built, titled with the
			// rounded change amount.
			String message = MessageFormat.format(LocalizedMessages.get(
					"Module.payout.select", environment.getLocale()), SumFormatter.formatRound(sumResult.getChange().getBasicSum()));
			String[] cmList = changeTypesToString(changeType).split(",");
			List<SelectorItem> items = new LinkedList<SelectorItem>();
			for (int index = 0; index < cmList.length; index++) {
				SelectorItem si = new SelectorItem(LocalizedMessages.get(
						"Module.payout.type." + changeTypeToMask(cmList[index]), environment.getLocale()), "" + changeTypeToMask(cmList[index]));
				items.add(si);
			}
			SelectorField sf = new SelectorField();
			sf.setStore(new StaticStore(items));
			List<IdentityField> fields = new LinkedList<IdentityField>();
			fields.add(sf);
			ScreenDescription sd = new ScreenDescription(cashbackSelectorScreen);
			sd.setTitle(message);
			sd.setDecor("");
			sd.setSequence(new FieldSequence(fields));
			sd.setButtons(InputScreenHelper.createCommissionButtons());
			// The screen implementation is looked up by the description's type; the chosen item is
			// handled by CashbackScreenListener.
			CommonScreen cbScreen = CommonScreenStore.getScreen(sd.getType());
			try {
				cbScreen.init(sd, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
				cbScreen.setListener(new CashbackScreenListener());
                context.showScreen(new CommonContentScreen(cbScreen));
            } catch (InitException ex) {
				log.info(ex, ex);
			}
		}
	}

	/**
	 * Shared exit for the no-change and online cases: it logs the reason, stores the given Keeper
	 * as the pack's change and opens the processing module.
	 */
	private void finishPayout(String text, Keeper change) {
		log.info(text);
		pack.setChange(change);
		environment.getProcessingModule().open(environment);
	}

	/**
	 * The loop counts bits 1, 2, 4 and 8, and 0x20 is added separately; 0x10 is never counted.
	 * Example: 0x2D (PIN, CASH, MOBILE, KEEPER) gives 4.
	 */
	private static int countChangeTypes(int changeType) {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if ((changeType & 1 << i) > 0) {
				count++;
			}
		}
		if ((changeType & 0x20) > 0) {
            count++;
        }
		return count;
	}

	/**
	 * Builds a comma-separated list of names and trims the trailing comma, e.g. 0x0E gives
	 * "CASH,SERVICE,MOBILE". An empty mask yields "PIN*", which changeTypeToMask maps to 0.
	 */
	private static String changeTypesToString(int changeType) {
		StringBuilder changeTypesBuffer = new StringBuilder();
		if ((changeType & 4) > 0) {
			changeTypesBuffer.append(cashType);
			changeTypesBuffer.append(',');
		}
		if ((changeType & 1) > 0) {
			changeTypesBuffer.append(pinType);
			changeTypesBuffer.append(',');
		}
		if ((changeType & 2) > 0) {
			changeTypesBuffer.append(serviceType);
			changeTypesBuffer.append(',');
		}
        if ((changeType & 0x10) > 0) {
            changeTypesBuffer.append(toSaveType);
            changeTypesBuffer.append(',');
        }
        if ((changeType & 8) > 0) {
            changeTypesBuffer.append(mobileType);
            changeTypesBuffer.append(',');
        }
        if ((changeType & 0x20) > 0) {
            changeTypesBuffer.append(keeperType);
            changeTypesBuffer.append(',');
        }

        String result = changeTypesBuffer.toString();
		if (result.isEmpty()) {
			result = pinType + "*";
		} else {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Inverse of changeTypesToString for single names; unknown names, including "PIN*", give 0.
	 */
	private static int changeTypeToMask(String type) {
		if (cashType.equals(type)) {
			return 4;
		} else if (pinType.equals(type)) {
			return 1;
		} else if (serviceType.equals(type)) {
			return 2;
		} else if (toSaveType.equals(type)) {
			return 16;
        } else if (mobileType.equals(type)) {
            return 8;
        } else if (keeperType.equals(type)) {
            return 32;
        }
		return 0;
	}

	/**
	 * Payback type 1: the full change goes onto a new CashBackCard with a generated PIN. This is
	 * also where the mobile, keeper and cash routes fall back.
	 */
	private void payoutToCashbackCard() {
		log.info("Payout to cash back card");
        log.info("Need's to make payback");
		pack.setPaybackType(1);
		pack.setCbc(new CashBackCard(PinGenerator.generate(), pack.getSumResult().getChange()));
		environment.getProcessingModule().open(environment);
	}

	/**
	 * Payback type 5, with no further data on the pack. It is chosen directly, and also as the
	 * fallback when a mobile or keeper target cannot be resolved.
	 */
	private void payoutToSaveService() {
		log.info("Payout to save service");
        log.info("Need's to make payback");
        pack.setPaybackType(5);
		environment.getProcessingModule().open(environment);
	}

	/**
	 * Payback type 3, with no further data on the pack.
	 */
	private void payoutToService() {
		log.info("Payout to service");
		pack.setPaybackType(3);
		environment.getProcessingModule().open(environment);
	}

    /*
        Пытается выбрать услугу, на которую можно перевести сдачу. В случае неудачи выбирает либо сдачу картой, либо сохранение сдачи.
     */
    private void payoutToMobile() {
        log.info("Payout to mobile");
        InputElement chnumberEl = null;
        Service changesrv = null;
        Object obj = pack.getPayments().get(0).getData().get(pack.getChangeNumber());
        if (obj instanceof InputElement)
            chnumberEl = (InputElement) obj;
        Integer chnumberIdProv = null;
        if (chnumberEl != null) {
            if (MobileCapacities.getInstance().isBdpnEnabled()) {
                // The configured "provider.mobile.change.service.id" is tried first, and it is
                // used only if the menu has an item for it.
                chnumberIdProv = AppDefaults.getInstance().getIntegerValue("provider.mobile.change.service.id");
                boolean continueFlag = false;
                if (chnumberIdProv != null) {
                    MobileSearchVisitor visitor = new MobileSearchVisitor(chnumberIdProv);
                    MenuUtils.processMenu(visitor);
                    if (visitor.getMenuItem() != null) {
                        changesrv = visitor.getMenuItem().getService();
                        continueFlag = true;
                    }

                }
                if (!continueFlag) {
                    //пытаемся определить поставщика услуги
                    chnumberIdProv = null;
                    SearchMobileVisitor visitor =  new SearchMobileVisitor(ProviderType.Mobile);
                    MenuUtils.processMenu(visitor);
                    // Mobile-provider candidates are resolved to menu items by service id before
                    // one is picked.
                    MenuByServiceIdSetVisitor serviceSet = new MenuByServiceIdSetVisitor(visitor.getCandidates());
                    MenuUtils.processMenu(serviceSet);
                    List<MenuItem> candidates = serviceSet.getMenuItem();
                    //предпочтение отдаем вариантам с комиссией, отличной от id 1. Если такового не нашлось, берем первый по списку
                    for (MenuItem item : candidates) {
                        if (item.getCommission().getId() != 1) {
                            changesrv = item.getService();
                            break;
                        }
                    }
                    if (changesrv == null && !candidates.isEmpty())
                        changesrv = candidates.get(0).getService();
                    // The chosen service's code is used as the provider id, so the null check
                    // below fails only when no candidate was found.
                    if (changesrv != null)
                        chnumberIdProv = changesrv.getCode();
                }
            } else {
                // Otherwise the provider comes from the number's value; an id with no menu item
                // leaves the service null.
                chnumberIdProv = MobileCapacities.getInstance().findProvider(chnumberEl.getValue());
                if (chnumberIdProv != null) {
                    MobileSearchVisitor visitor = new MobileSearchVisitor(chnumberIdProv);
                    MenuUtils.processMenu(visitor);
                    if (visitor.getMenuItem() != null) {
                        changesrv = visitor.getMenuItem().getService();
                    }
                }

            }
        }
        // Fallback order: a missing number goes to the cashback card, while a missing provider id
        // or service goes to the save service. Each case is also passed to
        // ProblemNotifier.notifyProblemOnce.
        if (chnumberEl == null) {
            log.error("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            payoutToCashbackCard();
            return;
        }
        if (chnumberIdProv == null) {
            log.error("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            payoutToSaveService();
            return;
        }
        if (changesrv == null) {
            log.error("Can not transfer change to mobile. Service is not found");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Service is not found");
            payoutToSaveService();
            return;
        }
        //@todo ! check min-max   !
        log.info("Need's to make payback");
        // Payback type 6 records the number element as payback data and the resolved service as
        // target, for the processing module opened next.
        pack.setPaybackType(6);
        pack.setPaybackData(chnumberEl);
        pack.setPaybackService(changesrv);
        environment.getProcessingModule().open(environment);

    }

    /**
     * Sends the change to the payment system's keeper change service, reading the same
     * change-number element as the mobile route. A missing number falls back to the cashback card
     * and a missing service to the save service; otherwise payback type 8 is set with a Service
     * built from the keeper id.
     */
    private void payoutToKeeper() {
        log.info("Payout to keeper");
        InputElement chnumberEl = null;
        Short idKeeper = null;
        Object obj = pack.getPayments().get(0).getData().get(pack.getChangeNumber());
        if (obj instanceof InputElement)
            chnumberEl = (InputElement) obj;
        PaymentSystem ps = environment.getPaymentSystem();
        if (ps != null && ps.getKeeperChangeService() != null) {
            idKeeper = ps.getKeeperChangeService();
        }

        if (chnumberEl == null) {
            log.error("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
            payoutToCashbackCard();
            return;
        }
        if (idKeeper == null) {
            log.error("Can not transfer change to keeper. Service keeper is not found");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Service keeper is not found");
            payoutToSaveService();
            return;
        }

        //@todo ! check min-max   !
        pack.setPaybackType(8);
        pack.setPaybackData(chnumberEl);
        pack.setPaybackService(new Service(idKeeper));
        environment.getProcessingModule().open(environment);


    }

	/**
	 * Cash route, payback type 2. The pack's change is reset to an empty Keeper so it can collect
	 * what is actually dispensed, and payoutByHopper subtracts that cash from the amount owed.
	 */
	private void payoutToCash() {
		log.info("Payout to cash");
		waitScreen.setText(LocalizedMessages.get("Module.payout.cash.wait", environment.getLocale()));
		context.showWait(waitScreen);
		pack.setPaybackType(2);
		pack.setChange(new Keeper());
		// With a dispenser, the wait screen is hidden while notes are dispensed. The callback
		// stores the dispensed notes as the pack's change and continues with the hopper for the
		// remainder.
		if (dispenser != null) {
            context.showWait(null);
            PayoutModuleDispatcher.dispenseNotes(sumResult.getChange(), notes -> {
                pack.setChange(notes);
                payoutByHopper();
            });
            return;
        }
		// Without a dispenser, the pack's change is still empty here, so the hopper is asked for
		// the whole change.
		payoutByHopper();
	}
	
	private void payoutByHopper() {
        waitScreen.setText(LocalizedMessages.get("Module.payout.cash.wait", environment.getLocale()));
		context.showWait(waitScreen);
		// Without a hopper, or if payout throws, the whole change goes to a cashback card, or,
		// after notes from the dispenser, what they leave.
		if (hopper != null) {
			try {
				log.info("Payout by hopper");
				// The hopper is asked only for what notes did not cover, e.g. change 150 with 100
				// already dispensed gives 50; the income sum is passed along too. On success the
				// method returns and HopperPayoutListener completes the payout later.
				hopper.payout(new PayoutOperation(sumResult.getChange().sub(pack.getChange().getCashSum()).getBasicSum(), 
						sumResult.getIncome().getBasicSum(), new HopperPayoutListener()));
				return;
			} catch (Exception ex) {
				log.error("Error on", ex);
				context.showWait(null);
			}
		}
		if (pack.getChange().getCashSum().isEmpty()) {
			payoutToCashbackCard();
		} else {
			// When notes were dispensed, finishing with an empty hopper Keeper lets attachKeeper
			// join the notes with nothing and put the unpaid rest on a cashback card.
			new HopperPayoutListener().attachKeeper(new Keeper());
		}
	}

    // ------------------------------------------------------------------------
    // INNER CLASSES

    final class HopperPayoutListener extends HopperAdapter {
		/**
		 * Hopper callbacks: onDispensed updates the wait text, attachKeeper finishes a completed
		 * payout and reset handles a failed one. Both attachKeeper and reset end by opening the
		 * processing module.
		 */
		@Override
		public final void onDispensed(int sumDispensed) {
			log.info("Sum dispensed: " + sumDispensed);
			waitScreen.setText(MessageFormat.format(LocalizedMessages.get("Module.payout.cash.process",
                        environment.getLocale()), new Sum(sumDispensed)));
		}

		@Override
		public final void attachKeeper(Keeper keeper) {
			log.info("Finish: " + keeper);
            log.info("Expected payout: " + pack.getSumResult().getChange() + ", obtained=" + keeper.getSum());
            context.showWait(null);
			// Notes from the dispenser, held in pack.getChange(), are joined with the hopper's
			// output before being compared with the change owed.
			keeper = PayoutModuleDispatcher.joinNotes(pack.getChange(), keeper);
			// Any shortfall goes onto a cashback card with payback type 1, e.g. 150 owed and 120
			// obtained gives a card for 30. Otherwise the payback type set by payoutToCash stays.
			if (pack.getSumResult().getChange().compareTo(keeper.getSum()) > 0) {
				Sum rest = pack.getSumResult().getChange().sub(keeper.getSum());
				log.info("Failed to give full payout, rest=" + rest);
				pack.setCbc(new CashBackCard(PinGenerator.generate(), rest));
				pack.setPaybackType(1);
			}
			// The joined Keeper is passed to the current Z-report snapshot's mulZCashSum, and the
			// session is flushed before processing resumes.
			ServiceZReportStorage.getInstance().getCurrentSnapshot().mulZCashSum(keeper);
			Session.getInstance().flush();
			environment.getProcessingModule().open(environment);
		}

		@Override
		public final void reset() {
			context.showWait(null);
            log.info("Error on dispens");
			log.info("Payout to cash back card");
			pack.setPaybackType(1);
			// On a dispensing error the card covers everything except the dispenser notes already
			// in the pack's change, and the pack is flagged with a dispense error.
			pack.setCbc(new CashBackCard(PinGenerator.generate(), pack.getSumResult().getChange().sub(pack.getChange().getCashSum())));
			pack.setChangeDispenseError(true);
			environment.getProcessingModule().open(environment);
		}
	}

    /**
     * Same availability test as the MOBILE block in process, except that def is returned when the
     * provider or its menu service cannot be found. It returns false when the change number is not
     * an InputElement.
     */
    private boolean canPayoutToMobile(boolean def) {
        boolean changeToMobileAvaliable;
        Service changesrv = null;
        MenuItem mi = null;
        Payment pm = pack.getPayments().get(0);
        Object obj = pm.getData().get(pack.getChangeNumber());
        if (obj instanceof InputElement) {
            InputElement chnumberEl = (InputElement) obj;
            if (MobileCapacities.getInstance().isBdpnEnabled()) {
                SearchMobileVisitor visitor = new SearchMobileVisitor(ProviderType.Mobile);
                MenuUtils.processMenu(visitor);
                changeToMobileAvaliable = !visitor.getCandidates().isEmpty();
            } else {
                Integer chnumberIdProv = MobileCapacities.getInstance().findProvider(chnumberEl.getValue());

                if (chnumberIdProv != null) {
                    MobileSearchVisitor visitor = new MobileSearchVisitor(chnumberIdProv);
                    MenuUtils.processMenu(visitor);
                    if (visitor.getMenuItem() != null) {
                        mi = visitor.getMenuItem();
                        changesrv = visitor.getMenuItem().getService();
                    }

                }
                if (chnumberIdProv != null && changesrv != null) {
                    if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
                        Keeper figKeeper = new Keeper();
                        figKeeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
                        Commission comm = ProviderVerifier.findPersonalCommission(pack.getPayments().get(0).getData(), changesrv.getId(), changesrv.getServiceTypeId());
                        if (comm == null) {
                            comm = mi.getCommission();
                        }
                        SumResult sr = CommissionCalculator.resolvePaymentWithFlag(figKeeper.getSum(), figKeeper, comm, changesrv.getMinComm(), changesrv.getCommission(),
                                null,  changesrv.getMaxSum(), null, new Date(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee(), false, null);
                        changeToMobileAvaliable = !sr.getOut().isEmpty() && changesrv.getMinSum().compareTo(sr.getOut())<=0 && sr.getChange().isEmpty();
                    } else {
                        Sum paymentSum = pack.getSumResult().getChange();
                        changeToMobileAvaliable = changesrv.getMinSum().compareTo(paymentSum) <= 0 && changesrv.getMaxSum().compareTo(paymentSum) >= 0;
                    }
                } else changeToMobileAvaliable = def;
            }
        } else changeToMobileAvaliable = false;
        return changeToMobileAvaliable;
    }

	/**
	 * Only a next action is acted on. The chosen item's value is parsed back into a mask and
	 * dispatched in the same order as the single-route branch of process, so a chosen PIN ("1")
	 * ends on the cashback card.
	 */
	final class CashbackScreenListener extends ScreenAdapter {
		@Override
		public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Cashback selector data: " + data.toString());
			log.info("Cashback selector action: " + action);
			if (ActionType.isNext(action)) {
				InputElement ie = (InputElement) data.get(payoutTypeKey);
				log.info("User make choise " + ie.getValueTitle());
                // Values are the decimal mask strings set in process, e.g. "8" selects the mobile
                // route.
                int index = Integer.parseInt(ie.getValue());
                if ((index & 2) > 0) {
					payoutToService();
				} else if ((index & 8) > 0) {
                        payoutToMobile();
				} else if ((index & 4) > 0 && (hopper != null || dispenser != null)) {
					payoutToCash();
				} else if ((index & 0x10) > 0) {
					payoutToSaveService();
                } else if ((index & 0x20) > 0) {
                    payoutToKeeper();
                } else {
					payoutToCashbackCard();
				}
			}
		}
	}

	/**
	 * Builds a Keeper of banknotes from a denomination-to-count map, finding each banknote in its
	 * currency's cash scheme by nominal; a null map gives an empty Keeper.
	 */
	private static Keeper keeperFromDenominations(Map<Denomination, Integer> denominations) {
		Keeper result = new Keeper();
		if (denominations != null) {
			for (Map.Entry<Denomination, Integer> entry : denominations.entrySet()) {
				result.addCash(CashSchemeRegistry.forCurrency(entry.getKey().getCurrency())
						.findBanknote(new Sum(entry.getKey().getNominal())),	entry.getValue());
			}
		}
		return result;
	}

}
