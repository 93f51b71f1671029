/*
 * Decides how the change left over from a payment is returned to the customer, then hands control
 * to the processing module. process() either sends the change on unresolved (no change, or an
 * online-payable pack) or calls dispatchChange(), which narrows the service's change-type mask to
 * what the terminal and menu can do and then picks a route directly, by recommendation, or through
 * a two-option dialog. Each payTo* method records the chosen payback type in the session pack (and
 * in the correct pack, if one exists) before opening processing. Cash goes first to the note
 * dispenser and then to the hopper, whose callback joins notes and coins and puts any shortfall on
 * a PIN card. The pack, sum result and environment fields are shared by all of these steps and by
 * the inner callback classes.
 */
package ru.torteza.module.payout;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.application.holder.ClientInterfaceHolder;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.menu.MenuByServiceIdSetVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui.utils.menu.SearchMobileVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.hopper.HopperAdapter;
import ru.torteza.hardware.device.hopper.HopperBase;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cpd.CashDispenser;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.module.processing.SmsCheckHelper;
import ru.torteza.parser.ParseException;
import ru.torteza.payout.PayoutDispatcher;
import ru.torteza.payout.PayoutListener;
import ru.torteza.payout.PayoutRequest;
import ru.torteza.payout.PayoutResult;
import ru.torteza.payout.PayoutSession;
import ru.torteza.provider.ProviderType;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.system.util.PinGenerator;

public final class PayoutModuleDispatcher extends AbstractPayoutModule {

    /**
     * Boolean AppDefaults property; when true, a cancelled pack whose payback type is not 4 skips
     * the change-type choice in dispatchChange and goes straight to a PIN card.
     */
    private static final String CASH_ON_CANCEL_KEY = "Module.payout.no-cash-oncancel";
    final Logger log = Logger.getLogger("pay");
    /**
     * One wait screen is reused for every cash payout, and its text is rewritten as the hopper
     * reports progress.
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    /**
     * May be null; dispatchChange drops the cash change type only when both this and the dispenser
     * are null, and dispenseByHopper skips the hopper step when it is null.
     */
    private final Hopper hopper = HopperBase.getDefault();
    /**
     * Checked for null in payToCash; when present, notes are dispensed before the hopper pays the
     * remainder.
     */
    private final CashDispenser dispenser = ClientInterfaceHolder.getInstance();
    private final ProviderVerifier providerService;
    /**
     * Stays null if loading the screen fails; payToKeeper then cannot ask for a keeper number and
     * falls back to a PIN card.
     */
    private CommonScreen screen;
    private ScreenActionHandler actionHandler = new ScreenActionHandler();
    /**
     * Returned by getInactivityTimeout: -1 after process() and after keeper-screen failures, 45
     * while the keeper number screen is shown.
     */
    private int inactivityTimeout;
    private Environment environment;
    /**
     * Set on each process() call from the session and read by every payout path and callback, so
     * process() must run before any payTo* method.
     */
    private Pack pack;
    private SumResult sumResult;

    /**
     * Screen creation failures are only logged, so construction always completes and the rest of
     * the class must cope with a null screen.
     */
    public PayoutModuleDispatcher(AppContext context) {
        super(context);

        try {
            screen = CommonScreenStore.getScreen("digital");

        } catch (Exception ex) {
            log.error("PayoutModuleDispatcher screen create exception -> " + ex.getMessage());
        }
        providerService = new ProviderVerifier(context);
    }

    /**
     * Entry point for each payment: stores the environment and the session pack, resets the
     * timeout, then chooses between passing the change on untouched and resolving it here.
     */
    @Override
    protected void process(Environment environment) {

        this.environment = environment;
        pack = Session.getInstance().getPack();
        sumResult = pack.getSumResult();
        inactivityTimeout = -1;

        // Null or empty change: an empty Keeper becomes the pack's change and processing starts
        // with no payout at all.
        if (sumResult.getChange() == null || sumResult.getChange().isEmpty()) {
            proceedWith("Payment has no change, process payment", new Keeper());
        } else if (PaymentHelper.isOnlinePayable(pack)) {
            // payback type 4: change is handled after payment processing
            pack.setPaybackType(4);
            log.info("Payout amount: " + sumResult.getChange());
            // The change is kept as a payback in a new Keeper, carrying over the protected flag of
            // the pack's own keeper, so processing can settle it later.
            Keeper keeper = new Keeper();
            keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
            proceedWith("Payout will be made after payment processing", keeper);
        } else {

            // Ordinary case: the change is resolved now, possibly after a user dialog.
            dispatchChange();
        }
    }

