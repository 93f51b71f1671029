/*
 * Runs a card balance operation, or a statement, through the shared card module and reports the
 * outcome to a CardModuleCallback. start builds a CardInterfaceSession, then either reuses the
 * store's current session with that session installed as its UI listener or opens a reopened one
 * bound to it, and then requests the balance with a CardResultListener. CardResultListener records
 * the PAN from the card data, turns a balance result into a CardModuleResult2 for the callback,
 * and maps errors to dialogs; after a wrong PIN, the balance is retried once the dialog closes.
 * CardInterfaceSession decides what closing the session does: it runs a pending close callback if
 * one is set, and otherwise cancels the input module.
 */
package ru.torteza.module.input.advanced;

import i18n.LocalizedMessages;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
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
import ru.torteza.input.model.advanced.actions.cardmodule.BalanceData;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleCallback;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleResult2;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.ParamsHolder;
import ru.torteza.module.input.Environment;
import ru.torteza.module.utils.ModuleActionListener;

/**
 * Класс для обработки операций с картой
 */
public final class CardOperationHandler  {

    /**
     * The same logger is passed to each CardInterfaceSession as its logger.
     */
    private static final Logger LOG = Logger.getLogger("pay");

    // Params

    private final AppContext context;
    private final Environment environment;
    private final AdvancedInputModule module;
    /**
     * Asks the module for its data context on every getParams call instead of storing the map
     * once.
     */
    private final ParamsHolder dataProvider;

    // Config params

    private CardOperation operation;
    /**
     * Gets onSuccess with the balance data, or onError when no module can be obtained or a card is
     * captured; it may be null, and every use checks for that.
     */
    private CardModuleCallback listener;

    // Runtime params

    private CardModule cardModule;
    private CardInterfaceSession session;
    /**
     * When true, the card module session is closed right after a successful balance result has
     * been reported.
     */
    private boolean rejectCard;
    /**
     * Set while an operation is in flight and cleared on error; cancel only calls cancelOperation
     * when it is set. It is volatile so that cancel sees writes made by the result callbacks,
     * whatever thread they run on.
     */
    private volatile boolean sessionActive;

    public CardOperationHandler(
            AppContext context,
            Environment environment,
            AdvancedInputModule inputModule) {

        this.context = context;
        this.environment = environment;
        this.module = inputModule;
        this.dataProvider = new ParamsHolder() {
            @Override
            public final Map<String, Object> getParams() {
                return module.getDataContext();
            }
        };

    }

    public final void setRejectCard(boolean needRejectCard) {
        rejectCard = needRejectCard;
    }

    public final void setListener(CardModuleCallback listener) {
        this.listener = listener;
    }

    private void setOperation(CardOperation operation) {
        this.operation = operation;
    }

    public final void start() {

        try {
            // A new session object is created on every start, so each run has its own close
            // callback.
            session = new CardInterfaceSession(
                    context,
                    environment,
                    dataProvider
            );
            // If the store already holds a session, it is reused and only its UI listener is
            // swapped; otherwise the store reopens a session bound to this handler's session.
            CardModule currentSession = CardModuleStore.getInstance().getSession();

            if (currentSession != null) {
                CardModuleStore.getInstance().setUserInterfaceListener(session);
                cardModule = currentSession;
            }
            else {
                cardModule = CardModuleStore.getInstance().openReopenedSession(session);
            }
        } catch (Throwable e) {
            // Any Throwable, Errors included, is logged and treated the same as having no module.
            LOG.error(e, e);
            cardModule = null;
        }

        // Without a module, the callback gets onError and nothing is started; if there is no
        // callback either, execution continues, and the null checks below skip the operation.
        if (cardModule == null && listener != null) {
            listener.onError();
            return;
        }

        sessionActive = true;

        // A null operation defaults to balance. Only balance gets a result listener; a statement
        // is started with a null listener.
        if (operation == null || operation == CardOperation.OPERATION_BALANCE) {
            if (cardModule != null)
                cardModule.balance(new CardResultListener());
        }
        else if (operation == CardOperation.OPERATION_STATEMENT) {
            if (cardModule != null)
                cardModule.statement(null);
        }

    }

    private boolean isRejectCard() {
        return rejectCard;
    }

    /**
     * Acts on the store's current session rather than the cardModule field. cancelOperation is
     * tried only while an operation is active, and an IllegalStateException from it is ignored.
     * The session is then closed quietly in either case.
     */
    public final void cancel() {
        CardModule module;
        if ((module = CardModuleStore.getInstance().getSession()) == null)
            return;
        try {
            if (sessionActive) {
                module.cancelOperation();
            }
        } catch (IllegalStateException e) {
            // ignore
        }
        CardModuleStore.getInstance().closeSessionQuietly(true);
    }

    // Inner classes

    final class CardResultListener implements CardModuleResultListener {
        /**
         * Set by onCardData and read in onResult; it stays null if no card data arrived before the
         * result.
         */
        private String cardholderPan;

