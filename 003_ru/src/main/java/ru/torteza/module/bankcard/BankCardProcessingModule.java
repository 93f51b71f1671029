/*
 * Runs the bank-card stage of payment processing: once the session pack is final, it hands the
 * payout and commission sums to whichever pending cash-require listener the card module store
 * holds, and then resumes base processing. runProcessing saves the environment and creates a
 * LocalGuiListener; processPayment registers it on the store's user-interface relay and registers
 * a deposit-result listener on the relay that matches the chosen cash-require listener. Both
 * result listeners write receipt fields into the first payment's data map. They also queue a
 * Runnable on the shared LocalGuiListener, and its closeSession runs that Runnable once, so base
 * processing goes on after the card session closes. A later cash request from the card module
 * re-enters processPayment through onCashRequire.
 */
package ru.torteza.module.bankcard;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.PaymentProcessingModule;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public final class BankCardProcessingModule extends PaymentProcessingModule {



    ////////////////////////////////////////////////////////////////
    /// Constructor                                              ///
    ////////////////////////////////////////////////////////////////

    public BankCardProcessingModule(final AppContext context) {
        // Startup work is deferred to runProcessing, which the base class calls with the input
        // environment.
        super(context);
    }

    ////////////////////////////////////////////////////////////////
    /// Fields and Types                                         ///
    ////////////////////////////////////////////////////////////////

    LocalGuiListener guiListener;

    /**
     * Saved by runProcessing and read by processPayment and its deferred Runnables. runProcessing
     * must run before processPayment is reached.
     */
    private Environment environment;

    /**
     * The GUI listener must exist before processPayment, because processPayment registers it on
     * the relay and the catch block uses it.
     */
    @Override
    protected final void runProcessing(final Environment env) {

        this.environment = env;

        this.guiListener = new LocalGuiListener(this.context, env);

        PackPayments.logPack("BankCard pack", Session.getInstance().getPack());

        this.processPayment();
    }

    /**
     * Called first from runProcessing and again from LocalGuiListener.onCashRequire once a new
     * cash listener is stored. A pending card-module listener takes priority over a bank one, and
     * only one of them is invoked per call. Each branch either hands control to a listener and
     * returns, or restarts base processing. Any exception defers a reset-and-restart until the
     * card session reports closed.
     */
    private void processPayment() {

        CardModuleStore cardModuleStore = CardModuleStore.getInstance();

        try {
            CashRequireListener cashRequireListener = cardModuleStore.getCashRequireListener();
            CashRequireListener bankCashRequireListener = cardModuleStore.getBankCashRequireListener();

            this.log.info("startBankOperation: cashRequireListener = " + cashRequireListener);
            this.log.info("startBankOperation: bankCashRequireListener = " + bankCashRequireListener);

            // The listener is set on every call so that closeSession and onCashRequire events
            // reach this module's own listener instance.
            cardModuleStore.getUserInterfaceRelay().setListener(this.guiListener);

            Pack pack = Session.getInstance().getPack();

            FinanceOperation fo;

            // If payment canceled or isn`t bank payment - start base processing module
            if (pack.isCancel() || pack.getPaymentType() != 0) {
                // A cancelled pack, or any payment type other than 0, skips the card exchange.
                // Base processing runs at once, before the pending requests are cancelled and the
                // session is closed.
                this.log.info("No need to process payment in bank");

                this.startBase(this.environment);

                cardModuleStore.cancelCashRequire();
                cardModuleStore.cancelBankCashRequire();
                cardModuleStore.closeSessionQuietly(true);

                return;
            }

            // Basic sums of the payout and the commission, read from the pack's computed sum
            // result, become the FinanceOperation sent to the card module.
            int out = pack.getSumResult().getOut().getBasicSum();
            int comm = pack.getSumResult().getCommission().getBasicSum();

            if (cashRequireListener != null) {

                // The result listener is registered before onResult fires, so a synchronous reply
                // from the card module still finds it.
                cardModuleStore.getCardModuleResultRelay().setListener( new CardDepositResultListener(this.environment) );

                // Invoke cashRequireListener
                fo = new FinanceOperation(out, comm);
                this.log.info("Invoke CashRequireListener with " + fo);
                cashRequireListener.onResult(fo);
                // The listener is cleared after use, so a re-entry through onCashRequire only
                // proceeds if a fresh listener was stored.
                cardModuleStore.setCashRequireListener(null);

                return;

            } else if (bankCashRequireListener != null) {

                // Bank deposits answer through the deposit-result relay, not the card-module
                // relay, so each relay gets its own listener type.
                cardModuleStore.getDepositResultRelay().setListener(new BankDepositResultListener(this.environment));

                // Invoke bankCashRequireListener
                fo = new FinanceOperation(out, comm);
                this.log.info("Invoke BankCashRequireListener with " + fo);
                bankCashRequireListener.onResult(fo);
                cardModuleStore.setBankCashRequireListener(null);

                return;
            } else {
                // With neither listener present, no card operation can run, so the pack is reset
                // and base processing starts without a card result.
                this.log.error("No result listeners. Cancel pack.");
                PaymentHelper.resetPayment(Session.getInstance().getPack());
                super.runProcessing(this.environment);
                return;
            }
        } catch (Exception exception) {
            this.log.error(exception, exception);
            ProblemNotifier.notifyProblem("Error in BankCardProcessingModule: " + exception.getMessage());

            // Reset and restart are deferred rather than run here, so the base flow starts only
            // when the card session reports closed through the GUI listener.
            this.guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    PaymentHelper.resetPayment(Session.getInstance().getPack());
                    BankCardProcessingModule.super.runProcessing(BankCardProcessingModule.this.environment);
                }
            });

            cardModuleStore.cancelCashRequire();
            cardModuleStore.cancelBankCashRequire();
            cardModuleStore.closeSessionQuietly(true);
        }
    }

    ////////////////////////////////////////////////////////////////
    /// Utility methods                                          ///
    ////////////////////////////////////////////////////////////////

    private void startBase(final Environment env) {

        // Lets the enclosing code reach the base class's runProcessing instead of this class's
        // override.
        super.runProcessing(env);
    }

    /**
     * Fills the payment data map with receipt fields taken from a deposit result and card info.
     * The fields are auth code and RRN (each only if non-null), currency, merchant, STAN,
     * terminal, optional acquiring fee, PAN, account number and PAN hash. Existing keys are
     * overwritten. ci.getPanHash() must be non-null, because the hash entry is always written.
     */
    private void fillDepositData(Map<String, Object> data, OperationDepositResult t, CardInfo ci, Locale locale) {

        this.log.info("OperationDepositResult: " + t);

        if (t.getAuthIdentResponse() != null)
            data.put("auth", new InputElement("auth", LocalizedMessages.get("Module.card.cardinfo.auth", locale),  t.getAuthIdentResponse()));


        if (t.getRrn() != null)
            data.put("rrn",  new InputElement("rrn", LocalizedMessages.get("Module.card.cardinfo.rrn", locale),  t.getRrn() ));

        // Digital curr code
        InputElement curr = new InputElement("curr",
                LocalizedMessages.get("Module.card.account.currency", locale),
                LocalizedMessages.get("Module.card.currency.code." + (t.getCurrency() == null ? "" : t.getCurrency().getDigitCode()),
                        locale, t.getCurrency() == null ? "" : t.getCurrency().getDigitCode())
                );

        InputElement merchant =  new InputElement("merchant", LocalizedMessages.get("Module.card.cardinfo.merchant", locale), t.getMerchant());
        InputElement stan =  new InputElement("stan", LocalizedMessages.get("Module.card.cardinfo.stan", locale), t.getStan() );
        InputElement terminal =  new InputElement("terminal", LocalizedMessages.get("Module.card.cardinfo.terminal", locale), t.getTerminal());

        data.put("curr", curr);
        data.put("merchant",  merchant);
        data.put("stan",  stan);
        data.put("terminal", terminal);

        // Acquiring fee sum and curr
        if (t.getAcquireFee() != null) {
            // Fee text is the formatted value, a space, and the localized currency name. Here the
            // key is built from the currency object's string form, while the fallback uses its
            // digit code, or an empty string if the currency is null.
            data.put("acquireFee", new InputElement("acquireFee", LocalizedMessages.get("Module.card.deposit.fee.title", locale),
                    SumFormatter.format(t.getAcquireFee().getValue()) + " " +
                            LocalizedMessages.get("Module.card.currency.code."
                                            + t.getAcquireFee().getCurrency(),
                                    locale,
                                    t.getAcquireFee().getCurrency() == null ? "" : t.getAcquireFee().getCurrency().getDigitCode())));
        }

        // The PAN takes the id1 slot only if id1 is empty or already titled as a PAN. Example: if
        // id1 already holds a value under a different title, that value is kept and the PAN is
        // stored under "pan" with no account entry.
        if (ci.getPan() != null) {
            InputElement id1 = (InputElement) data.get("id1");
            String title = LocalizedMessages.get("Module.card.pan", locale, "PAN");
            if (id1 == null || title.equals(id1.getKeyTitle())) {
                data.put("id1", new InputElement("id1", title, ci.getPan()));

                if (ci.getAccountInfo() != null && ci.getAccountInfo().getNumber() != null)
                    data.put("account", new InputElement("account", LocalizedMessages.get("Module.card.account", locale), ci.getAccountInfo().getNumber()));

            } else data.put("pan", new InputElement("pan", title, ci.getPan()));
        }

        // The stored hash is the hex string of the SHA-1 bytes from the card's PAN hash, not the
        // PAN itself.
        this.log.info("!hash-pan " + ByteUtils.bytesToHex(ci.getPanHash().getSha1()));
        InputElement ieHash = new InputElement("hash-pan", LocalizedMessages.get("Module.card.hash", locale, "hash-pan"), ByteUtils.bytesToHex(ci.getPanHash().getSha1()));

        data.put("hash-pan", ieHash);
    }

    ////////////////////////////////////////////////////////////////
    /// Sub-types                                                ///
    ////////////////////////////////////////////////////////////////

    final class CardDepositResultListener implements CardModuleResultListener {

        /**
         * Records a successful card-module deposit in the pack's first payment, so that payment
         * list must not be empty. It then queues a plain restart of base processing (no reset, so
         * the payment proceeds), which runs when the session closes.
         */
        private void storeDepositResult(final OperationDepositResult t, final CardInfo ci) {

            Payment pay = Session.getInstance().getPack().getPayments().get(0);

            Map<String, Object> data = pay.getData();

            BankCardProcessingModule.this.fillDepositData(data, t, ci, this.environment.getLocale());

            BankCardProcessingModule.this.log.info("LocalDepositResult.onResult.t = " + t);
            BankCardProcessingModule.this.log.info("LocalDepositResult.onResult.ci = " + ci);

            BankCardProcessingModule.this.guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    BankCardProcessingModule.super.runProcessing(CardDepositResultListener.this.environment);
                }
            });

            // Closing with true happens after setClosedListener, so the restart is already queued
            // if the close reaches LocalGuiListener.closeSession.
            CardModuleStore.getInstance().closeSessionQuietly(true);

        }

        @Override
        public void onResult(OperationResult result, CardInfo ci) {
            // The cast assumes the deposit started in processPayment always answers with an
            // OperationDepositResult; any other type throws ClassCastException.
            OperationDepositResult t = (OperationDepositResult) result;
            storeDepositResult(t, ci);
        }

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {

            BankCardProcessingModule.this.log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);

            // When card info is present, cashless fields with a fixed currency value are written
            // into the first payment's data, even though the payment will be reset. The terminal
            // falls back to the point id when the card's terminal string is empty, so
            // getTerminal() must be non-null.
            if(cardInfo!=null) {
                Payment pay = Session.getInstance().getPack().getPayments().get(0);
                Map<String, Object> data = pay.getData();
                Locale locale = this.environment.getLocale();

                InputElement isCashless, pan, curr, hashPan, terminal;
                isCashless = new InputElement("is-cashless", LocalizedMessages.get("Module.card.cashless", locale,"Безналичная оплата "), "true");
                pan = new InputElement("account-client", LocalizedMessages.get("Module.card.pan", locale,"PAN"), cardInfo.getPan());
                hashPan = new InputElement("hash-pan", LocalizedMessages.get("Module.card.hash", locale,"hash-pan"), ByteUtils.bytesToHex(cardInfo.getPanHash().getSha1()));
                curr = new InputElement("curr", "", "810");
                String tid = cardInfo.getTerminal().isEmpty()? String.valueOf(this.environment.getPoint().getId()):cardInfo.getTerminal();
                terminal = new InputElement("terminal", LocalizedMessages.get("Module.card.cardinfo.terminal", locale), tid);
                data.put("is-cashless", isCashless);
                data.put("account-client", pan);
                data.put("hash-pan", hashPan);
                data.put("terminal", terminal);
                data.put("curr", curr);
            }

            UserAction.getInstance().update();

            // A warning event carrying the error and message is queued for the client interface
            // before any dialog appears.
            BankCardProcessingModule.this.context.getClientInterface().enqueueEvent(
                    new Event(EventType.Warning, "CardPaymentError(initiator=" + cme + ", " + message + ")"));

            CardModule card = CardModuleStore.getInstance().getSession();

            // The retry calls deposit with the store's card-module result relay, which still holds
            // this listener, so a second wrong PIN comes back here and shows the dialog again.
            if (cme == CardModuleError.ERROR_WRONG_PIN && card!=null) {
                BankCardProcessingModule.this.log.info("Wrong pin, show dialog");
                BankCardProcessingModule.this.context.showWait(null);

                final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        LocalizedMessages.get("Provider.card.pin-wrong", this.environment.getLocale()),
                        20,
                        DC.cases(8),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        BankCardProcessingModule.this.log.info("Wrong pin dialog closed. Start card operation");
                        card.deposit(CardModuleStore.getInstance().getCardModuleResultRelay());
                        BankCardProcessingModule.this.log.info("Done");
                    }
                });

                BankCardProcessingModule.this.context.showDialog(dialog);
                return;
            }

            // user cancel
            final String mess;

            // A user cancel shows its message without the wait screen. Other errors show the wait
            // screen first, and a non-empty message is used as a localization key whose fallback
            // is the message itself.
            if (cme == CardModuleError.ERROR_USER_CANCEL)
                mess = LocalizedMessages.get("Provider.card.topup.error1", this.environment.getLocale());
            else {
                BankCardProcessingModule.this.context.showWait(null);
                if (message != null && !message.isEmpty())
                    mess = MessageFormat.format(LocalizedMessages.get("Provider.card.topup.error3", this.environment.getLocale()),
                            LocalizedMessages.get(message, this.environment.getLocale(), message));
                else mess = LocalizedMessages.get("Provider.card.topup.error2", this.environment.getLocale());
            }

            BankCardProcessingModule.this.log.info("Ask about action");

            final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    mess,
                    20,
                    DC.cases(8, this.environment.getLocale()),
                    UserCase.Ok
            );

            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    BankCardProcessingModule.this.log.info("User make choise " + userCase);

                    BankCardProcessingModule.this.guiListener.setClosedListener(new Runnable() {
                        @Override
                        public void run() {
                            PaymentHelper.resetPayment(Session.getInstance().getPack());
                            BankCardProcessingModule.super.runProcessing(CardDepositResultListener.this.environment);
                        }
                    });

                    // Closing with false comes after the closed listener is set, so reset and
                    // restart wait for the session-closed callback. revertLast is then called on
                    // the store.
                    CardModuleStore.getInstance().closeSessionQuietly(false);
                    CardModuleStore.getInstance().revertLast();
                }
            });

            dialog.show(BankCardProcessingModule.this.context.getShell());

        }

        @Override
        public void onCardData(CardData cd) {
            // Do nothing
        }

        /**
         * Environment given by processPayment and used for locale, point id and the restart calls.
         */
        final Environment environment;

        public CardDepositResultListener(Environment env) {
            this.environment = env;
        }

        /**
         * Builds the same cashless entries that onError writes inline: cashless flag, PAN under
         * "account-client", PAN hash hex, terminal with the point-id fallback, and a fixed
         * currency value.
         */
        private void fillCashlessData(Map<String, Object> data, CardInfo ci, Locale locale) {
            InputElement isCashless, pan, curr, hashPan, terminal;
            isCashless = new InputElement("is-cashless", LocalizedMessages.get("Module.card.cashless", locale,"Безналичная оплата "), "true");
            pan = new InputElement("account-client", LocalizedMessages.get("Module.card.pan", locale,"PAN"), ci.getPan());
            hashPan = new InputElement("hash-pan", LocalizedMessages.get("Module.card.hash", locale,"hash-pan"), ByteUtils.bytesToHex(ci.getPanHash().getSha1()));
            curr = new InputElement("curr", "", "810");
            String tid = ci.getTerminal().isEmpty()? String.valueOf(this.environment.getPoint().getId()):ci.getTerminal();
            terminal = new InputElement("terminal", LocalizedMessages.get("Module.card.cardinfo.terminal", locale), tid);
            data.put("is-cashless", isCashless);
            data.put("account-client", pan);
            data.put("hash-pan", hashPan);
            data.put("terminal", terminal);
            data.put("curr", curr);
        }
    }

    /**
     * Bank-module counterpart of CardDepositResultListener, registered on the deposit-result relay
     * when a bank cash-require listener is invoked. Its errors carry no card info and offer no PIN
     * retry.
     */
    final class BankDepositResultListener implements BankModuleResultListener {

        /**
         * Same contract as the card variant: write receipt fields into the first payment's data,
         * queue a plain restart of base processing, then close the session with true.
         */
        private void storeDepositResult(final OperationDepositResult t, final CardInfo ci) {

            Payment pay = Session.getInstance().getPack().getPayments().get(0);

            Map<String, Object> data = pay.getData();

            BankCardProcessingModule.this.fillDepositData(data, t, ci, this.environment.getLocale());

            BankCardProcessingModule.this.log.info("LocalBankDepositResult.onResult.t = " + t);
            BankCardProcessingModule.this.log.info("LocalBankDepositResult.onResult.ci = " + ci);

            BankCardProcessingModule.this.guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    BankCardProcessingModule.super.runProcessing(BankDepositResultListener.this.environment);
                }
            });

            CardModuleStore.getInstance().closeSessionQuietly(true);

        }

        @Override
        public void onResult(final OperationResult result, final CardInfo ci) {
            // The cast assumes the bank deposit always answers with an OperationDepositResult.
            OperationDepositResult t = (OperationDepositResult) result;
            this.storeDepositResult(t, ci);
        }

        @Override
        public void onError(BankModuleError cme, String message) {

            BankCardProcessingModule.this.log.info(">>>onError " + cme + ", " + message);

            UserAction.getInstance().update();

            BankCardProcessingModule.this.context.getClientInterface().enqueueEvent(
                    new Event(EventType.Warning, "CardPaymentError(initiator=" + cme + ", " + message + ")"));

            final String mess;
            if (cme == BankModuleError.ERROR_USER_CANCEL)
                mess = LocalizedMessages.get("Provider.card.topup.error1", this.environment.getLocale());
            else {
                BankCardProcessingModule.this.context.showWait(null);
                // Unlike the card variant, the error text is inserted into the format as given,
                // without a localization lookup.
                if (message != null && !message.isEmpty())
                    mess = MessageFormat.format(LocalizedMessages.get("Provider.card.topup.error3", this.environment.getLocale()),
                            message);
                else mess = LocalizedMessages.get("Provider.card.topup.error2", this.environment.getLocale());
            }

            BankCardProcessingModule.this.log.info("Ask about action");

            final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    mess,
                    20,
                    DC.cases(8, this.environment.getLocale()),
                    UserCase.Ok
            );

            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    BankCardProcessingModule.this.log.info("User make choise " + userCase);

                    // Closing the dialog queues reset and restart, closes the session with false
                    // and calls revertLast, matching the card error path.
                    BankCardProcessingModule.this.guiListener.setClosedListener(new Runnable() {
                        @Override
                        public void run() {
                            PaymentHelper.resetPayment(Session.getInstance().getPack());
                            BankCardProcessingModule.super.runProcessing(BankDepositResultListener.this.environment);
                        }
                    });

                    CardModuleStore.getInstance().closeSessionQuietly(false);
                    CardModuleStore.getInstance().revertLast();
                }
            });

            dialog.show(BankCardProcessingModule.this.context.getShell());

        }

        final Environment environment;

        public BankDepositResultListener(Environment env) {
            this.environment = env;
        }
    }

    ////////////////////////////////////////////////////////////////
    ///  Sub-types                                               ///
    ////////////////////////////////////////////////////////////////

    final class LocalGuiListener extends CardEventHandler {

        /**
         * The one pending action to run when the card session closes. Each setClosedListener call
         * replaces the previous one, so only the latest one set runs.
         */
        private Runnable closedListener;

        public LocalGuiListener(final AppContext context, final Environment environment) {
            super(context, environment, BankCardProcessingModule.this.log);
        }

        /**
         * Not synchronized, while closeSession is. A write made while closeSession runs can be
         * lost, because closeSession clears the field after running the old action.
         */
        public final void setClosedListener(final Runnable clLstnr) {
            this.closedListener = clLstnr;
        }

        /**
         * Runs the pending action at most once. Example: a second closeSession finds the field
         * null and does nothing. If the action throws, the field is not cleared, and the next
         * close runs it again.
         */
        @Override
        public final synchronized void closeSession() {

            final Runnable r;
            if ((r = this.closedListener) != null) {
                r.run();
                this.closedListener = null; // once
            }
        }

        /**
         * Called when the card module asks for cash. It shows the wait screen, saves the given
         * listener in the store as the card-module cash listener, and re-runs processPayment. That
         * call then takes the card-module branch, unless the pack is cancelled or has a non-zero
         * payment type.
         */
        @Override
        public final void onCashRequire(final boolean isProvider,
                                        final AccountInfo accInfo,
                                        final CashRequireListener cashRequireListener) {

            BankCardProcessingModule.this.log.info("BankCardProcessingModule.LocalGuiListener.onCashRequire");

            BankCardProcessingModule.this.context.showWait(null);

            CardModuleStore.getInstance().setCashRequireListener(cashRequireListener);

            BankCardProcessingModule.this.processPayment();
        }
    }
}
