/*
 * Chooses which payment module handles a payment (simple cash, currency cash, card or POS) and
 * forwards later calls to it. runPayment builds both cash modules for the current menu item and
 * reads the service's payment-schema flags and the terminal state. It then either dispatches to
 * cash at once or, when card payment is allowed, submits a task to the cheque context. That task
 * shows a wait screen, checks module readiness and asks the user through dialogs which method to
 * use. Each dispatch method records its choice in activeModule, to which cancel and canRedirect
 * delegate. The card and POS modules are created once, in the constructor.
 */
package ru.torteza.module.payment;

import ru.torteza.module.e.CardPaymentModule;
import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.AppServices;
import ru.torteza.app.configuration.AppConfiguration;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.PaymentModuleFactory;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

public final class PaymentDispatcher2 extends BasePaymentModule {

    /**
     * Rebuilt on each runPayment call; dispatchCashModule picks between this and
     * currencyCashModule.
     */
    private BasePaymentModule simpleCashModule;
    private BasePaymentModule currencyCashModule;
    /**
     * Stays null when no card manager is present or when creating the module throws.
     */
    BasePaymentModule cardModule;
    /**
     * Set by each dispatch method and read by cancel and canRedirect, so those need a dispatch
     * first.
     */
    BasePaymentModule activeModule;
    /**
     * Null if construction throws; dispatchPosModule then sends the user back to the main menu.
     */
    private BasePaymentModule posModule;

    Logger log = Logger.getLogger("pay");

    /**
     * Created once with empty text; the localized wait message is set each time the card-choice
     * task starts.
     */
    WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");

    /**
     * Used only for the custom payment-variant dialog, which also needs
     * Module.payment.variant.custom to be true.
     */
    final CompletePanel completePanel;

    public PaymentDispatcher2(AppContext context) {
        super(context);

        // Throwable is caught, not just Exception, so errors such as failed class loading also
        // leave cardModule null instead of aborting construction.
        try {
            // проверяем наличие карт-модуля
            if (CardModuleStore.getInstance().hasManager())
                cardModule = new CardPaymentModule(context);
        } catch (Throwable t) {
            // карт-модуль не подключен
        }

        // может быть подключен POS
        try {
            // Fully qualified because a different CardPaymentModule is imported. A failure is only
            // logged at debug level.
            posModule = new ru.torteza.module.card2.CardPaymentModule(context);
        } catch (Throwable t) {
            log.debug("Error on create POS payment module", t);
        }

        completePanel = (CompletePanel)
                ComponentFactory
                        .getInstance()
                        .createDialogPanel("payment-variant");

    }

