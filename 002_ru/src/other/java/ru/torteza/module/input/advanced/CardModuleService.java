/*
 * Runs a card-module operation, a balance request or a statement, on behalf of an advanced input
 * module. run reuses the card session held by CardModuleStore or opens a new one, installing a GUI
 * listener that supplies the module's data context. A balance result is turned into
 * CardModuleResponseData for the CardModuleRequestListener; errors show dialogs that retry or exit
 * the module. Set the listener, operation and reject flag before run. cancel can be called from
 * another thread and reads the volatile invokeOperation flag to decide whether a running operation
 * must be cancelled.
 */
package ru.torteza.module.input.advanced;

import i18n.LocalizedMessages;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.input.model.advanced.actions.cardmodule.BalanceOperationResult;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleResponseData;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.DataProvider;
import ru.torteza.module.card.DataProviderAdapter;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ExitDialogListener;

public class CardModuleService {
    private final static Logger log = Logger.getLogger("pay");

    private final ApplicationContext context;
    private final Environment environment;
    private final AdvancedInputModule module;

    private final DataProvider dataProvider;

    /**
     * A null operation is treated as a balance request by run.
     */
    private CardOperation operation;

    private CardModuleRequestListener listener;
    private CardModule cm;

    private LocalGuiListener guiListener;
    /**
     * When true, the card session is closed with closeSession(true) after a successful balance
     * result.
     */
    private boolean needRejectCard;
    /**
     * True from the start of an operation until onError reports a failure. cancel reads it,
     * possibly from another thread, hence volatile.
     */
    private volatile boolean invokeOperation;


    public CardModuleService(ApplicationContext context, Environment environment, AdvancedInputModule module) {
        this.context = context;
        this.environment = environment;
        this.module = module;
        // The provider reads the module's data context on each getData call rather than keeping a
        // copy taken at construction.
        this.dataProvider = new DataProviderAdapter() {
            @Override
            public Map<String, Object> getData() {
                return CardModuleService.this.module.getDataContext();
            }
        };
    }

    public void setNeedRejectCard(boolean needRejectCard) {
        this.needRejectCard = needRejectCard;
    }

    public void setListener(CardModuleRequestListener listener) {
        this.listener = listener;
    }

    public void setOperation(CardOperation operation) {
        this.operation = operation;
    }

    public void run() {
        try {
            guiListener = new LocalGuiListener(context, environment, dataProvider);

            // reuse an already open card session if there is one
            CardModule currentSession = CardModuleStore.getInstance().getCurrentSession();
            // An existing session is reused by switching its UI event listener to this service's
            // listener; otherwise a new session is opened with that listener.
            if (currentSession != null) {
                CardModuleStore.getInstance().setUserEventInterfaceListener(guiListener);
                cm = currentSession;
            } else {
                cm = CardModuleStore.getInstance().openSessionFromInputModule(guiListener);
            }

        } catch (Throwable e) {
            // Any failure while getting the session, including Errors, is logged and handled as
            // "no session".
            log.error(e, e);
            cm = null;
        }

        // When the session is missing but no listener is set, control reaches the else branch, and
        // the cm null checks there skip both operations.
        if (cm == null && listener != null) {
            listener.onError(null);
        } else {
            invokeOperation = true;
            if (operation == null || operation == CardOperation.OPERATION_BALANCE) {
                if (cm != null) {
                    cm.balance(new LocalCardModuleResultListener());
                }
            } else if (operation == CardOperation.OPERATION_STATEMENT) {
                if (cm != null) {
                    // The statement is started with null instead of a
                    // LocalCardModuleResultListener, so the result handling and card rejection in
                    // this class do not apply to it.
                    cm.statement(null);
                }
            }
        }
    }

    public boolean isNeedRejectCard() {
        return needRejectCard;
    }

    /**
     * Works on the session currently held by the store, not on the cm field. The operation is
     * cancelled only while invokeOperation is set, and an IllegalStateException from that call is
     * ignored so the session is still closed.
     */
    public void cancel() {
        CardModule tcm = CardModuleStore.getInstance().getCurrentSession();
        if (tcm != null) {
            try {
                if (invokeOperation) {
                    tcm.cancelOperation();
                }
            } catch (IllegalStateException e) {
            }
            CardModuleStore.getInstance().closeSessionSafe(true);
        }
    }