        @Override
        public final void onError(CardModuleError cmError, String data, CardInfo cardInfo) {
            // The flag is cleared first so that a later cancel does not try to cancel an operation
            // that has already ended.
            sessionActive = false;
            final Locale locale = environment.getLocale();
            LOG.info(">>>onError " + cmError + ", " + data + " CardInfo: " + cardInfo);
            //Показываем экран с соответствующей ошибкой

            UserAction.getInstance().update();

            // A wrong PIN keeps the session open. Whichever button closes the dialog, the balance
            // is requested again with a fresh CardResultListener, whose PAN is null until card
            // data arrives again.
            if (cmError == CardModuleError.ERROR_WRONG_PIN) {
                LOG.info("Wrong pin, show dialog");
                context.showWait(null);

                //Показываем экран с сообщением об ошибке пин кода
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    LocalizedMessages.get("Provider.card.pin-wrong", locale),
                    20,
                    DC.cases(8),
                    UserCase.Ok);
                // The listener re-marks the session as active before retrying, so cancel can
                // interrupt the retried balance.
                dialog.addListener(
                    new DialogListener() {
                        @Override
                        public final void dialogClosed(UserCase result) {

                            LOG.info("Wrong pin dialog closed. Start card operation");

                            sessionActive = true;
                            cardModule.balance(new CardResultListener());

                            LOG.info("Done");

                        }
                    }
                );
                context.showDialog(dialog);
            }
            else if (cmError == CardModuleError.ERROR_USER_CANCEL) {
                LOG.info("Operation canceled by user, show dialog");
                context.showWait(null);
                //Показываем экран с сообщением об ошибке
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Info,
                    LocalizedMessages.get("Provider.card.statement.error1", locale),
                    20,
                    DC.cases(8),
                    UserCase.Ok);
                dialog.addListener(new ModuleActionListener(module));
                context.showDialog(dialog);
            }
            else {
                context.showWait(null);
                //Показываем экран с сообщением об ошибке
                if (data != null && !data.isEmpty()) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        MessageFormat.format(
                            LocalizedMessages.get("Provider.card.statement.error3", locale),
                            LocalizedMessages.get(data, locale, data)),
                        20,
                        DC.cases(8),
                        UserCase.Ok);
                    dialog.addListener(new ModuleActionListener(module));
                    context.showDialog(dialog);
                }
                else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get("Provider.card.statement.error2", locale),
                        20,
                        DC.cases(8),
                        UserCase.Ok);
                    dialog.addListener(new ModuleActionListener(module));
                    context.showDialog(dialog);
                }
            }


        }  // end onError

        @Override
        public final void onCardData(CardData cd) {
            this.cardholderPan = cd.getPan();
        }

        @Override
        public final void onResult(final OperationResult data, final CardInfo cardInfo) {

            // The cast relies on only balance results arriving here, since statements are started
            // without this listener.
            OperationBalanceResult res = (OperationBalanceResult)data;

            if (CardOperationHandler.this.listener != null) {
                // The balance is read as an unscaled value with two decimals, so 12345 becomes
                // "123.45"; the currency's alpha code is then appended after a space.
                String balanceValue = BigDecimal.valueOf(res.getBalance(), 2).toPlainString();
                String balance = res.getCurrency().getAlphaCode();
                // The SHA-1 bytes of the PAN hash are passed as hex text, alongside the PAN
                // recorded by onCardData.
                CardModuleResult2 cardModuleResponseData = new CardModuleResult2(
                        cardholderPan,
                        ByteUtils.bytesToHex(cardInfo.getPanHash().getSha1()),
                        cardInfo.getExpirationDate(),
                        new BalanceData(balanceValue + " " + balance)
                );
                CardOperationHandler.this.listener.onSuccess(cardModuleResponseData);
            }
            //Показываем экран с ожиданием
            context.showWait(null);

            // With rejectCard set, the session is closed only after the success callback has run.
            if (CardOperationHandler.this.isRejectCard()) {
                cardModule.closeSession(true);
            }
        }
    }

    /**
     * Session event handler that adds card-capture handling and a one-shot close callback on top
     * of CardEventHandler.
     */
    final class CardInterfaceSession extends CardEventHandler {
        private Runnable closedListener;

        // Конструкторы

        public CardInterfaceSession(
                AppContext context, Environment environment,
                ParamsHolder dataProvider) {
            super(context, environment, LOG, dataProvider);
        }

        private void setClosedListener(Runnable closedListener) {
            this.closedListener = closedListener;
        }

        @Override
        public final void onEvent(UserInterfaceEvent uie, Runnable callback) {

            // After any card-capture event, the close callback is replaced with one that reports
            // onError to the handler's listener, so a later close reports failure instead of
            // cancelling the module. The base handler still processes the event.
            if(uie == UserInterfaceEvent.CARD_CAPTURED_BY_HOST ||
                uie == UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT ||
                uie == UserInterfaceEvent.CARD_CAPTURE_FAIL) {

                Runnable o = new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null){ listener.onError(); }
                    }
                };
                session.setClosedListener(o);
            }

            super.onEvent(uie, callback);

        }

        @Override
        public final synchronized void closeSession() {
            if (this.closedListener != null) {
                this.closedListener.run();
                this.closedListener = null;
            }
            else {
                module.cancel(null);
            }


        }

    }

}
