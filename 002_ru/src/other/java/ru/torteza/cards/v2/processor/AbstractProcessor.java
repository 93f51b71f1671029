/*
 * Base for card processors that waits for a card, reads it through the chip or the magnetic
 * stripe, screens its PAN and collects an online PIN block. init stores the collaborators and
 * resets the session. startCardWait2 drives startCardWait, which loops on the equipment and hands
 * each inserted card to a callback. That callback tries the IC interface first, falls back to the
 * stripe when the chip throws, and remembers the interface used so a later call goes straight to
 * it. preMagnetic and onMagnetic split stripe reading from PIN entry through the shared
 * preCardData and preError fields, which resetCardSession clears.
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
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.IcApi;
import ru.torteza.hdw.dev.crd.MagneticApi;
import ru.torteza.pincode.PinEntryBypassedException;
import ru.torteza.pincode.PincodeProvider;
import ru.torteza.pincode.PinpadMalfunctionException;

public abstract class AbstractProcessor implements CardProcessor
{
    protected UserInterfaceEventListener uiListener;
    protected EmergencyEventListener emListener;
    protected PincodeProvider pincodeProvider;
    protected CardReader cardReader;
    protected PanFilter panFilter;
    protected Equipment equip;
    protected Logger log;
    /**
     * When true, validateCard rejects nothing and validateAndPinProcess skips all checks and PIN
     * entry; starts false in the constructor.
     */
    private Boolean onlyCardData;
    /**
     * Interfaces that last handled a card without throwing; the startCardWait2 callback reuses
     * them instead of asking the reader again, and resetCardSession clears them.
     */
    protected IcApi successIcApi;
    protected MagneticApi successMagneticApi;
    /**
     * True when the stripe was reached because the chip threw, so a repeat read keeps passing the
     * fallback flag.
     */
    protected boolean successFallback;
    /**
     * Only resetCardSession(true) resets these; once read, the PIN block is reused by every
     * pinProcess call until then.
     */
    protected int offlinePin;
    protected byte[] onlinePinBlock;

    /**
     * Session state that preMagnetic fills and onMagnetic consumes; preError is ERROR_MODULE after
     * each reset.
     */
    boolean fallback;
    CardModuleError preError;
    CardData preCardData;

    public AbstractProcessor(final Equipment equip, final Logger log)
    {
        this.equip = equip;
        this.log = log;
        onlyCardData = false;
    }

    public Boolean isOnlyCardData()
    {
        return onlyCardData;
    }

    public void setOnlyCardData(Boolean onlyCardData)
    {
        this.onlyCardData = onlyCardData;
    }

    /**
     * In only-card-data mode returns ERROR_OK with no checks; otherwise a card without a PAN is
     * ERROR_CARD_WRONG, and PIN entry runs only after validateCard passes, so a rejected card
     * never prompts for a PIN.
     */
    protected CardModuleError validateAndPinProcess(CardData cd) throws CardReaderException
    {
        CardModuleError error = CardModuleError.ERROR_OK;
        if (!isOnlyCardData())
        {
            String pan;
            if ((pan = cd.getPan()) != null)
            {
                if ((error = validateCard(cd)) == CardModuleError.ERROR_OK)
                {
                    error = pinProcess(cd);
                }
                else
                    log.warn("Validate:" + error);
            }
            else
            {
                log.warn("PAN not found");
                error = CardModuleError.ERROR_CARD_WRONG;
            }
        }
        return error;
    }

    /**
     * In full mode the card needs an expiry date later than now (an expiry equal to the current
     * instant fails, since before is strict) and a PAN, and then the filter decides: Valid sets
     * the IIN flag and passes, Invalid rejects, NeedCapture captures the card. With no filter, any
     * unexpired card with a PAN passes.
     */
    protected CardModuleError validateCard(CardData cd) throws CardReaderException
    {
        log.info("Validate card");
        log.info("    Only Card Data: " + isOnlyCardData());
        log.info("    Expiration Date: " + cd.getExpirationDate());
        log.info("    Pan: " + Utils.getMaskedPan(cd.getPan()));
        if (!isOnlyCardData())
        {
            if (cd.getExpirationDate() != null && Calendar.getInstance().getTime().before(cd.getExpirationDate()))
            {
                if (cd.getPan() != null)
                {
                    log.info("    Pan-filter  is null: " + (panFilter == null ? 1 : 0));
                    if (panFilter == null)
                        return CardModuleError.ERROR_OK;
                    switch (panFilter.validate(cd.getPan()))
                    {
                        case Valid:
                            log.warn("Card valid");
                            cd.setIinCard(panFilter.checkIIN(cd.getPan()));
                            return CardModuleError.ERROR_OK;
                        case Invalid:
                            log.warn("Card invalid");
                            return CardModuleError.ERROR_CARD_WRONG;
                        case NeedCapture:
                            log.warn("Card need capture");
                            equip.captureCard();
                            return CardModuleError.ERROR_PAN_FILTER_CAPTURED;
                    }
                }
            }
            else
            {
                log.warn("Card expired!");
            }
            // Reached when the expiry check fails or the PAN is null.
            return CardModuleError.ERROR_CARD_WRONG;
        }
        // Only-card-data mode never rejects, but it still sets the IIN flag when a filter exists.
        if (panFilter != null)
            cd.setIinCard(panFilter.checkIIN(cd.getPan()));
        return CardModuleError.ERROR_OK;
    }

    /**
     * An interrupted thread counts as a user cancel before the pinpad is touched. The PIN provider
     * is asked only when no block is cached, and only that fresh request switches the auth method
     * to PIN verify and the entity to online. Pinpad failure maps to ERROR_PINPAD_ERROR and a
     * bypassed entry to ERROR_USER_CANCEL.
     */
    protected CardModuleError pinProcess(CardData cd)
    {
        CardModuleError error = CardModuleError.ERROR_OK;
        if (!Thread.currentThread().isInterrupted())
        {
            try
            {
                if (onlinePinBlock == null)
                {
                    onlinePinBlock = pincodeProvider.getPinBlock(cd.getPan());
                    cd.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_PIN_VERIFY);
                    cd.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_ONLINE);
                }
                // Runs for fresh and cached blocks alike, so a card read again in the same session
                // gets the PIN entered before.
                cd.setPinBlock(onlinePinBlock);

            }
            catch (final PinpadMalfunctionException pinpadMalfunctionException)
            {
                error = CardModuleError.ERROR_PINPAD_ERROR;
            }
            catch (final PinEntryBypassedException pinEntryBypassedException)
            {
                error = CardModuleError.ERROR_USER_CANCEL;
            }
        }
        else
            error = CardModuleError.ERROR_USER_CANCEL;
        return error;
    }

    @Override
    public void init(UserInterfaceEventListener uiListener, EmergencyEventListener emListener, PincodeProvider pincodeProvider, CardReader cardReader, PanFilter panFilter)
    {
        this.uiListener = uiListener;
        this.emListener = emListener;
        this.pincodeProvider = pincodeProvider;
        this.cardReader = cardReader;
        this.panFilter = panFilter;
        resetCardSession(true);
    }

    /**
     * Drops the remembered interfaces, the fallback flags and the pre-read card; with
     * resetSelected it also forgets the offline PIN and the cached PIN block, so the next
     * pinProcess asks the provider again.
     */
    protected void resetCardSession(boolean resetSelected)
    {
        log.debug("resetCardSession");
        successFallback = false;
        successIcApi = null;
        successMagneticApi = null;
        fallback = false;
        preCardData = null;
        preError = CardModuleError.ERROR_MODULE;
        if (resetSelected)
        {
            offlinePin = -1;
            onlinePinBlock = null;
        }
    }

    /**
     * A reader failure during capture is logged and reported to the emergency listener rather than
     * thrown.
     */
    protected void checkForCapturedCard(final ServerConnectorResult result)
    {
        try
        {
            if (result.getError() == ServerConnectorError.ERROR_CAPTURE_CARD)
                equip.captureCard();
        }
        catch (final CardReaderException e)
        {
            log.error(e.getMessage());
            emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, e.getMessage());
        }
    }

    /**
     * ERROR_OK from the listener returns at once. ERROR_CARD_WRONG shows the wrong-card event,
     * ejects the card and waits for another. Any other error ends the loop. A wait with no card
     * ends as ERROR_USER_CANCEL if the thread was interrupted, else ERROR_NO_CARD_TIMEOUT. An
     * already interrupted thread skips the loop and gives ERROR_MODULE. Every failure returns null
     * data.
     */
    protected CardModuleResult<CardData> startCardWait(onGetCardSimpleListener listener)
    {
        CardModuleError error = CardModuleError.ERROR_MODULE;
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                if (equip.waitCard(30))
                {
                    CardModuleResult<CardData> res = null;
                    try
                    {
                        res = listener.onCardInsert();
                        // If onCardInsert throws, error keeps its earlier value (ERROR_MODULE for
                        // the first card), so the finally block still ejects the card.
                        error = res.getError();
                        if (error == CardModuleError.ERROR_OK)
                            return res;
                        if (error == CardModuleError.ERROR_CARD_WRONG)
                        {
                            EventHelper eh = new EventHelper(uiListener, log);
                            eh.eventWait(UserInterfaceEvent.CARD_WRONG);
                        }
                        resetCardSession(true);
                    }
                    finally
                    {
                        // Runs even when onCardInsert throws; success and a user cancel skip the
                        // eject.
                        if (error != CardModuleError.ERROR_OK && error != CardModuleError.ERROR_USER_CANCEL)
                        {
                            resetCardSession(true);
                            // the card is ejected; whether it was taken is not checked
                            equip.returnCard(30);
                        }
                    }
                    // only a wrong card lets the user try again
                    if (error != CardModuleError.ERROR_CARD_WRONG)
                        break;
                }
                else
                {
                    // No card came within the wait; the session is reset before choosing between
                    // cancel and timeout.
                    resetCardSession(true);
                    if (Thread.currentThread().isInterrupted())
                    {
                        error = CardModuleError.ERROR_USER_CANCEL;
                        break;
                    }
                    else
                    {
                        error = CardModuleError.ERROR_NO_CARD_TIMEOUT;
                        break;
                    }
                }
            }
        }
        catch (final CardReaderException e)
        {
            log.error(e.getMessage(), e);
            error = CardModuleError.ERROR_CARD_READER;
            emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, e.getMessage());
        }
        catch (final Exception e)
        {
            log.error(e.getMessage(), e);
            error = CardModuleError.ERROR_MODULE;
            emListener.onProblem(EmergencyEvent.CARDREADER_EXCEPTION, e.getMessage());
        }
        return new CardModuleResult<>(error, null);
    }

    /**
     * Wraps startCardWait with a callback that picks the interface for each insertion and records
     * the one used in the session fields.
     */
    protected CardModuleResult<CardData> startCardWait2(onGetCardListener listener)
    {
        CardModuleResult<CardData> res = startCardWait(new onGetCardSimpleListener()
        {
            @Override
            public CardModuleResult<CardData> onCardInsert() throws CardReaderException
            {
                CardModuleError error = CardModuleError.ERROR_MODULE;
                CardData cardData = null;
                boolean fallback = false;
                boolean magnetic = false;
                // A stripe outcome from an earlier call in this session skips the chip entirely.
                if (successFallback || successMagneticApi != null)
                {
                    fallback = successFallback;
                    magnetic = successMagneticApi != null;
                }
                else
                {
                    log.info("Try IC");
                    IcApi ic = null;
                    if (successIcApi != null)
                        ic = successIcApi;
                    else
                    {
                        try
                        {
                            // Failure to get the IC interface is only logged; the stripe is then
                            // tried without the fallback flag.
                            ic = cardReader.getIcApi();
                        }
                        catch (Exception e)
                        {
                            log.warn("IC API error:" + e.getMessage());
                        }
                    }
                    if (ic != null)
                    {
                        try
                        {
                            CardModuleResult<CardData> res = listener.onIcApi(ic);
                            // Remembered even when the result is an error; only a thrown
                            // CardReaderException leads to fallback.
                            successIcApi = ic;
                            if ((error = res.getError()) == CardModuleError.ERROR_OK)
                                cardData = res.getData();
                        }
                        catch (CardReaderException e)
                        {
                            // A chip read error switches to the stripe with fallback set, and
                            // onMagneticApi receives that flag.
                            log.error("Error IC:" + e.getMessage());
                            log.warn("Fallback");
                            fallback = true;
                        }
                    }
                    else
                    {
                        log.warn("No IC API");
                        magnetic = true;
                    }
                }

                if (fallback || magnetic)
                {
                    log.info("Try MAG");
                    MagneticApi mag;
                    if (successMagneticApi != null)
                        mag = successMagneticApi;
                    else
                        mag = cardReader.getMagneticApi();
                    // Without a magnetic interface the card cannot be read and counts as wrong, so
                    // startCardWait asks for another.
                    if (mag != null)
                    {
                        CardModuleResult<CardData> res = listener.onMagneticApi(fallback, mag);
                        // Switching to the stripe forgets the chip interface, so later calls in
                        // this session stay on the stripe.
                        successIcApi = null;
                        successMagneticApi = mag;
                        successFallback = fallback;
                        if ((error = res.getError()) == CardModuleError.ERROR_OK)
                            cardData = res.getData();
                    }
                    else
                        error = CardModuleError.ERROR_CARD_WRONG;
                }
                return new CardModuleResult<>(error, cardData);
            }
        });
        return res;
    }

    /**
     * Reads each track in its own try block so that one failing track does not stop the others;
     * only track 2 is required. The built card is marked as a magnetic entry with PIN possible and
     * no authentication yet, then validated. The result is stored in preError and preCardData for
     * onMagnetic, with null data when validation fails.
     */
    protected CardModuleResult<CardData> preMagnetic(boolean fb, MagneticApi api) throws CardReaderException
    {
        CardModuleError error;
        CardData cardData = null;
        String track1 = null;
        String track2 = null;
        String track3 = null;
        // Keeps the fallback flag in the field for the rest of the session.
        fallback = fb;
        try
        {
            track1 = api.readTrack(1);
        }
        catch (Exception ex)
        {
            log.warn("Track 1 error:" + ex.getMessage());
        }
        try
        {
            track2 = api.readTrack(2);
        }
        catch (Exception ex)
        {
            log.warn("Track 2 error:" + ex.getMessage());
        }
        try
        {
            track3 = api.readTrack(3);
        }
        catch (Exception ex)
        {
            log.warn("Track 3 error:" + ex.getMessage());
        }
        if (track2 != null)
        {
            CardData cd = new CardData();
            cd.setTrack1(track1);
            cd.setTrack2(track2);
            cd.setTrack3(track3);
            // A fallback read carries a new ICCRelatedRequestData, which tells it apart from a
            // plain stripe read.
            if (fallback)
                cd.setIccData(new ICCRelatedRequestData());
            cd.setPosEntryMode(new PosEntryMode(PosEntryMode.PanEntryMode.PAN_ENTRY_MODE_MAGNETIC, PosEntryMode.PinEntryMode.PIN_ENTRY_MODE_POSSIBLE));
            cd.setCardholderAuthCapability(CardholderAuthCapability.CARDHOLDER_AUTH_CAPABILITY_PIN_VERIFY_POSSIBLE);
            cd.setCardholderAuthMethod(CardholderAuthMethod.CARDHOLDER_AUTH_METHOD_NOT_AUTHENTICATED);
            cd.setCardholderAuthEntity(CardholderAuthEntity.CARDHOLDER_AUTH_ENTITY_NO_AUTHENTICATION);
            // Without a PIN provider the complete PIN length is 0.
            if (pincodeProvider != null)
                cd.setPinCompleteLength(pincodeProvider.getCompleteLength());
            else
                cd.setPinCompleteLength(0);
            // Capture is reported possible only when the reader exposes a motor interface.
            if (cardReader.getMotorApi() != null)
            {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_POSSIBLE);
            }
            else
            {
                cd.setCardCaptureCapability(CardCaptureCapability.CARD_CAPTURE_CAPABILITY_UNKNOWN);
            }
            // Set before validation, so the equipment gets the secure PAN even for a card that
            // validateCard rejects.
            equip.setCardPan(cd.getSecurePan());
            if ((error = validateCard(cd)) == CardModuleError.ERROR_OK)
                cardData = cd;
        }
        else
        {
            log.warn("Card read error");
            error = CardModuleError.ERROR_CARD_WRONG;
        }
        preError = error;
        preCardData = cardData;
        return new CardModuleResult<>(error, cardData);
    }

    /**
     * Reads the tracks only when preMagnetic has left no card. A card that already has a PIN block
     * returns OK without a prompt. On PIN failure the block is cleared and preCardData becomes
     * null, so the next call reads the tracks again. On success the card stays in preCardData, so
     * a repeat call returns it at once.
     */
    protected CardModuleResult<CardData> onMagnetic(boolean fb, MagneticApi api) throws CardReaderException
    {
        CardData cardData = null;
        if (preCardData == null)
            preMagnetic(fb, api);
        CardData cd = preCardData;
        // When preMagnetic rejected the card, the pre-read card is null and its error passes
        // through unchanged.
        CardModuleError error = preError;
        if (cd != null)
        {
            if (cd.getPinBlock() == null)
            {
                if ((error = pinProcess(cd)) == CardModuleError.ERROR_OK)
                {
                    cardData = cd;
                }
                else
                    cd.setPinBlock(null);
            }
            else
            {
                cardData = cd;
                error = CardModuleError.ERROR_OK;
            }
        }
        preError = error;
        preCardData = cardData;
        return new CardModuleResult<>(error, cardData);
    }

    /**
     * Called by startCardWait once for each card that the equipment reports.
     */
    protected interface onGetCardSimpleListener
    {
        CardModuleResult<CardData> onCardInsert() throws CardReaderException;
    }

    /**
     * Callbacks for reading through one interface, used by startCardWait2; onMagneticApi gets true
     * when the chip threw.
     */
    protected interface onGetCardListener
    {
        CardModuleResult<CardData> onIcApi(IcApi api) throws CardReaderException;

        CardModuleResult<CardData> onMagneticApi(boolean fallback, MagneticApi api) throws CardReaderException;
    }

    public interface onWrongCardDataListener
    {
        void onCardData(CardData data);
    }
}
