package ru.torteza.cards.v2.processor.nonemv;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationDescriptor;
import ru.torteza.cards.v2.connector.model.ServerConnectorResult;
import ru.torteza.cards.v2.equipment.Equipment;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.model.CardModuleResult;
import ru.torteza.cards.v2.processor.AbstractProcessor;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.TrackReader;

/**
 * Card processor for the magnetic stripe only, for connectors without EMV. The chip is never
 * opened: every card is read from its stripe as a plain swipe, not as a chip fallback. The stripe
 * data read by preProcess is kept for process until resetCardSession clears it.
 */
public class Processor extends AbstractProcessor {

    public Processor(Equipment equip, Logger log) {
        super(equip, log);
    }

    /**
     * Reads and validates the stripe without PIN entry.
     */
    @Override
    public CardModuleResult<CardData> preProcess() {
        return startStripeWait(false);
    }

    /**
     * The amount and the operation descriptor are only for the chip, so the stripe path ignores
     * them. The stripe is read and validated if preProcess did not, then the PIN is entered.
     */
    @Override
    public CardModuleResult<CardData> process(long amount, ServerConnectorOperationDescriptor opDescriptor) {
        return startStripeWait(true);
    }

    /**
     * A stripe card has nothing to complete after the host answer: the card is captured if the host
     * asks for it, and the session is reset with the entered PIN kept.
     */
    @Override
    public void finish(ServerConnectorResult result) {
        log.info("Server result: " + result);
        checkForCapturedCard(result);
        resetCardSession(false);
    }

    /**
     * A reader with no stripe interface makes every card a wrong card.
     */
    private CardModuleResult<CardData> startStripeWait(final boolean withPin) {
        return startCardWait(new onGetCardSimpleListener() {
            @Override
            public CardModuleResult<CardData> onCardInsert() throws CardReaderException {
                log.info("Try MAG");
                TrackReader mag = cardReader.getTrackReader();
                if (mag == null) {
                    return new CardModuleResult<>(CardModuleError.ERROR_CARD_WRONG, null);
                }
                return withPin ? onMagnetic(false, mag) : preMagnetic(false, mag);
            }
        });
    }
}