    /**
     * Adds one behaviour to the shared GUI listener: after a card-capture event, closing the GUI
     * reports an error to the request listener instead of cancelling the whole module.
     */
    private class LocalGuiListener extends UniversalGuiListener {

        private Runnable closedListener;

        public LocalGuiListener(ApplicationContext context, Environment environment, DataProvider dataProvider) {
            super(context, environment, CardModuleService.log, dataProvider);
        }

        public void setClosedListener(Runnable closedListener) {
            this.closedListener = closedListener;
        }

        @Override
        public void onEvent(UserInterfaceEvent uie, Runnable r) {
            // All three capture outcomes, whether by host, by timeout or a failed capture,
            // register the same error callback before the base class handles the event.
            if (uie == UserInterfaceEvent.CARD_CAPTURED_BY_HOST || uie == UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT || uie == UserInterfaceEvent.CARD_CAPTURE_FAIL) {
                CardModuleService.this.guiListener.setClosedListener(new Runnable() {
                    @Override
                    public void run() {
                        if (CardModuleService.this.listener != null) {
                            CardModuleService.this.listener.onError(null);
                        }
                    }
                });
            }
            super.onEvent(uie, r);
        }

        /**
         * The registered callback runs at most once and is then cleared, so a later close falls
         * back to cancelling the module. Synchronized so that two closes cannot both run the same
         * callback.
         */
        public synchronized void _onClosed() {
            Runnable r = closedListener;
            if (r != null) {
                r.run();
                closedListener = null;
            } else {
                CardModuleService.this.module.cancel(null);
            }
        }
    }

    /**
     * Receives balance results from the card module; a fresh instance is created for each balance
     * request, including retries.
     */
    private class LocalCardModuleResultListener implements CardModuleResultListener<OperationBalanceResult> {
        private String maskedPan;

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            // Clears the in-flight flag first, so a cancel during the error dialog closes the
            // session without calling cancelOperation.
            invokeOperation = false;
            Locale locale = environment.getLocale();
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);
            UserAction.getInstance().update();
            // A wrong PIN shows an error dialog, and closing it starts a new balance request on
            // the same session, so the user can retry with no limit on the count.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        invokeOperation = true;
                        cm.balance(new LocalCardModuleResultListener());
                        log.info("Done");
                    }
                });
                context.showDialog(dialog);
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, LocalizedMessages.get("Provider.card.statement.error1", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(module));
                context.showDialog(dialog);
            } else {
                context.showWait(null);
                if (message != null && !message.isEmpty()) {
                    // The message is used as a localization key, falling back to the raw message,
                    // and is placed into the error3 template.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, MessageFormat.format(LocalizedMessages.get("Provider.card.statement.error3", locale), LocalizedMessages.get(message, locale, message)), 20, DC.cases(8), UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(module));
                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Provider.card.statement.error2", locale), 20, DC.cases(8), UserCase.Ok);
                    dialog.addListener(new ExitDialogListener(module));
                    context.showDialog(dialog);
                }
            }
        }


        @Override
        public void onCardData(CardData cd) {
            // Keeps the PAN exactly as the card data supplies it, for use in the next onResult.
            maskedPan = cd.getPan();
        }

        @Override
        public void onResult(OperationBalanceResult res, CardInfo ci) {
            // Without a request listener the result is dropped, but the wait screen and card
            // rejection below still run.
            if (listener != null) {
                // The balance is in minor units: 12345 with scale 2 gives "123.45", and the
                // currency alpha code is appended after a space. The PAN hash is passed as a hex
                // SHA-1 string.
                String value = BigDecimal.valueOf(res.getBalance(), 2).toPlainString();
                String currencyCode = res.getCurrency().getAlphaCode();
                CardModuleResponseData cardModuleResponseData =
                        new CardModuleResponseData(maskedPan,
                                ByteUtils.bytesToHex(ci.getPanHash().getSha1()),
                                ci.getExpirationDate(),
                                new BalanceOperationResult(value + " " + currencyCode)
                        );
                listener.onResult(cardModuleResponseData);
            }
            context.showWait(null);
            // The session is closed here only when setNeedRejectCard(true) was called; otherwise
            // it stays open in the store for reuse.
            if (needRejectCard) {
                cm.closeSession(true);
            }
        }
    }
}
