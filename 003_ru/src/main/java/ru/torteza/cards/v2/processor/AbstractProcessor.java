/*
 * Common card-session logic for card processors. It waits for a card and reads it through the chip
 * channel. When the chip channel is missing or onIcApi throws, it reads the magnetic track reader
 * instead. It then checks the expiry date and the PAN filter and gets an online PIN block from the
 * PIN pad. startCardWait runs the insert/return loop and hands each inserted card to a listener;
 * startCardWaitWithFallback supplies that listener and remembers the working reader in the
 * success* fields. preMagnetic and onMagnetic share the cached preCardData and preError, so the
 * tracks are read once and the PIN is asked for later. init must run first to supply the
 * collaborators.
 */
package ru.torteza.cards.v2.processor;

import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.CardCaptureCapability;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.CardholderAuthCapability;
import ru.torteza.cards.v2.connector.model.CardholderAuthEntity;
import ru.torteza.cards.v2.connector.model.CardholderAuthMethod;
import ru.torteza.cards.v2.connector.model.ICCRelatedRequestData;
import ru.torteza.cards.v2.connector.model.PosEntryMode;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorResult;
import ru.torteza.cards.v2.equipment.Equipment;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.model.CardModuleResult;
import ru.torteza.cards.v2.module.EmergencyEvent;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.EventHelper;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.utils.Utils;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.TrackReader;
import ru.torteza.pincode.PinEntryBypassedException;
import ru.torteza.pincode.PinPad;
import ru.torteza.pincode.PinpadMalfunctionException;

