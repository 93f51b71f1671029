/*
 * Decides whether to print a receipt for the session's pack, asks the customer through dialogs
 * where needed, can collect a phone number or e-mail address for an electronic receipt, and then
 * enqueues the prepared operation on the printer queue. doPrint picks the path, and askAndPrint
 * prepares the operation and may offer an e-check. askEcheckType and showScreen collect the
 * address, and completePrint enqueues and calls finishModule. Dialog and screen callbacks continue
 * this chain later, so the environment, operationToPrint and the flags are kept in fields.
 * Subclasses hook in through onPrintFinished and finishModule.
 */
package ru.torteza.module.receipt;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.LogChannels;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.VariantDoc;
import ru.torteza.reference.service.Service;

/**
 * Печать документов
 */
public class BasePrintModule extends AbstractPrintModule {

    protected final Logger log = LogChannels.payLogger;
    /**
     * Read from Module.present.gift-payment.no-print. It is passed to
     * PaymentOperations.isPrintRequired and also checked against payment type 1 in doPrint.
     */
    private final boolean skipGiftPrint;
    /**
     * Read from Module.print.skip-void. When true, a paper-end status together with an empty or
     * null output sum skips printing without asking.
     */
    private final boolean skipVoid;
    private final PrinterType printerType;
    /**
     * Default answer of the print confirmation dialog: Cancel only when
     * Module.print.dialog.default equals "cancel" ignoring case, otherwise Ok.
     */
    private final UserCase defaultCase;
    /**
     * Set whenever a dialog is put on screen. SearchPrintModule reads it right after doPrint
     * returns to pick its timeout.
     */
    protected volatile boolean dialogShown;
    /**
     * Set at the start of completePrint. The subclasses' cancel uses it to tell a cancel during
     * printing from one after it.
     */
    protected volatile boolean finished;
    /**
     * Address entry screens. Either stays null if CommonScreenStore throws, and a null screen
     * makes askAndPrint skip the e-check offer.
     */
    private CommonScreen digitalScreen;
    private CommonScreen letterScreen;
    private EcheckAddressListener digitalListener;
    private EcheckAddressListener letterListener;
    /**
     * Prepared operation that completePrint enqueues; null means nothing is printed. It is reset
     * on each doPrint and askAndPrint, and EcheckAddressListener writes the e-check address into
     * it.
     */
    private Operation operationToPrint;
    protected Environment environment;

    public BasePrintModule(AppContext context) {
        super(context);
        AppDefaults appDefaults = AppDefaults.getInstance();

        defaultCase = appDefaults.getStringValue("Module.print.dialog.default", "ok").equalsIgnoreCase("cancel") ? UserCase.Cancel : UserCase.Ok;
        skipVoid = AppDefaults.getInstance().getBooleanProperty("Module.print.skip-void", false);
        skipGiftPrint = appDefaults.getBooleanProperty("Module.present.gift-payment.no-print", false);

        // Captured once for isPrintRequired; askAndPrint instead rereads the queue's current
        // printer type.
        printerType = context.getPrinterQueue().getPrinterType();

        digitalListener = new EcheckAddressListener();
        letterListener = new EcheckAddressListener();

        // A failure is only logged. If the digital screen loads but the letter screen fails,
        // letterScreen stays null and the e-check offer is skipped.
        try {
            digitalScreen = CommonScreenStore.getScreen("digital");
            letterScreen = CommonScreenStore.getScreen("letter");
        } catch (Exception ex) {
            log.warn("Print module screen create exception -> " + ex.getMessage());
        }
    }

