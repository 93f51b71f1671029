/*
 * Reads one track from a card through a newly opened card module session and delivers its text, or
 * null on failure, to a MessageCallback. startRead opens the session with a CardReadSession and
 * requests card data with a CardDataListener, which picks the requested track, shows localized
 * error dialogs and closes the session. The result is not sent directly: it is stored as the
 * session's close callback, a TrackDataRunnable, which CardReadSession.closeSession runs once;
 * with no callback pending, closing cancels the input module instead. Card-capture events install
 * a callback that reports null.
 */
package ru.torteza.module.input.advanced;

import i18n.LocalizedMessages;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.advanced.actions.request.MessageCallback;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.ParamsHolder;
import ru.torteza.module.input.Environment;

/**
 * Класс для чтения данных с карт
 */
public final class CardReadHandler {

    private static final Logger LOG = Logger.getLogger("pay");

    // Params

    private final AppContext context;
    /**
     * Package-visible so that CardDataDialogCloseListener can cancel the input module through the
     * handler.
     */
    final AdvancedInputModule module;
    private final ParamsHolder dataProvider;

    // Config params

    private Environment environment;

    /**
     * Receives the track text, or null when opening fails, an error dialog closes, or a card was
     * captured; every use checks it for null.
     */
    private MessageCallback listener;
    /**
     * Track number requested by the caller. Only 1, 2 and 3 can yield data; any other value shows
     * the wrong-track error.
     */
    private int track;

    // Runtime params

    CardReadSession session;
    /**
     * Set once the read is requested and cleared by either card-data callback. cancel uses it to
     * choose between cancelling the running operation and closing the session.
     */
    private volatile boolean active;

    public CardReadHandler(AppContext context, AdvancedInputModule inputModule) {

        this.context = context;
        this.module = inputModule;

        this.dataProvider = new ParamsHolder() {
            @Override
            public final Map<String, Object> getParams() {
                return module.getDataContext();
            }
        };

    }

    public final void startRead(
            Environment environment, int track,
            MessageCallback callback) {

        CardModule cardModule;

        // Stores the configuration before opening the session, so the session and the listeners
        // read this call's values.
        try {

            this.track = track;
            this.listener = callback;
            this.environment = environment;

            session =
                new CardReadSession(
                    this.context,
                    this.environment,
                    this.dataProvider
                );
            // Always opens a new session here, unlike the balance handler, which can reuse an
            // existing one.
            cardModule = CardModuleStore.getInstance().openSession(this.session);

        } catch (Throwable e) {

            // Any Throwable while opening is logged and treated as having no module.
            LOG.error(e, e);
            cardModule = null;

        }

        // Failure is reported as a null message; with no callback, the null check below skips the
        // read.
        if (cardModule == null && callback != null) {
            callback.onMessage(null);
            return;
        }

        active = true;

        if (cardModule != null) {
            cardModule.getCardData(new CardDataListener());
        }

    }

    public final void cancel() {
        LOG.info("Cancel CardReaderService");
        CardModule module;
        // Пытаемся получить доступ к активной сессии
        if ((module = CardModuleStore.getInstance().getSession()) == null)
            return;
        // While an operation is running, only cancelOperation is called here. Otherwise, or if
        // cancelOperation throws IllegalStateException, the session is closed quietly.
        try {
            if (active) {
                // Если идет выполнение операции, останавливаем ее
                module.cancelOperation();
            } else {
                // Если активной операции нет, закрываем сессию
                CardModuleStore.getInstance().closeSessionQuietly(true);
            }
        } catch (IllegalStateException e) {
            // ignore
            CardModuleStore.getInstance().closeSessionQuietly(true);
        }
    }