public abstract class AbstractProcessor
        implements CardProcessor {

    public interface onWrongCardDataListener {

        void onCardData(CardData cd);
    }

    /**
     * Handles one inserted card. startCardWait returns its result on ERROR_OK, returns the card
     * and waits for another on ERROR_CARD_WRONG, and ends the wait on any other error.
     */
    protected interface onGetCardSimpleListener {

        CardModuleResult<CardData> onCardInsert() throws CardReaderException;
    }

    /**
     * Callbacks for the two read paths chosen by startCardWaitWithFallback. A CardReaderException
     * from onIcApi is what moves a card to the magnetic path with fallback set to true.
     */
    public interface onGetCardListener {

        /**
         * Открыть интерфейс IC-карты
         */
        CardModuleResult<CardData> onIcApi(ApduChannel step) throws CardReaderException;

        /**
         * открыть интерфейс магнитной карты
         */
        CardModuleResult<CardData> onMagneticApi(boolean fallback, TrackReader mag) throws CardReaderException;
    }

    protected UserInterfaceEventListener uiListener;
    protected EmergencyEventListener emListener;
    protected PinPad pincodeProvider;
    protected CardReader cardReader;
    protected PanFilter panFilter;
    protected Equipment equip;
    protected Logger log;
    /**
     * When TRUE, validateAndPinProcess skips every check and PIN entry, and validateCard only
     * records the IIN flag.
     */
    private Boolean onlyCardData;
    /**
     * Readers that produced a result for the current card. startCardWaitWithFallback reuses them
     * instead of probing again, and resetCardSession clears them.
     */
    protected ApduChannel successIcApi;
    protected TrackReader successMagneticApi;
    protected boolean successFallback;
    /**
     * offlinePin and onlinePinBlock survive resetCardSession(false), so a PIN block entered once
     * is reused. Only a full reset sets offlinePin to -1 and drops the block.
     */
    protected int offlinePin;
    protected byte[] onlinePinBlock;
    /**
     * Magnetic-path session state: preMagnetic fills it, onMagnetic reuses it, and
     * resetCardSession sets preCardData to null and preError to ERROR_MODULE.
     */
    boolean fallback;
    CardModuleError preError;
    CardData preCardData;

    public AbstractProcessor(Equipment equip, Logger log) {
        this.equip = equip;
        this.log = log;
        this.onlyCardData = Boolean.FALSE;
    }

    public Boolean isOnlyCardData() {
        return onlyCardData;
    }

    public void setOnlyCardData(Boolean onlyCardData) {
        this.onlyCardData = onlyCardData;
    }

    /**
     * Returns ERROR_OK without checking anything when only card data is wanted. Otherwise a
     * missing PAN gives ERROR_CARD_WRONG, and PIN entry runs only after validateCard returns
     * ERROR_OK.
     */
    protected CardModuleError validateAndPinProcess(CardData cd)
            throws CardReaderException {
        CardModuleError error = CardModuleError.ERROR_OK;
        if (!isOnlyCardData()) {
            String pan;
            if ((pan = cd.getPan()) != null) {
                // validate card
                if ((error = validateCard(cd)) != CardModuleError.ERROR_OK) {
                    log.warn("Validate:" + error);
                } else // pin process
                {
                    error = pinProcess(cd);
                }
            } else {
                log.warn("PAN not found");
                error = CardModuleError.ERROR_CARD_WRONG;
            }
        }
        return error;
    }

    /**
     * Checks run in order: only-card-data mode, then expiry, then PAN presence, then the PAN
     * filter. A missing expiration date, or one not strictly after the current time, logs expiry
     * and falls through to ERROR_CARD_WRONG; a null PAN does the same. With no PAN filter, an
     * unexpired card with a PAN passes.
     */
    protected CardModuleError validateCard(CardData cd)
            throws CardReaderException {
        log.info("Validate card");
        log.info("    Only Card Data: " + isOnlyCardData());
        log.info("    Expiration Date: " + cd.getExpirationDate());
        log.info("    Pan: " + Utils.getMaskedPan(cd.getPan()));
        if (isOnlyCardData()) {
            if (panFilter != null) {
                cd.setIinCard(panFilter.checkIIN(cd.getPan()));
            }
            return CardModuleError.ERROR_OK;
        }
        if (cd.getExpirationDate() == null || !Calendar.getInstance().getTime().before(cd.getExpirationDate())) {
            log.warn("Card expired!");
        } else if (cd.getPan() != null) {
            log.info("    Pan-filter  is null: " + (panFilter == null));
            if (panFilter == null) {
                return CardModuleError.ERROR_OK;
            }
            switch (panFilter.validate(cd.getPan())) {
                case Invalid: {
                    log.warn("Card invalid");
                    return CardModuleError.ERROR_CARD_WRONG;
                }
                case NeedCapture: {
                    log.warn("Card need capture");
                    // The card is captured here, and a reader failure during capture reaches the
                    // caller as a CardReaderException.
                    equip.captureCard();
                    return CardModuleError.ERROR_PAN_FILTER_CAPTURED;
                }
                case Valid: {
                    log.warn("Card valid");
                    cd.setIinCard(panFilter.checkIIN(cd.getPan()));
                    return CardModuleError.ERROR_OK;
                }
            }
        }
        return CardModuleError.ERROR_CARD_WRONG;
    }

    /**
     * The PIN pad is asked only when no block is cached, so repeated calls reuse the first block
     * and set the auth method and entity only that first time. A bypassed entry maps to
     * ERROR_USER_CANCEL and a PIN pad fault to ERROR_PINPAD_ERROR; an interrupted thread cancels
     * without prompting.
     */
    protected CardModuleError pinProcess(CardData cd) {
        CardModuleError error = CardModuleError.ERROR_OK;
        if (!Thread.currentThread().isInterrupted()) {
            try {
                if (onlinePinBlock == null) {
                    // entering pin-code
                    String pan = cd.getPan();
                    onlinePinBlock = this.pincodeProvider.getPinBlock(pan);
                    cd.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                    cd.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ONLINE);
                }
                cd.setPinBlock(onlinePinBlock);
            } catch (PinpadMalfunctionException ex) {
                error = CardModuleError.ERROR_PINPAD_ERROR;
            } catch (PinEntryBypassedException ex) {
                error = CardModuleError.ERROR_USER_CANCEL;
            }
        } else {
            error = CardModuleError.ERROR_USER_CANCEL;
        }
        return error;
    }

    @Override
    public void init(UserInterfaceEventListener uiListener, EmergencyEventListener emListener, PinPad pincodeProvider, CardReader cardReader, PanFilter panFilter) {
        this.uiListener = uiListener;
        this.emListener = emListener;
        this.pincodeProvider = pincodeProvider;
        this.cardReader = cardReader;
        this.panFilter = panFilter;
        // A full reset, so new collaborators never inherit a PIN block or a reader choice.
        resetCardSession(true);
    }

    protected void resetCardSession(boolean resetSelected) {
        log.debug("resetCardSession");
        successFallback = false;
        successIcApi = null;
        successMagneticApi = null;
        // onCard
        fallback = false;
        preCardData = null;
        preError = CardModuleError.ERROR_MODULE;
        if (resetSelected) {
            offlinePin = -1;
            onlinePinBlock = null;
        }
    }

    /**
     * Captures the card only when the server result is ERROR_CAPTURE_CARD. A reader failure is
     * logged and reported to the emergency listener, not thrown.
     */
    protected void checkForCapturedCard(ServerConnectorResult result) {
        try {
            if (result.getError() == ServerConnectorError.ERROR_CAPTURE_CARD) {
                equip.captureCard();
            }
        } catch (CardReaderException ex) {
            log.error(ex.getMessage());
            emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, ex.getMessage());
        }
    }

    /**
     * Each pass calls waitCard(30), hands the card to the listener and returns the listener's
     * result on success. After ERROR_CARD_WRONG it returns the card and waits for the next one,
     * and any other error ends the loop. Non-success results carry null data. If the thread is
     * already interrupted on entry, the result is ERROR_MODULE.
     */
    protected CardModuleResult<CardData> startCardWait(onGetCardSimpleListener listener) {
        CardModuleError error = CardModuleError.ERROR_MODULE;
        CardData cd = null;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // 1. Wait card
                if (!equip.waitCard(30)) {
                    // On timeout the whole session, PIN included, is cleared. An interrupt during
                    // the wait is reported as a user cancel, not a timeout.
                    resetCardSession(true);

                    if (Thread.currentThread().isInterrupted()) {
                        error = CardModuleError.ERROR_USER_CANCEL;
                    } else {
                        error = CardModuleError.ERROR_NO_CARD_TIMEOUT;
                    }
                    break;
                }

                CardModuleResult<CardData> res = null;
                try {
                    res = listener.onCardInsert();
                    if ((error = res.getError()) == CardModuleError.ERROR_OK) {
                        return res;
                    }
                    if (error == CardModuleError.ERROR_CARD_WRONG) {
                        EventHelper evh = new EventHelper(uiListener, log);
                        evh.eventWait(UserInterfaceEvent.CARD_WRONG);
                    }
                    resetCardSession(true);
                } finally {
                    // card warning - return
                    if ((error != CardModuleError.ERROR_OK) && (error != CardModuleError.ERROR_USER_CANCEL)) {
                        // This also runs when onCardInsert throws. error then still holds its
                        // earlier value (ERROR_MODULE on the first pass), so the card is handed
                        // back before the exception reaches the outer catch.
                        resetCardSession(true);
                        // Return during 30 seconds
                        if (!equip.returnCard(30)) {
                            // A card not taken back in time becomes ERROR_NO_CARD_TIMEOUT. That
                            // also ends the loop, because it is no longer ERROR_CARD_WRONG.
                            error = CardModuleError.ERROR_NO_CARD_TIMEOUT;
                        }
                    }
                }

                // Only a wrong card whose return succeeded loops back to wait for the next card.
                if (error != CardModuleError.ERROR_CARD_WRONG) {
                    break;
                }
            }
        } catch (CardReaderException ex) {
            log.error(ex.getMessage(), ex);
            error = CardModuleError.ERROR_CARD_READER;
            emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, ex.getMessage());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            error = CardModuleError.ERROR_MODULE;
            emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, ex.getMessage());
        }
        return new CardModuleResult<>(error, cd);
    }

    /**
     * Chooses the reader for each card: chip first, then the magnetic reader if the chip channel
     * is unavailable or onIcApi throws. A reader that produced a result is remembered, so later
     * calls skip probing. startCardWait resets the session after any non-OK result, so the next
     * card starts from the chip again.
     */
    protected CardModuleResult<CardData> startCardWaitWithFallback(onGetCardListener listener) {
        return startCardWait(new onGetCardSimpleListener() {
            @Override
            public CardModuleResult<CardData> onCardInsert() throws CardReaderException {
                CardData cd = null;
                CardModuleError error = CardModuleError.ERROR_MODULE;
                boolean fallback = false;
                boolean magnetic = false;
                // 1.1. ICC
                if (!successFallback && (successMagneticApi == null)) {
                    log.info("Try IC");
                    ApduChannel ic = null;
                    if (successIcApi != null) {
                        ic = successIcApi;
                    } else {
                        try {
                            // A failure to open the chip channel is logged and treated like a
                            // missing chip, which leads to a magnetic read with fallback false.
                            ic = cardReader.getApduChannel();
                        } catch (Exception ex) {
                            log.warn("IC API error:" + ex.getMessage());
                        }
                    }
                    if (ic != null) {
                        try {
                            CardModuleResult<CardData> res = listener.onIcApi(ic);
                            // The channel is remembered even when the chip result is an error.
                            // That error is returned with no magnetic attempt; only a thrown
                            // CardReaderException sets fallback.
                            successIcApi = ic;
                            if ((error = res.getError()) == CardModuleError.ERROR_OK) {
                                cd = res.getData();
                            }
                        } catch (CardReaderException ex) {
                            log.error("Error IC:" + ex.getMessage());
                            log.warn("Fallback");
                            fallback = true;
                        }
                    } else {
                        log.warn("No IC API");
                        magnetic = true;
                    }
                } else {
                    fallback = successFallback;
                    magnetic = successMagneticApi != null;
                }
                // 1.3. magnetic card (fallback)
                if (fallback || magnetic) {
                    log.info("Try MAG");
                    TrackReader mag;
                    if (successMagneticApi != null) {
                        mag = successMagneticApi;
                    } else {
                        mag = cardReader.getTrackReader();
                    }
                    // A null track reader gives ERROR_CARD_WRONG, so startCardWait returns the
                    // card and waits again.
                    if (mag != null) {
                        CardModuleResult<CardData> res = listener.onMagneticApi(fallback, mag);
                        // The magnetic path drops the chip channel, so later calls go straight to
                        // the track reader. This state is recorded only if onMagneticApi returns
                        // normally.
                        successIcApi = null;
                        successMagneticApi = mag;
                        successFallback = fallback;
                        if ((error = res.getError()) == CardModuleError.ERROR_OK) {
                            cd = res.getData();
                        }
                    } else {
                        error = CardModuleError.ERROR_CARD_WRONG;
                    }
                }
                return new CardModuleResult<>(error, cd);
            }
        });
    }

    /**
     * Reads the tracks and validates the card without asking for a PIN, caching the outcome in
     * preError and preCardData for onMagnetic. Each track is read on its own and a failing one is
     * left null. Only track 2 is required: a card whose tracks 1 and 3 fail still goes on. On
     * validation failure the data is dropped but the error is kept.
     */
    protected CardModuleResult<CardData> preMagnetic(boolean fb, TrackReader api) throws CardReaderException {
        CardModuleError error;
        CardData cd = null;
        String track_1 = null;
        String track_2 = null;
        String track_3 = null;
        this.fallback = fb;
        try {
            track_1 = api.readTrack(1);
        } catch (Exception ex) {
            log.warn("Track 1 error:" + ex.getMessage());
        }
        try {
            track_2 = api.readTrack(2);
        } catch (Exception ex) {
            log.warn("Track 2 error:" + ex.getMessage());
        }
        try {
            track_3 = api.readTrack(3);
        } catch (Exception ex) {
            log.warn("Track 3 error:" + ex.getMessage());
        }
        // live card ?
        if (track_2 != null) {
            cd = new CardData();
            cd.setTrack1(track_1);
            cd.setTrack2(track_2);
            cd.setTrack3(track_3);
            if (fallback) {
                // On a fallback read an empty ICC data object is attached to the card data.
                cd.setIccData(new ICCRelatedRequestData());
            }
            cd.setPosEntryMode(new PosEntryMode(PosEntryMode.PanEntryMode.PAN_ENTRY_MODE_MAGNETIC, PosEntryMode.PinEntryMode.PIN_ENTRY_MODE_POSSIBLE));
            cd.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
            cd.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_NOT_AUTHENTICATED);
            cd.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_NO_AUTHENTICATION);
            if (pincodeProvider != null) {
                // The PIN length comes from the PIN pad's getStatus value, or 0 when no PIN pad
                // was supplied.
                cd.setPinCompleteLength(pincodeProvider.getStatus());
            } else {
                cd.setPinCompleteLength(0);
            }
            // Capture is reported as possible only when the reader exposes power control.
            if (cardReader.getPowerControl() != null) {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_POSSIBLE);
            } else {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_UNKNOWN);
            }
            // The secure PAN is handed to the equipment before validation, so it is set even for a
            // card that then fails.
            equip.setCardPan(cd.getSecurePan());
            if ((error = validateCard(cd)) == CardModuleError.ERROR_OK) {
                // all card data are readable
            } else {
                cd = null;
            }
        } else {
            log.warn("Card read error");
            error = CardModuleError.ERROR_CARD_WRONG;
        }
        preError = error;
        preCardData = cd;
        return new CardModuleResult<>(error, cd);
    }

    /**
     * Adds the PIN to a magnetic card. It reuses data cached by preMagnetic, and calls preMagnetic
     * first only when nothing is cached; otherwise fb and api are ignored. A card that already
     * carries a PIN block returns ERROR_OK without prompting. A failed PIN entry drops the card
     * and clears the cache, so the next call reads the tracks again.
     */
    protected CardModuleResult<CardData> onMagnetic(boolean fb, TrackReader api) throws CardReaderException {
        CardModuleError error;
        CardData cd = null;
        if (preCardData == null) {
            preMagnetic(fb, api);
        }
        cd = preCardData;
        error = preError;
        if (cd != null) {
            if (cd.getPinBlock() == null) {
                if ((error = pinProcess(cd)) == CardModuleError.ERROR_OK) {
                    // pass
                } else {
                    cd.setPinBlock(null);
                    cd = null;
                }
            } else {
                error = CardModuleError.ERROR_OK;
            }
        }
        preError = error;
        preCardData = cd;
        return new CardModuleResult<>(error, cd);
    }
}