    @Override
    protected void runPayment(final Environment environment, final CommonSumScreen sumScreen, final KeeperListener externalObserver) {
        // The service comes from the session pack, so the pack must already hold one when
        // runPayment is called.
        final Service service = Session.getInstance().getPack().getService();

        // Both cash modules are created anew on every call, so the choice follows the current menu
        // item.
        simpleCashModule = PaymentModuleFactory.selectCashModule(context, environment.getMenuItem(), new PaymentModule2(context));
        currencyCashModule = PaymentModuleFactory.selectCashCurrencyModule(context, environment.getMenuItem(), new PaymentModule(context));

        log.info("Payment schema flags =  " + service.getPaymentSchemaFlags() + " for service id = " + service.getId());

        // Card payment is ruled out once the pack's keeper holds cash. For example, a keeper with
        // a non-empty sum sets canCard to false and leads to the cash branch below.
        boolean canCard = true;
        if (Session.getInstance().getPack().getKeeper()!=null && !Session.getInstance().getPack().getKeeper().getSum().isEmpty())
            canCard = false;

        TerminalState terminalStatus = TerminalStateRegistry.getState();

        log.info("Terminal state: "+terminalStatus);
        if (AppServices.getPos()!=null)
            log.info("Pos state: "+AppServices.getPos().getState());

        // A cash-in error means bit 0x20 of the terminal flags is set while bit 2 is clear. For
        // example, flags 0x20 give true and 0x22 give false.
        final boolean cashinError = ((terminalStatus.getFlags()&0x20)>0) && (terminalStatus.getFlags()&2)==0;

        // A cashless point can use the cash route only when the configured acceptor is a
        // ValidatorCashless device. The pair isCashless && !isCashlessDriver below means that the
        // cash route is unavailable.
        final boolean isCashless = environment.getPoint()!=null && environment.getPoint().isCashless();
        final boolean isCashlessDriver = DeviceType.ValidatorCashless.equals(AppConfiguration.getInstance().getCashAcceptor().getDeviceType());

        // Bit 4 of the schema flags allows card payment; bits 1 and 2 below allow cash and cbc.
        // With a ready card route, flags 4 alone go straight to card or POS, while flags 5 can
        // lead to the choice dialog.
        if (canCard && (service.getPaymentSchemaFlags() & 4) > 0) {
            final boolean isCash = (service.getPaymentSchemaFlags() & 1) > 0;
            final boolean isCbc = (service.getPaymentSchemaFlags() & 2) > 0;

            // если есть карт-модуль то:
            // 1. Если нет наличных запускаем карт-оплату
            // 2. Если есть наличные то предлагаем выбор

            context.getChequeContext().submit(new Callable<Object>() {

                // диалог выбора способа оплаты, при выборе карты может спросить подтверждение комиссии
                final class VariantDialogListener implements DialogListener {
                    /**
                     * Both case arrays are kept so that declining the commission can reopen the
                     * variant dialog with the same choices.
                     */
                    private final DisplayedUserCase[] commissionCases;
                    private final DisplayedUserCase[] variantCases;

                    VariantDialogListener(DisplayedUserCase[] commissionCases, DisplayedUserCase[] variantCases) {
                        this.commissionCases = commissionCases;
                        this.variantCases = variantCases;
                    }

                    @Override
                    public void dialogClosed(UserCase userCase) {
                        // In the variant dialog Ok is the cash or cbc option; any other case means
                        // card.
                        if (userCase == UserCase.Ok) {
                            dispatchCashModule(environment, sumScreen);
                        } else if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-commission-confirm", false)) {
                            DialogScreen dialogCommission = ComponentFactory.getInstance().createDialog(
                                    DialogType.Question,
                                    LocalizedMessages.get("Module.payment.card.dialog.commission", environment.getLocale()),
                                    20,
                                    commissionCases,
                                    UserCase.Cancel);
                            dialogCommission.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    if (userCase == UserCase.Ok) {
                                        dispatchCardModule(environment, sumScreen);
                                    } else {
                                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                                DialogType.Question,
                                                LocalizedMessages.get("Module.payment.variant", environment.getLocale()),
                                                20,
                                                variantCases,
                                                UserCase.Ok);
                                        dialog.addListener(new VariantDialogListener(commissionCases, variantCases));
                                        dialog.show(context.getShell());
                                    }
                                }
                            });
                            dialogCommission.show(context.getShell());
                        } else {
                            dispatchCardModule(environment, sumScreen);
                        }
                    }
                }

                @Override
                public Object call() throws Exception {
                    // The wait screen stays up while readiness is checked. Both branches clear it
                    // with showWait(null) before any dialog or dispatch.
                    waitScreen.setText(LocalizedMessages.get("Dialog.wait", environment.getLocale()));
                    context.showWait(waitScreen);

                    // The card route is usable when a card module exists whose manager is ready
                    // and not reader-only, or when a POS is ready.
                    if ((cardModule != null && CardModuleStore.getInstance().isManagerReady() && !CardModuleStore.getInstance().isCardReaderOnly()) || isPosReady()) {
                        context.showWait(null);
                        // Card-only services with a ready POS skip the chooser entirely.
                        if (!isCash && !isCbc && isPosReady()) {
                            dispatchPosModule(environment, sumScreen);
                        } else {
                            // инициализация и запуск карт модуля зависит от типа платежа
                            if (AppServices.getPos()==null) {
                                // The terminal address in the card module store is refreshed only
                                // when no POS service exists.
                                CardModuleStore.getInstance().updateTerminalAddress(environment.getPoint());
                            }

                            // The chooser appears only for cash- or cbc-capable services, and only
                            // if a POS service exists or the card store has no session; otherwise
                            // card is dispatched at once.
                            if ((isCash || isCbc) && (AppServices.getPos()!=null || CardModuleStore.getInstance().getSession()==null)) {

                                // Offering a choice needs working cash input: no cash-in error,
                                // and a cashless point must have a cashless validator.
                                if (!cashinError && (!isCashless || isCashlessDriver)) {
                                    log.info("Card module is present, ask about payment method");
                                    // The Ok label names cbc for cashless points and cash
                                    // otherwise. Cancel is always the card option, which
                                    // VariantDialogListener relies on.
                                    String cbcOrCash = isCashless?
                                            LocalizedMessages.get("Module.payment.variant.cbc", environment.getLocale())
                                            :
                                            LocalizedMessages.get("Module.payment.variant.cash", environment.getLocale());

                                    final DisplayedUserCase[] cases = {
                                            new DisplayedUserCase(UserCase.Ok, cbcOrCash),
                                            new DisplayedUserCase(UserCase.Cancel, LocalizedMessages.get("Module.payment.variant.card", environment.getLocale()))
                                    };
                                    final DisplayedUserCase[] casesCommission = {
                                            new DisplayedUserCase(UserCase.Ok, LocalizedMessages.get("Module.payment.card.dialog.commission.ok", environment.getLocale())),
                                            new DisplayedUserCase(UserCase.Cancel, LocalizedMessages.get("Module.payment.card.dialog.commission.cancel", environment.getLocale()))
                                    };

                                    // The custom panel reports String actions: CASH, BANKCARD or
                                    // PREV. Any other String returns to the main menu, and
                                    // non-String results are ignored.
                                    if (AppDefaults.getInstance().getBooleanProperty("Module.payment.variant.custom", false) && completePanel != null) {

                                        HashMap<String, Object> data = new HashMap<String, Object>();
                                        completePanel.init(PaymentHelper.createCompleteInit(environment, data));

                                        CustomPopupDialog cpd = new CustomPopupDialog(completePanel, 45, "CASH", true);
                                        cpd.addListener(new CustomDialogListener() {
                                            @Override
                                            public void onClose(Object type) {
                                                if (type instanceof String) {
                                                    String action = (String) type;

                                                    if ("CASH".equals(action)) {
                                                        dispatchCashModule(environment, sumScreen);
                                                    } else if ("BANKCARD".equals(action)) {
                                                        dispatchCardModule(environment, sumScreen);
                                                    } else if ("PREV".equals(type)) {
                                                        log.info("Action: Prev");
                                                        // PREV restores the template module when it exists
                                                        // and is not ready; otherwise it restores the input
                                                        // module.
                                                        if (environment.getTemplateModule() != null && !environment.getTemplateModule().isReady()) {
                                                            environment.getTemplateModule().restore();
                                                        } else {
                                                            environment.getInputModule().restore();
                                                        }
                                                    } else {
                                                        context.returnToMainMenu();
                                                    }
                                                }
                                            }
                                        });

                                        context.showDialog(cpd);

                                    } else {

                                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                                DialogType.Question,
                                                LocalizedMessages.get("Module.payment.variant", environment.getLocale()),
                                                20,
                                                cases,
                                                UserCase.Ok);
                                        dialog.addListener(new VariantDialogListener(casesCommission, cases));
                                        dialog.show(context.getShell());

                                    }
                                } else {
                                    // Without usable cash input, the user can only confirm card
                                    // payment or go back to the main menu.
                                    log.info("Cashin in error. Ask about card-payment method");

                                    final DisplayedUserCase[] cases = {
                                            new DisplayedUserCase(UserCase.Ok, LocalizedMessages.get("Module.payment.cashinerror.ok", environment.getLocale())),
                                            new DisplayedUserCase(UserCase.Cancel, LocalizedMessages.get("Module.payment.cashinerror.cancel", environment.getLocale()))
                                    };

                                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                            DialogType.Question,
                                            LocalizedMessages.get("Module.payment.cashinerror.title", environment.getLocale()),
                                            20,
                                            cases,
                                            UserCase.Cancel);

                                    dialog.addListener(new DialogListener() {
                                            @Override
                                            public void dialogClosed(UserCase userCase) {
                                                if (userCase == UserCase.Ok) {
                                                    dispatchCardModule(environment, sumScreen);
                                                } else {
                                                    context.returnToMainMenu();
                                                }
                                            }
                                    });
                                    dialog.show(context.getShell());
                                }
                            } else {
                                // Reached for card-only services without a ready POS, or when a
                                // card session already exists and no POS service is present.
                                dispatchCardModule(environment, sumScreen);
                            }
                        }

                    } else {
                        context.showWait(null);

                        // No usable card route: cash is dispatched only with a cash or cbc flag,
                        // no cash-in error, and no cashless point lacking a cashless validator.
                        // Otherwise an error dialog returns to the main menu.
                        if ((isCash || isCbc) && !cashinError && !(isCashless && !isCashlessDriver)) {
                            dispatchCashModule(environment, sumScreen);

                        } else {
                            log.info("Card module is not present, show error");

                            DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                                    DialogType.Error,
                                    LocalizedMessages.get("Provider.card.nocm", environment.getLocale()),
                                    10,
                                    DC.cases(8, environment.getLocale()),
                                    UserCase.Ok);
                            dlg.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    context.returnToMainMenu();
                                }
                            });
                            context.showDialog(dlg);
                        }
                    }

                    return null;
                }
            });
        } else {
            // Card is not allowed here (flag 4 clear or cash already inserted), so cash is
            // dispatched unless cash input is unusable, in which case an error dialog leads back
            // to the main menu.
            if (cashinError || (isCashless && !isCashlessDriver)) {
                log.info("Can not pay with card, show error");
                DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get("Provider.payment.error.card", environment.getLocale()),
                        10,
                        DC.cases(8, environment.getLocale()),
                        UserCase.Ok);
                dlg.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        context.returnToMainMenu();
                    }
                });
                context.showDialog(dlg);

            } else {
                dispatchCashModule(environment, sumScreen);

            }
        }
    }

    @Override
    public void onLeave(final Environment environment, final CommonSumScreen sumScreen) {
        // Leaving always falls back to the cash modules, whatever module was active before.
        dispatchCashModule(environment, sumScreen);
    }

    /**
     * With a POS service present, card requests go to the POS module. Without one, the readiness
     * check in runPayment only reaches this method when cardModule is non-null.
     */
    private void dispatchCardModule(Environment environment, CommonSumScreen sumScreen) {
        if (AppServices.getPos()!=null) {
            dispatchPosModule(environment, sumScreen);
        } else {
            log.info("Dispatcher: open card payment module");
            activeModule = cardModule;
            cardModule.runPayment(environment, sumScreen, null);
        }
    }

    final void dispatchPosModule(Environment environment, CommonSumScreen sumScreen) {
        log.info("Dispatcher: open POS payment module");
        // With no POS module the payment ends at the main menu and activeModule is left unchanged.
        if (posModule == null) {
            log.error("POS payment module is not available");
            context.returnToMainMenu();
            return;
        }
        activeModule = posModule;
        posModule.runPayment(environment, sumScreen, null);
    }

    final void dispatchCashModule(Environment environment, CommonSumScreen sumScreen) {
        MenuItem menuItem = environment.getMenuItem();
        // The pack's service takes priority; the menu item's service is used only when the pack
        // has none.
        Service service = Session.getInstance().getPack().getService()==null?menuItem.getService():Session.getInstance().getPack().getService();

        // The currency module is chosen only when the service has a non-empty currency code that
        // differs from the configured cash scheme's code. A null, empty or matching code selects
        // the simple cash module.
        if (service.getCurrencyCode()!=null && !service.getCurrencyCode().isEmpty() && !CashSchemeRegistry.forConfiguredCurrency().getCurrencyCode().equals(service.getCurrencyCode())) {
            log.info("Dispatcher: open currency cash payment module");
            activeModule = currencyCashModule;
        } else {
            log.info("Dispatcher: open simple cash payment module");
            activeModule = simpleCashModule;
        }

        // The cash modules are built in runPayment, so this relies on runPayment having run for
        // the current payment.
        activeModule.runPayment(environment, sumScreen, null);
    }

    private static boolean isPosReady() {
        if (AppServices.getPos() != null && AppServices.getPos().isReady()) {
            return true;
        }
        return false;
    }

    @Override
    public void cancel(Action2 intent) {
        // Cancellation goes to whichever module was dispatched last.
        activeModule.cancel(intent);
    }

    @Override
    public boolean canRedirect() {
        return activeModule.canRedirect();
    }
}