    @Override
    protected void doPrint(final Environment environment) {
        // Per-run state is reset here so values from an earlier call do not carry into this one.
        this.environment = environment;
        dialogShown = false;
        finished = false;
        operationToPrint = null;
        Pack pack = Session.getInstance().getPack();
        Operation printOperation = environment.getPrintOperation();
        // With no operation the module ends at once, without completePrint, so onPrintFinished is
        // not called and finished stays false.
        if (printOperation == null) {
            log.warn("Skip printing, reason: print operation is null");
            finishModule();
            return;
        }

        Service srv = pack.getService();

        //закончилась ли бумага в принтере
        PrinterStatus lastStatus = context.getPrinterQueue().getLastResult();
        boolean isPaperEnd = false;
        if(lastStatus != null && lastStatus.isPaperEnd())
            isPaperEnd = true;

        Sum out = printOperation.getSumResult() == null ? null : printOperation.getSumResult().getOut();
        // When isPrintRequired is true, every branch below is skipped and the receipt prints
        // without asking. Otherwise the checks run in order and the first match wins.
        if (!PaymentOperations.isPrintRequired(pack, printerType, skipGiftPrint)) {
            // Example: skipVoid true, paper end reported, and a sum result whose out is null or
            // empty, so nothing is printed.
            if (skipVoid && isPaperEnd && printOperation.getSumResult() != null && (out == null || out.isEmpty())) {
                askAndPrint(false);
                return;

            } else if (srv.getPrintCheckDialog() == null) {
                if (pack.getCbc() == null && printOperation.getPinCodeNominal() == null) {
                    askAndPrint(false);
                    return;
                } else {
                    log.info("Print without ask");
                    askAndPrint(true);
                    return;
                }
            } else if ((printOperation.getFlags() & 0x200) > 0) {
                askAndPrint(false);
                return;
            } else if (skipGiftPrint && pack.getPaymentType() == 1) {
                log.info("Gift payment print disabled");
                askAndPrint(false);
                return;
            } else if (pack.isCancel() && pack.getPaybackType() == 3) {
                askAndPrint(false);
                return;
            } else if (srv.getPrintCheckDialog() && pack.getCbc() == null && printOperation.getPinCodeNominal() == null
                    && pack.getPaymentType() == 0 && !isPaperEnd) {

                log.info("Ask about printing, default case: " + defaultCase);
                //Спрашиваем клиента хочет он чек или нет
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        LocalizedMessages.get("Module.print.confirm", environment.getLocale()),
                        20, DC.cases(13, environment.getLocale()), defaultCase);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);
                        // Only Ok prints; any other closing case skips printing but still
                        // completes the module.
                        askAndPrint(UserCase.Ok == userCase);
                    }
                });
                // From here the flow continues only in the dialog listener, so doPrint returns
                // without finishing.
                dialogShown = true;
                dialog.show(context.getShell());
                return;
            }
        }
        log.info("Print invoice without ask");
        askAndPrint(true);
    }

    /**
     * Prepares the operation when canPrint is true and decides whether to offer an electronic
     * receipt. Every path ends in completePrint, either directly or through a dialog or screen
     * callback. When canPrint is false, operationToPrint stays null and completePrint enqueues
     * nothing.
     */
    private void askAndPrint(boolean canPrint) {
        operationToPrint = null;
        if (canPrint) {
            // The prepared result, not the environment's operation, is what gets enqueued and what
            // receives any e-check address.
            operationToPrint = OperationPrinter.prepareForPrint(environment.getPrintOperation());
            VariantDoc receiptType = VariantDoc.NotUse;
            try {
                // The point's fiscal document variant. It stays NotUse when unset or when the
                // lookup throws; the exception is logged and printing goes on.
                if (ReferenceManager.getInstance().getPoint().getVariantFiscalDoc() != null) {
                    receiptType = ReferenceManager.getInstance().getPoint().getVariantFiscalDoc();
                }
            } catch (ReferenceException ex) {
                log.error(ex, ex);
            }

            final VariantDoc printType = receiptType;
            final boolean isPaperEnd;
            PrinterStatus lastStatus = context.getPrinterQueue().getLastResult();
            isPaperEnd = lastStatus != null && lastStatus.isPaperEnd();

            // The e-check offer is made only on a KkmOnline printer with both address screens
            // loaded and a variant other than NotUse; in every other case the receipt prints at
            // once.
            if (!PrinterType.KkmOnline.equals(context.getPrinterQueue().getPrinterType()) || digitalScreen == null || letterScreen == null || VariantDoc.NotUse == printType) {
                completePrint();
            } else {
                String message;
                // On paper end the customer is always asked first, with the paper-end message.
                // Without paper end, a variant other than EmailOrSMS goes straight to the type
                // question, and EmailOrSMS first asks whether an additional check is wanted.
                if (isPaperEnd) {
                    log.info("Paper is end, ask about send e-check, default case: " + UserCase.Cancel);
                    message = LocalizedMessages.get("Module.print.additional.check.paperend", environment.getLocale());
                } else if (VariantDoc.EmailOrSMS != printType) {
                    askEcheckType(printType);
                    return;
                } else {
                    log.info("Ask about send additional check, default case: " + UserCase.Cancel);
                    message = LocalizedMessages.get("Module.print.additional.check", environment.getLocale());
                }

                //Спрашиваем клиента хочет ли он электронный чек
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        message,
                        20, DC.cases(24, environment.getLocale()), UserCase.Cancel);
                // The default is Cancel, so unless the customer picks Ok the receipt is printed
                // with no e-check address.
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("User make choise " + userCase);

                        if (UserCase.Ok.equals(userCase)) {
                            askEcheckType(printType);

                        } else {
                            completePrint();
                        }
                    }
                });
                dialogShown = true;
                dialog.show(context.getShell());
            }
        } else {
            completePrint();
        }
    }

    /**
     * Asks for the e-check channel. For EmailOrSMS it shows case set 35, where Ok opens the phone
     * screen and Cancel the e-mail screen. For SMS or Email it shows the yes/no set 24, and only
     * Ok opens the matching screen. A Timeout or any other answer prints without an address.
     */
    private void askEcheckType(final VariantDoc printType) {
        log.info("Ask about e-check type, default case: " + UserCase.Timeout);

        //Спрашиваем клиента хочет ли он чек на почту или в sms
        DisplayedUserCase[] dlgCases = DC.cases(35, environment.getLocale());
        String mess = LocalizedMessages.get("Module.print.additional.check.type", environment.getLocale());

        if (VariantDoc.SMS == printType) {
            dlgCases = DC.cases(24, environment.getLocale());
            mess = LocalizedMessages.get("Module.print.additional.check.type.sms", environment.getLocale());
        } else if (VariantDoc.Email == printType) {
            dlgCases = DC.cases(24, environment.getLocale());
            mess = LocalizedMessages.get("Module.print.additional.check.type.email", environment.getLocale());
        }

        DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Question,
                mess, 20, dlgCases, UserCase.Timeout);

        dlg.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("printType: " + printType);

                if (VariantDoc.EmailOrSMS == printType) {
                    log.info("User make choise " + ((UserCase.Ok.equals(userCase)) ? "sms" : "mail"));

                    if (UserCase.Ok.equals(userCase)) {
                        // The listener is attached before the screen is shown so the entered
                        // address comes back to this module.
                        digitalScreen.setListener(digitalListener);
                        showScreen(digitalScreen, OperationPrinter.createPhoneScreen(environment.getLocale()));

                    } else if (UserCase.Cancel.equals(userCase)) {
                        letterScreen.setListener(letterListener);
                        showScreen(letterScreen, OperationPrinter.createEmailScreen(environment.getLocale()));

                    } else {
                        completePrint();
                    }
                } else if (VariantDoc.SMS == printType && UserCase.Ok.equals(userCase)) {
                    digitalScreen.setListener(digitalListener);
                    showScreen(digitalScreen, OperationPrinter.createPhoneScreen(environment.getLocale()));

                } else if (VariantDoc.Email == printType && UserCase.Ok.equals(userCase)) {
                    letterScreen.setListener(letterListener);
                    showScreen(letterScreen, OperationPrinter.createEmailScreen(environment.getLocale()));

                } else {
                    completePrint();
                }
            }
        });
        dialogShown = true;
        dlg.show(context.getShell());
    }

    /**
     * Initializes the address screen from the environment with an empty parameter map and shows it
     * inside a keyboard focus wrapper; the module then waits for EcheckAddressListener. If init
     * fails, printing goes ahead without an address.
     */
    private void showScreen(CommonScreen screen, ScreenDescription description) {
        log.info("------ Show screen: " + description.getType());

        try {
            screen.init(description, InputScreenHelper.createScreenInit(environment, new HashMap()));
            context.showScreen(new KeyboardFocusContentScreen(screen));
        } catch (InitException ex) {
            log.error(ex, ex);
            completePrint();
        }
    }

    /**
     * Common end of every printing path: it runs the onPrintFinished hook, enqueues localized
     * operations, and then calls finishModule. It is reached from doPrint, the dialogs, the
     * address listener, showScreen errors and cancel.
     */
    private void completePrint() {
        // Set before anything is enqueued, so a cancel arriving after this point takes the
        // subclasses' finished branch.
        finished = true;
        onPrintFinished();

        if (operationToPrint != null) {
            log.info("Print operation: " + operationToPrint + ", " + operationToPrint.getSumResult());

            // A group operation is localized as a group. If the pack is not printByOne, it is
            // split and each part is enqueued on its own; otherwise a single operation with child
            // commission is enqueued.
            if (operationToPrint instanceof GroupOperation) {
                GroupOperation localizedOp = (GroupOperation) OperationPrinter.localize(new GroupOperation(operationToPrint), environment.getLocale());

                if (!Session.getInstance().getPack().isPrintByOne()) {
                    List<Operation> localize = OperationPrinter.splitOperations(localizedOp);
                    for (Operation op : localize) {
                        context.getPrinterQueue().enqueue(op);
                    }
                } else {
                    // This local shadows the field; the field keeps the prepared, unlocalized
                    // operation.
                    Operation operationToPrint = OperationPrinter.withChildCommission(localizedOp);
                    context.getPrinterQueue().enqueue(operationToPrint);
                }
            } else {
                Operation localizedOp = OperationPrinter.localize(new Operation(operationToPrint), environment.getLocale());
                context.getPrinterQueue().enqueue(localizedOp);
            }
        } else
            log.info("Skip printing");

        // Runs on every path, whether or not anything was enqueued.
        finishModule();
    }

    /**
     * Перенаправляем на следующий модуль
     */
    protected void finishModule() {
        // Default: hand the environment to the ending module. Subclasses override this to redirect
        // or to show another screen first.
        environment.getEndingModule().end(environment);
    }

    /**
     * Сработает после завершения печати
     * В первую очередь используется для обновление UI
     */
    protected void onPrintFinished() {
    }

    /**
     * Completes printing with whatever is prepared. Before askAndPrint runs, operationToPrint is
     * null and nothing prints; after it runs, the prepared receipt is still enqueued.
     */
    @Override
    public void cancel(final Action2 intent) {
        completePrint();
    }

    
    
    
    /**
     * Receives the address screen's result. On a next action it copies the element's non-empty
     * original value into operationToPrint as the e-check address; any action, next or not, then
     * completes printing.
     */
    final class EcheckAddressListener extends ScreenAdapter {

        private BasePrintModule owner = BasePrintModule.this;

        @Override
        public final void onAction(String type, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(type)) {
                // Requires data to hold an InputElement under "echeckaddress".
                InputElement ie = (InputElement) data.get("echeckaddress");
                owner.log.info(ie);
                // A null or empty value leaves the receipt without an e-check address, but it is
                // still printed.
                if ((ie.getOriginalValue() != null) && !ie.getOriginalValue().isEmpty()) {
                    owner.operationToPrint.seteCheckAddress(ie.getOriginalValue());
                }
            }
            owner.completePrint();
        }
    }

}