    /**
     * Session event handler for reads. Closing it runs a pending close callback once, or cancels
     * the input module when none is set.
     */
    final class CardReadSession
            extends CardEventHandler {
        // Configured params

        private Runnable closedListener;

        public CardReadSession(
                AppContext appContext,
                Environment environment,
                ParamsHolder dataProv) {
            super(appContext, environment, LOG, dataProv);
        }

        public final void setClosedListener(Runnable r) {
            this.closedListener = r;
        }

        @Override
        public final void onEvent(final UserInterfaceEvent uie, final Runnable cb) {

            // After any card-capture event, the close callback reports a null message, so a
            // capture ends the read as a failure; the base handler still handles the event.
            if(uie == UserInterfaceEvent.CARD_CAPTURED_BY_HOST ||
                uie == UserInterfaceEvent.CARD_CAPTURED_BY_TIMEOUT ||
                    uie == UserInterfaceEvent.CARD_CAPTURE_FAIL) {

                Runnable o = new Runnable() {
                    @Override
                    public final void run() {
                        if (listener != null){ listener.onMessage(null); }
                    }
                };
                session.setClosedListener(o);
            }

            super.onEvent(uie, cb);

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

    /**
     * Receives the card module's outcome for one read and turns it into a message or an error
     * dialog.
     */
    final class CardDataListener implements CardModuleCardDataListener {
        @Override
        public final void onError(CardModuleError cmError, String data) {

            // Clearing the flag means a later cancel closes the session instead of cancelling an
            // operation that has already finished.
            active = false;
            LOG.info("CardModuleError: " + cmError + " " + data);

            String key = null;

            // Only the five listed errors have a message key; any other error shows no dialog and
            // does nothing further here.
            switch (cmError) {
                case ERROR_MODULE:
                    key = "Provider.advanced.crs.error.unknown";
                    break;
                case ERROR_USER_CANCEL:
                    key = "Provider.advanced.crs.error.cancel-by-user";
                    break;
                case ERROR_CARD_READER:
                    key = "Provider.advanced.crs.error.cardreader";
                    break;
                case ERROR_CARD_WRONG:
                    key = "Provider.advanced.crs.error.card-wrong";
                    break;
                case ERROR_NO_CARD_TIMEOUT:
                    key = "Provider.advanced.crs.error.card-timeout";
                    break;
            }

            if (key != null) {
                String mess = LocalizedMessages.get(key, environment.getLocale());
                // A user cancel gets a dialog whose closing cancels the input module; the other
                // errors deliver a null message when their dialog is closed.
                if (cmError == CardModuleError.ERROR_USER_CANCEL)
                    showCancelableError(mess);
                else
                    showError(mess);
            }

        }

        @Override
        public final void onCardData(final CardData cd) {
            active = false;
            LOG.info("CardData: " + cd);
            String resultData = null;
            // Only the requested track is used, and only if present. For example, track 2 with a
            // null track-2 string leaves resultData null and shows the "error.track2" message.
            if (track == 1 && cd.getTrack1() != null) {
                resultData = cd.getTrack1();
            }
            else if (track == 2 && cd.getTrack2() != null) {
                resultData = cd.getTrack2();
            }
            else if (track == 3 && cd.getTrack3() != null) {
                resultData = cd.getTrack3();
            }

            if (resultData == null) {
                if (track > 0 && track <= 3) {
                    showError(LocalizedMessages.get("Provider.advanced.crs.error.track" + track, environment.getLocale()));
                }
                else {
                    showError(LocalizedMessages.get("Provider.advanced.crs.error.wrong-track", environment.getLocale()));
                }
            }

            // The track text is handed over as the close callback, so the listener receives it
            // when the session's closeSession runs the callback.
            session.setClosedListener(new TrackDataRunnable(resultData));
            CardModuleStore.getInstance().closeSessionQuietly(true);
        }

        /**
         * Closing this dialog hands a null message over through the close callback and then closes
         * the session.
         */
        private void showError(String text) { 
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error,
                text,
                10,
                DC.cases(1, environment.getLocale()),
                UserCase.Ok
            );

            dialog.addListener(
                new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase result) {
                        session.setClosedListener(new TrackDataRunnable(null));
                        CardModuleStore.getInstance().closeSessionQuietly(true);
                    }
                }
            );
            context.showDialog(dialog);
        }

        /**
         * Closing this dialog goes through CardDataDialogCloseListener, which makes the session's
         * close cancel the input module.
         */
        private void showCancelableError(String text) {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error,
                text,
                10,
                DC.cases(1, environment.getLocale()),
                UserCase.Ok
            );

            dialog.addListener(new CardDataDialogCloseListener(this));
            context.showDialog(dialog);
        }

        /**
         * Delivers its fixed message to whatever listener the handler holds at run time, not at
         * creation time.
         */
        final class TrackDataRunnable implements Runnable {

            private final String data;
            private CardDataListener owner = CardDataListener.this;

            public TrackDataRunnable(String data) {
                this.data = data;
            }

            @Override
            public final void run() {
                if (owner.getHandler().listener != null)
                    owner.getHandler().listener.onMessage(data);
            }

        }

        /**
         * Gives CardDataDialogCloseListener and TrackDataRunnable access to the enclosing handler.
         */
        final CardReadHandler getHandler() {
            return CardReadHandler.this;
        }
    }

}