    // Payback types: 1 PIN card, 2 cash, 3 service, 4 after processing, 5 save service, 6 mobile, 8 keeper.
    // Change type mask bits: 1 PIN, 2 SERVICE, 4 CASH, 8 MOBILE, 0x10 TO_SAVE, 0x20 KEEPER.
    private void dispatchChange() {
        // The pack's change is set to a payback keeper for the full change first, so paths that
        // open processing without dispensing cash still carry the amount; payToCash later replaces
        // it with a fresh keeper.
        log.info("Payout amount: " + sumResult.getChange());
        Keeper keeper = new Keeper();
        keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
        pack.setChange(keeper);

        // Cancelled or timed-out packs ignore the service's change types entirely and always get a
        // PIN card.
        if (PaymentHelper.hasCancelOrTimeoutFlag(pack)) {
            log.info("Ignore change types from service");
            payToCashBackCard();
            return;
        }

        int recommendedCT = -1;
        // A result code from PaymentHelper, when not -1, overrides the pack's own payback type;
        // e.g. a code of 3 leads to payToService in the switch below.
        if ((recommendedCT = PaymentHelper.getChangeResultCode(pack)) != -1) {
            log.info("Use recommended change type: " + recommendedCT);
        } else {
            recommendedCT = pack.getPaybackType();
        }

        // Type 4 or a recommendation of 0 means no route is fixed yet, so the service's
        // change-type mask decides; any other value is routed by the switch at the end.
        if ((pack.getPaybackType() == 4) || (recommendedCT == 0)) {
            // The type-4 exclusion keeps a pack whose payout was deferred until after processing
            // from being sent to a PIN card by this setting.
            if (AppDefaults.getInstance().getBooleanProperty(CASH_ON_CANCEL_KEY, false)
                    && pack.isCancel() && (pack.getPaybackType() != 4)) {
                payToCashBackCard();
                return;
            }
            
            Service srv = pack.getService();
            // cm is a working copy; srv.getChangeType() stays unchanged, which is why the logs can
            // print the old mask next to the new one.
            int cm = srv.getChangeType();

            // drop change types that cannot be used
            if (hopper == null && dispenser == null) {
                // Without any cash hardware the CASH bit (4) is cleared; e.g. a mask of 0x05
                // becomes 0x01.
                log.error("Hopper or dispenser is not found. Remove cash change.");
                cm &= ~4;
                log.info("Old mask: " + ByteUtils.intToHexByte(srv.getChangeType()) + ", new mask: " + ByteUtils.intToHexByte(cm));
            }
            // canPayToMobile gets the service's TO_SAVE bit so that, when no provider or service
            // matches the number, the mobile bit survives only if saving is also allowed.
            if (((cm & 8) > 0) && !canPayToMobile((srv.getChangeType() & 0x10) > 0)) {
                log.error("Remove TO_MOBILE change.");
                cm &= ~8;
                log.info("Old mask: " + ByteUtils.intToHexByte(srv.getChangeType()) + ", new mask: " + ByteUtils.intToHexByte(cm));
            }
            PaymentSystem ps = environment.getPaymentSystem();
            // The KEEPER bit needs a payment system that names a keeper change service; otherwise
            // it is cleared.
            if (((cm & 0x20) > 0)
                    && ((ps == null) || (ps.getKeeperChangeService() == null))) 
            {
                log.error("Remove TO_KEEPER change.");
                cm &= ~0x20;
                log.info("Old mask: " + ByteUtils.intToHexByte(srv.getChangeType()) + ", new mask: " + ByteUtils.intToHexByte(cm));
            }
            // end of checks

            int cnt = countChangeTypes(cm);
            // The count covers bits 1, 2, 4, 8 and 0x20 but not 0x10, so TO_SAVE alone never
            // triggers a dialog.
            log.info("Change types count: " + cnt);
            log.info("Avaliable types: " + describeChangeTypes(cm));
            // On a cashless point only TO_SAVE or a PIN card is used, whatever other bits remain.
            if ((environment.getPoint() != null)
                    && environment.getPoint().isCashless())
            {
                log.info("Cashless terminal. Avaliable types only: PIN or TO_SAVE");
                if ((cm & 0x10) > 0) {
                    payToSaveService();
                } else {
                    payToCashBackCard();
                }
                return;
            }

            // Если доступно только одно, то выбора быть не может
            if (cnt <= 1) {
                // With at most one counted type the route is fixed in this priority order; e.g. a
                // mask of 0x12 counts as 1 and goes to payToService without asking about TO_SAVE.
                if ((cm & 2) > 0) {
                    payToService();
                } else if ((cm & 8) > 0) {
                    payToMobile();
                } else if (((cm & 4) > 0)
                            && ((hopper != null) || (dispenser != null))) {
                    payToCash();
                } else if ((cm & 0x10) > 0) {
                    payToSaveService();
                } else if ((cm & 0x20) > 0) {
                    payToKeeper();
                } else {
                    payToCashBackCard();
                }
                return;
            }

            // множественный выбор
            String message = MessageFormat.format(LocalizedMessages.get("Module.payout.select", environment.getLocale()), SumFormatter.formatRound(sumResult.getChange().getBasicSum()));
            // The pairs are tried in this order and only the first match is shown, so with more
            // than two types some are never offered; e.g. a mask of 0x07 shows the PIN/CASH dialog
            // and SERVICE is not offered.
            if ((cm & 1) > 0 && (cm & 4) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(18, environment.getLocale()),
                        UserCase.Ok, srv
                );

                // In the dialogs without MOBILE, Cancel selects one route and any other answer the
                // other, so a dialog closed by anything but Cancel takes the second branch.
                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Cancel) {
                            payToCashBackCard();
                        } else {
                            payToCash();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 1) > 0 && (cm & 2) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(15, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Cancel) {
                            payToCashBackCard();
                        } else {
                            payToService();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 4) > 0 && (cm & 2) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(19, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Cancel) {
                            payToService();
                        } else {
                            payToCash();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 8) > 0 && (cm & 1) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(30, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        // The dialogs pairing MOBILE with PIN, SERVICE or CASH test for Ok
                        // instead, so here only an explicit Ok sends the change to the phone.
                        if (userCase == UserCase.Ok) {
                            payToMobile();
                        } else {
                            payToCashBackCard();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 8) > 0 && (cm & 2) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(32, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Ok) {
                            payToMobile();
                        } else {
                            payToService();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 8) > 0 && (cm & 4) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(31, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Ok) {
                            payToMobile();
                        } else {
                            payToCash();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 8) > 0 && (cm & 0x10) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(33, environment.getLocale()),
                        UserCase.Ok, srv
                );
                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Ok) {
                            payToMobile();
                        } else {
                            payToSaveService();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 1) > 0 && (cm & 0x10) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(25, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Cancel) {
                            payToCashBackCard();
                        } else {
                            payToSaveService();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 0x10) > 0 && (cm & 2) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(26, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Cancel) {
                            payToService();
                        } else {
                            payToSaveService();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 0x10) > 0 && (cm & 4) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(27, environment.getLocale()),
                        UserCase.Ok, srv
                );
                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Cancel) {
                            payToCash();
                        } else {
                            payToSaveService();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 1) > 0 && (cm & 0x20) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(37, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        if (userCase == UserCase.Cancel) {
                            payToCashBackCard();
                        } else {
                            payToKeeper();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 4) > 0 && (cm & 0x20) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(38, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);

                        if (userCase == UserCase.Cancel) {
                            payToCash();
                        } else {
                            payToKeeper();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 8) > 0 && (cm & 0x20) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(39, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);

                        if (userCase == UserCase.Cancel) {
                            payToMobile();
                        } else {
                            payToKeeper();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 2) > 0 && (cm & 0x20) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(40, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);

                        if (userCase == UserCase.Cancel) {
                            payToService();
                        } else {
                            payToKeeper();
                        }
                    }
                });
                dialog.show(context.getShell());

            } else if ((cm & 0x10) > 0 && (cm & 0x20) > 0) {
                DialogScreen dialog = ComponentFactory.getInstance().createPayoutDialog(
                        DialogType.Info, message, 20, DC.cases(41, environment.getLocale()),
                        UserCase.Ok, srv
                );

                dialog.addListener(new DialogListener() {

                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);

                        if (userCase == UserCase.Cancel) {
                            payToSaveService();
                        } else {
                            payToKeeper();
                        }
                    }
                });
                dialog.show(context.getShell());
            }
        } else {
            // Fixed route from the recommendation or the pack's payback type; 1 and any unlisted
            // value end on a PIN card.
            switch (recommendedCT) {
                case 2:
                    payToCash();
                    break;
                case 5:
                    payToSaveService();
                    break;
                case 3:
                    payToService();
                    break;
                case 6:
                    payToMobile();
                    break;
                case 8:
                    payToKeeper();
                    break;
                default:
                    payToCashBackCard();
                    break;
            }
        }
    }
    /**
     * Used only by process() for the cases that need no local payout: records the change keeper
     * and opens processing straight away.
     */
    private void proceedWith(String text, Keeper change) {
        log.info(text);
        pack.setChange(change);
        environment.getProcessingModule().open(environment);
    }
    /**
     * Counts the low four bits one by one and adds one for 0x20; e.g. 0x25 gives 1 (bit 1) + 1
     * (bit 4) + 1 (0x20) = 3, and 0x10 adds nothing.
     */
    private static int countChangeTypes(int mask) {
        int retval = 0;
        for (int i = 0; i < 4; i++) {
            if ((mask & (1 << i)) > 0) {
                retval++;
            }
        }
        // keeper account counts as one more change type
        if ((mask & 0x20) > 0) {
            retval++;
        }
        return retval;
    }
    /**
     * Builds a log label in a fixed order whatever the bit order; e.g. 0x05 gives "CASH,PIN", and
     * an empty mask gives "PIN*" since a PIN card is the fallback then.
     */
    private static String describeChangeTypes(int mask) {
        StringBuilder sb = new StringBuilder();
        if ((mask & 4) > 0) {
            sb.append("CASH,");
        }
        if ((mask & 1) > 0) {
            sb.append("PIN,");
        }
        if ((mask & 2) > 0) {
            sb.append("SERVICE,");
        }
        if ((mask & 0x10) > 0) {
            sb.append("TO_SAVE,");
        }
        if ((mask & 8) > 0) {
            sb.append("MOBILE,");
        }
        if ((mask & 0x20) > 0) {
            sb.append("KEEPER,");
        }

        // Each label ends with a comma, so the last character is cut off when anything was
        // appended.
        String res = sb.toString();
        if (res.isEmpty()) {
            res = "PIN*";
        } else {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }
    /**
     * Final fallback for most failures: the whole change goes on a new CashBackCard with a
     * generated PIN, payback type 1 is recorded, and processing opens.
     */
    final void payToCashBackCard() {
        log.info("Payout to cash back card");
        log.info("Need's to make payback");
        pack.setPaybackType(1);
        setCorrectPackPaybackType(1);
        pack.setCbc(new CashBackCard(PinGenerator.generate(), pack.getSumResult().getChange()));
        environment.getProcessingModule().open(environment);
    }
    /**
     * No money moves here; only payback type 5 is recorded before processing opens.
     */
    final void payToSaveService() {
        log.info("Payout to save service");
        log.info("Need's to make payback");
        pack.setPaybackType(5);
        setCorrectPackPaybackType(5);
        environment.getProcessingModule().open(environment);
    }
    /**
     * Records type 3 and, for cancelled packs under AMOUNT distribution, zeroes the distributed
     * sum before processing opens.
     */
    final void payToService() {
        log.info("Payout to service");
        pack.setPaybackType(3);
        setCorrectPackPaybackType(3);
        zeroDistributedIfCancelled();
        environment.getProcessingModule().open(environment);
    }
    /**
     * Finds the phone number entered with the first payment and a mobile service to credit it to,
     * then either records type 6 with that number and service or falls back to another route.
     */
    final void payToMobile() {
        log.info("Payout to mobile");

        // The number is looked up in the first payment's data under the pack's change number key;
        // anything that is not an InputElement counts as missing.
        Payment pay = pack.getPayments().get(0);

        InputElement chnum = null;
        Service changesrv = null;
        Object changeObject = pay.getData().get(pack.getChangeNumber());
        if (changeObject instanceof InputElement) {
            chnum = (InputElement) changeObject;
        }

        Integer providerId = null;
        if (chnum != null) {

            // With BDPN on, the operator is not derived from the number; a configured provider id
            // is tried first and any mobile service in the menu is the fallback.
            if (MobileCapacities.getInstance().isBdpnEnabled()) {
                // BDPN enabled -- don't take provider id from element;
                providerId = AppDefaults.getInstance().getIntegerValue("provider.mobile.change.service.id");
                boolean foundByProperty = false;

                // check whether this id exists in menu
                if (providerId != null) {
                    MobileSearchVisitor providerVisitor = new MobileSearchVisitor(providerId);
                    MenuUtils.processMenu(providerVisitor);

                    if (providerVisitor.getMenuItem() != null) {
                        changesrv = providerVisitor.getMenuItem().getService();
                        foundByProperty = true;
                    }
                }
                if (!foundByProperty) {
                    // search for any service with type: Mobile
                    providerId = null;
                    SearchMobileVisitor visitor = new SearchMobileVisitor(ProviderType.Mobile);
                    MenuUtils.processMenu(visitor);
                    MenuByServiceIdSetVisitor servicesByIdSet = new MenuByServiceIdSetVisitor(visitor.getCandidates());
                    MenuUtils.processMenu(servicesByIdSet);
                    for (MenuItem item : servicesByIdSet.getMenuItem()) {
                        MenuItem candidate = item;
                        // A candidate whose commission id is not 1 is preferred; only when every
                        // candidate has id 1 is the first one used.
                        if (candidate.getCommission().getId() != 1) {
                            changesrv = candidate.getService();
                            break;
                        }
                    }

                    if ((changesrv == null) && !servicesByIdSet.getMenuItem().isEmpty()) {
                        changesrv = servicesByIdSet.getMenuItem().get(0).getService();
                    }
                    if (changesrv != null) {
                        // The service code becomes the provider id, so a found service always
                        // gives a non-null providerId.
                        providerId = changesrv.getCode();
                    }
                }
            } else {
                // BDPN disabled -- default behaviour
                // по номеру телефона вычисляем оператора
                providerId = MobileCapacities.getInstance().findProvider(chnum.getValue());
                if (providerId != null) {
                    // по id провайдера получаем сервис
                    MobileSearchVisitor providerVisitor = new MobileSearchVisitor(providerId);
                    MenuUtils.processMenu(providerVisitor);

                    if (providerVisitor.getMenuItem() != null) {
                        changesrv = providerVisitor.getMenuItem().getService();
                    }
                }
            }
        }

        // Checks run in this order: no number sends the change to a PIN card, while a missing
        // provider or service sends it to the save service instead.
        if (chnum == null) {
            log.error("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Mobile number is not set (variable <chnum> is not set)");
            payToCashBackCard();
            return;
        }
        if (providerId == null) {
            log.error("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Id provider is not set (variable <chnum_idprov> is not set)");
            payToSaveService();
            return;
        }
        if (changesrv == null) {
            log.error("Can not transfer change to mobile. Service is not found");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to mobile. Service is not found");
            payToSaveService();
            return;
        }

        log.info("Need's to make payback");
        pack.setPaybackType(6);
        // The number and the chosen service are stored on the pack so processing can make the
        // top-up payment.
        pack.setPaybackData(chnum);
        pack.setPaybackService(changesrv);
        setCorrectPackPaybackType(6);
        environment.getProcessingModule().open(environment);
    }
    /**
     * Either asks for and verifies a keeper account number on screen (when verify-keeper-exist-cb
     * is true) or uses the number already in the payment data and records type 8 at once.
     */
    final void payToKeeper() {
        if (!AppDefaults.getInstance().getBooleanProperty("verify-keeper-exist-cb", false)) {
            log.info("Payout to keeper");
        } else {
            log.info("Payout to keeper with verify");
            // Without the number screen the verify path cannot run, so the timeout is reset and
            // the change goes to a PIN card.
            if (screen == null) {
                log.error("PayoutModuleDispatcher keeper number screen is not available");
                inactivityTimeout = -1;
                payToCashBackCard();
                return;
            }
            try {
                screen.setListener(actionHandler);
                // Shows the keeper number screen with actionHandler as listener; the choice
                // finishes later in ScreenActionHandler, so this method returns without opening
                // processing.
                SmsCheckHelper.showNumberScreenAgain(screen, SmsCheckHelper.createKeeperNumberScreen(environment), environment, context, pack);
                inactivityTimeout = 45;
            } catch (ParseException ex) {
                log.error("PayoutModuleDispatcher parse exception -> " + ex.getMessage());
                inactivityTimeout = -1;
                payToCashBackCard();
            }

            return;
        }

        // Non-verify path: same lookup of the number under the change number key as payToMobile.
        Payment pay = pack.getPayments().get(0);

        InputElement chnum = null;
        Short idKeeper = null;
        Object changeObject = pay.getData().get(pack.getChangeNumber());
        if (changeObject instanceof InputElement) {
            chnum = (InputElement) changeObject;
        }

        PaymentSystem paymentSystem = environment.getPaymentSystem();
        if ((paymentSystem != null) && (paymentSystem.getKeeperChangeService() != null)) {
            idKeeper = paymentSystem.getKeeperChangeService();
        }

        if (chnum == null) {
            log.error("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
            payToCashBackCard();
            return;
        }
        // A missing keeper service goes to the save service, unlike a missing number, which goes
        // to a PIN card.
        if (idKeeper == null) {
            log.error("Can not transfer change to keeper. Service keeper is not found");
            ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Service keeper is not found");
            payToSaveService();
            return;
        }

        pack.setPaybackType(8);
        pack.setPaybackData(chnum);
        // The keeper service is built from the payment system's service id alone.
        pack.setPaybackService(new Service(idKeeper));
        setCorrectPackPaybackType(8);
        zeroDistributedIfCancelled();
        environment.getProcessingModule().open(environment);

    }
    /**
     * Records type 2 and pays cash in two stages: notes from the dispenser when one exists, then
     * the hopper for what the notes did not cover.
     */
    final void payToCash() {
        log.info("Payout to cash");

        waitScreen.setText(LocalizedMessages.get("Module.payout.cash.wait", environment.getLocale()));
        context.showWait(waitScreen);

        pack.setPaybackType(2);
        // The change keeper is emptied so that only what the hardware really pays out is recorded;
        // dispenseByHopper subtracts its cash sum from the change.
        pack.setChange(new Keeper());
        setCorrectPackPaybackType(2);

        if (dispenser != null) {
            // The wait screen is hidden during the dispenser step and shown again by
            // dispenseByHopper when the consumer runs.
            context.showWait(null);
            dispenseNotes(sumResult.getChange(), notes -> {
                pack.setChange(notes);
                // The notes keeper replaces the pack's change before the hopper step, which pays
                // change minus these notes.
                dispenseByHopper();
            });
            return;
        }

        // Without a dispenser the change keeper is still empty, so the hopper is asked for the
        // whole change.
        dispenseByHopper();

    }
    /**
     * The dispenser pays the notes it can of the change; the keeper of what it gave (empty when it
     * pays nothing) goes to then, which has the hopper pay the rest.
     */
    static void dispenseNotes(Sum change, final Consumer<Keeper> then) {
        Logger log = Logger.getLogger("pay");
        try {
            // The currency falls back to "RUB" when the system property is not set.
            String currency = SystemProperties.getCurrency() == null ? "RUB" : SystemProperties.getCurrency();
            // The whole change is requested with the "greedy" strategy; a PayoutException from
            // distribute or execute means no notes are paid.
            PayoutSession session = PayoutDispatcher.distribute(new PayoutRequest(
                    new ru.torteza.hardware.currency.Sum(change.getBasicSum(), currency), "greedy"));
            log.info("Payout by dispenser: " + session);
            session.execute(new PayoutListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(PayoutResult result) {
                    log.info("Dispenser result: " + result);
                    // The dispensed denomination counts become a Keeper; a null count map gives an
                    // empty one.
                    then.accept(buildKeeper(result.getTotals().getCounts()));
                }
            });
        } catch (PayoutException ex) {
            // A refusal is treated as zero notes, so the consumer still runs and the hopper pays
            // everything.
            log.info("Dispenser pays nothing: " + ex.getMessage());
            then.accept(new Keeper());
        }
    }
    /**
     * The hopper's coins join the notes the dispenser gave before; the notes' keeper is the change.
     */
    static Keeper joinNotes(Keeper notes, Keeper coins) {
        // Adds each coin unit and count into notes, so the keeper passed as notes, the pack's
        // change in HopperCallback, is changed in place.
        for (Map.Entry<CashUnit, Integer> e : coins.getCashUnits().entrySet()) {
            notes.addCash(e.getKey(), e.getValue());
        }
        return notes;
    }
    /**
     * Asks the hopper for what the notes left unpaid, with HopperCallback receiving progress and
     * the final coin keeper.
     */
    private void dispenseByHopper() {
        waitScreen.setText(LocalizedMessages.get("Module.payout.cash.wait", environment.getLocale()));
        context.showWait(waitScreen);
        if (hopper != null) {
            try {
                log.info("Payout by hopper");
                // The amount is change minus notes; e.g. change 1270 with 1000 in notes asks the
                // hopper for 270, and the income sum is passed as well.
                hopper.payout(new PayoutOperation(sumResult.getChange().sub(pack.getChange().getCashSum()).getBasicSum(), sumResult.getIncome().getBasicSum(), new HopperCallback()));
                // Success returns at once; the rest of the flow continues in HopperCallback.
                return;
            } catch (Exception ex) {
                log.error("Error on", ex);
                // Any exception from the payout call is logged and the wait screen hidden before
                // the fallback below.
                context.showWait(null);
            }
        }

        // Reached when there is no hopper or the payout call throws. The whole change then goes to
        // a PIN card, or, after notes from the dispenser, what they leave.
        if (pack.getChange().getCashSum().isEmpty()) {
            payToCashBackCard();
        } else {
            // An empty coin keeper makes attachKeeper record the notes and put what they leave on
            // a PIN card.
            new HopperCallback().attachKeeper(new Keeper());
        }
    }


    /**
     * Tells dispatchChange whether to keep the MOBILE change type, using the same number lookup
     * and provider search as payToMobile without changing the pack.
     */
    private boolean canPayToMobile(boolean toSave) {
        Payment pay = pack.getPayments().get(0);

        InputElement chnum = null;
        Service changesrv = null;
        MenuItem menuItem = null;
        Object changeObject = pay.getData().get(pack.getChangeNumber());
        if (changeObject instanceof InputElement) {
            chnum = (InputElement) changeObject;

            // With BDPN on, any mobile-type service in the menu is enough; the number and the
            // amount are not checked.
            if (MobileCapacities.getInstance().isBdpnEnabled()) {
                SearchMobileVisitor menuVisitor = new SearchMobileVisitor(ProviderType.Mobile);
                MenuUtils.processMenu(menuVisitor);
                // set is not empty
                if (!menuVisitor.getCandidates().isEmpty()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                Integer providerId = MobileCapacities.getInstance().findProvider(chnum.getValue());

                if (providerId != null) {
                    // по id провайдера получаем сервис
                    MobileSearchVisitor providerVisitor = new MobileSearchVisitor(providerId);
                    MenuUtils.processMenu(providerVisitor);

                    if (providerVisitor.getMenuItem() != null) {
                        menuItem = providerVisitor.getMenuItem();
                        changesrv = providerVisitor.getMenuItem().getService();
                    }
                }

                // No provider or no menu service for the number: the result is toSave, the
                // service's TO_SAVE bit passed in by dispatchChange.
                if (providerId == null || changesrv == null) {
                    return toSave;
                } else {
                    // With this property on, the commission for topping up the change is computed,
                    // using a personal commission for the first payment's data when one is found
                    // instead of the menu item's.
                    if (AppDefaults.getInstance().getBooleanProperty("Module.reinit.change.modile.use-menu-comm", false)) {
                        Keeper keeper = new Keeper();
                        keeper.addPayback(pack.getSumResult().getChange(), pack.getKeeper().isProtected());
                        Commission comm = menuItem.getCommission();
                        Commission forecastComm = ProviderVerifier.findPersonalCommission(
                                pack.getPayments().get(0).getData(), changesrv.getId(), changesrv.getServiceTypeId()
                        );
                        if (forecastComm != null) {
                            comm = forecastComm;
                        }
                        SumResult res = CommissionCalculator.resolvePaymentWithFlag(
                                keeper.getSum(), keeper, comm,
                                changesrv.getMinComm(), changesrv.getCommission(),
                                null, changesrv.getMaxSum(), null,
                                new Date(), "CASH", menuItem.isIgnoreMinMaxCommission(),
                                pack.getProviderFee(), false, null
                        );
                        // True only when something is left to credit after commission, that amount
                        // is at least the service minimum, and no change remains.
                        return !res.getOut().isEmpty() && (changesrv.getMinSum().compareTo(res.getOut()) <= 0) && res.getChange().isEmpty();
                    } else {
                        // Otherwise the raw change must lie within the service's minimum and
                        // maximum, both ends included.
                        Sum change = pack.getSumResult().getChange();
                        return (changesrv.getMinSum().compareTo(change) <= 0)
                                && (changesrv.getMaxSum().compareTo(change) >= 0);
                    }
                }
            }
        } else {
            return false;
        }
    }
    /**
     * Maps each dispensed denomination to the banknote of the same nominal in its currency's cash
     * scheme; a null map gives an empty keeper.
     */
    private static Keeper buildKeeper(Map<Denomination, Integer> map) {
        Keeper result = new Keeper();

        if (map != null) {
            for (Map.Entry<Denomination, Integer> e : map.entrySet()) {
                result.addCash(
                        CashSchemeRegistry.forCurrency(e.getKey().getCurrency()).findBanknote(new Sum(e.getKey().getNominal())),
                        e.getValue()
                );
            }
        }
        return result;
    }

    /**
     * Установим поле paybackType в коррект-паке.
     */
    private void setCorrectPackPaybackType(int paybackType) {
        // Only when the session holds a correct pack; otherwise just the main pack keeps the type.
        if (Session.getInstance().getCorrectPack() != null) {
            log.info("Set in Correct Pack" + " paybackType=" + paybackType);
            Session.getInstance().getCorrectPack().setPaybackType(paybackType);
        }
    }

    /**
     * Shown when keeper account verification fails or errors; pressing Ok moves the change to a
     * PIN card.
     */
    private void showVerifyError() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Info, LocalizedMessages.get("Provider.payment.error.verify", environment.getLocale()),
                10, DC.cases(8, environment.getLocale()),
                UserCase.Ok
        );

        dialog.addListener(new DialogListener() {
            @Override
            public final void dialogClosed(UserCase userCase) {
                log.info("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0432\u044b\u0431\u0440\u0430\u043b " + userCase);
                // Only Ok is handled; any other close leaves this listener without starting a
                // payout.
                if (userCase == UserCase.Ok) {
                    log.info("\u041f\u0435\u0440\u0435\u0445\u043e\u0436\u0443 \u043a \u0432\u044b\u0434\u0430\u0447\u0435 \u043a\u0430\u0440\u0442\u044b \u043f\u0438\u043d-\u043a\u043e\u0434\u0430");
                    payToCashBackCard();
                }

            }
        });
        context.showDialog(dialog);
    }
    /**
     * Called from payToService and the non-verify payToKeeper path; the uniform property defaults
     * to "FACTUAL" and is compared without regard to case.
     */
    private void zeroDistributedIfCancelled() {
        if (pack.isCancel() && "AMOUNT".equalsIgnoreCase(AppDefaults.getInstance().getStringValue("distribution_income_uniform", "FACTUAL"))) {
            log.info("Canceled payment with distribution income uniform AMOUNT. set zero distributed");
            sumResult.setDistributed(new Sum(0));
        }
    }

    /**
     * Reports the field, which the keeper number flow sets to 45 and the other paths to -1.
     */
    @Override
    public int getInactivityTimeout() {
        return inactivityTimeout;
    }

    /**
     * Any cancel, whatever the intent, ends with the whole change on a PIN card.
     */
    @Override
    public void cancel(Action2 intent) {
        payToCashBackCard();
    }

    /**
     * Receives hopper progress and its final result; both end paths open processing.
     */
    final class HopperCallback extends HopperAdapter {

        /**
         * Each dispensed amount refreshes user activity and shows the amount on the wait screen.
         */
        @Override
        public void onDispensed(int sum) {
            log.info("Sum dispensed: " + sum);
            // reset timeout
            UserAction.getInstance().update();
            waitScreen.setText(MessageFormat.format(LocalizedMessages.get("Module.payout.cash.process", environment.getLocale()), new Sum(sum)));
        }

        @Override
        public void attachKeeper(Keeper keeper) {
            log.info("Finish: " + keeper);
            log.info("Expected payout: " + pack.getSumResult().getChange() + ", obtained=" + keeper.getSum());
            context.showWait(null);

            // The hopper's coins are merged into the notes the pack already holds, so the check
            // below covers both stages.
            keeper = joinNotes(pack.getChange(), keeper);
            // A shortfall goes on a PIN card; e.g. change 1270, notes 1000 and coins 250 make
            // 1250, so 20 goes on the card and the payback type becomes 1.
            if (pack.getSumResult().getChange().compareTo(keeper.getSum()) > 0) {
                Sum rest = pack.getSumResult().getChange().sub(keeper.getSum());
                log.info("Failed to give full payout, rest=" + rest);

                pack.setCbc(new CashBackCard(PinGenerator.generate(), rest));
                pack.setPaybackType(1);
            }

            // The joined cash is applied to the current Z-report snapshot and the session flushed
            // before processing opens.
            ServiceZReportStorage.getInstance().getCurrentSnapshot().mulZCashSum(keeper);
            Session.getInstance().flush();

            environment.getProcessingModule().open(environment);

        }
        /**
         * Hardware error path: nothing the hopper reports is added to the pack's change.
         */
        @Override
        public void reset() {
            context.showWait(null);
            log.info("Error on dispens");
            log.info("Payout to cash back card");
            pack.setPaybackType(1);
            // Only notes already in the pack are deducted; e.g. change 1270 with 1000 in notes
            // puts 270 on the card.
            Sum rest = pack.getSumResult().getChange().sub(pack.getChange().getCashSum());
            pack.setCbc(new CashBackCard(PinGenerator.generate(), rest));
            // On a dispense error the change left after any dispenser notes goes to the PIN card,
            // even if some coins came out before the failure, and the pack is marked with the
            // dispense error flag.
            pack.setChangeDispenseError(true);
            environment.getProcessingModule().open(environment);
        }

    }

    /**
     * Handles the keeper number screen opened by payToKeeper: Next stores and verifies the entered
     * account, Exit falls back to a PIN card.
     */
    final class ScreenActionHandler extends ScreenAdapter {

        @Override
        public final void onAction(String actionId, Map<String, Object> data, Runnable cancelAction) {

            // Next and Exit are checked separately, so an action id matching neither does nothing.
            if (ActionType.isNext(actionId)) {

                // нужно получить номер счета получателя конвертации,
                // и осуществить его проверку по поставщику услуг

                final Map<String, Object> priv = new HashMap<>();

                final InputElement chnum;
                Short idKeeper = null;

                // The field name comes from the current menu item's service and defaults to
                // "keeper_cb_account" when blank; the entered value is copied into the first
                // payment's data under it.
                String name = environment.getMenuItem().getService().getSuccessSmsPhone();
                if ((name == null) || name.isEmpty()) {
                    name = "keeper_cb_account";
                }
                pack.getPayments().get(0).getData().put(name, data.get(name));

                Object changeObject = pack.getPayments().get(0).getData().get(name);
                if (changeObject instanceof InputElement) {
                    chnum = (InputElement) changeObject;
                } else {
                    chnum = null;
                }
                PaymentSystem paymentSystem = environment.getPaymentSystem();
                if ((paymentSystem != null) && (paymentSystem.getKeeperChangeService() != null)) {
                    idKeeper = paymentSystem.getKeeperChangeService();
                }

                // A missing number or keeper service sends the change to a PIN card here, unlike
                // the non-verify path, which uses the save service for a missing service.
                if (chnum == null) {
                    log.error("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
                    ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Keeper number is not set (variable <chnum> is not set)");
                    payToCashBackCard();
                } else if (idKeeper == null) {
                    log.error("Can not transfer change to keeper. Service keeper is not found");
                    ProblemNotifier.notifyProblemOnce("Can not transfer change to keeper. Service keeper is not found");
                    payToCashBackCard();
                } else {
                    // The account is passed to the verifier as "id1", and the pack's payback data
                    // and service are set before the answer arrives.
                    priv.put("id1", new InputElement("id1", "id1", chnum.getValue()));
                    pack.setPaybackData(chnum);
                    pack.setPaybackService(new Service(idKeeper));
                    providerService.verifyData(new Service(idKeeper), priv, new KeeperVerifyCallback(), environment.getLocale(), false);
                }
            }

            // Leaving the screen sends the change to a PIN card.
            if (ActionType.isExit(actionId)) {
                payToCashBackCard();
            }
        }
    }

    /**
     * Finishes the keeper verification started by ScreenActionHandler.
     */
    final class KeeperVerifyCallback implements ru.torteza.provider.VerifyCallback {

        @Override
        public final void onResult(VerifyResult verResult) {
            // Ok records type 8, using the payback data and service already stored on the pack,
            // and opens processing; any other result shows the verify error dialog.
            if (verResult.getResultType() == VerifyResultType.Ok) {
                pack.setPaybackType(8);
                setCorrectPackPaybackType(8);
                environment.getProcessingModule().open(environment);
            } else {
                showVerifyError();
            }
        }

        /**
         * A verification exception is handled like a failed result.
         */
        @Override
        public final void onError(Exception ex) {
            showVerifyError();
        }

    }

}
