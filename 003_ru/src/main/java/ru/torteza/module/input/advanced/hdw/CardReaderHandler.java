/*
 * Exposes a hardware CardReader through the input model's CardReader interface, wrapping device
 * exceptions in HardwareException. enable registers the stored listener on the reader, disable
 * calls initialize, eject calls beginSession, release forwards to release, and readTrack reads one
 * magnetic track.
 */
package ru.torteza.module.input.advanced.hdw;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.hdw.dev.crd.TrackReader;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;

public final class CardReaderHandler implements ru.torteza.input.model.advanced.actions.hdw.CardReader {

    private CardReader cardReader;
    private CardStateListener listener;

    /**
     * The reader is checked for null at once; the listener is stored as given, even if null, and
     * only handed to the reader in enable.
     */
    public CardReaderHandler(CardReader cardReader, CardStateListener listener) {
        if (cardReader == null) {
            throw new NullPointerException("CardReaderHandlerImpl");
        }
        this.cardReader = cardReader;
        this.listener = listener;
    }

    @Override
    public final void enable() throws HardwareException {
        this.cardReader.setCardStateListener(this.listener);
    }

    @Override
    public final void disable() throws HardwareException {
        this.cardReader.initialize();
    }

    @Override
    public final void eject() throws HardwareException {
        try {
            this.cardReader.beginSession();
        } catch (CardReaderException ex) {
            throw new HardwareException(ex);
        }
    }

    @Override
    public final void release() throws HardwareException {
        this.cardReader.release();
    }

    @Override
    public final String readTrack(int trackId) throws HardwareException {
        TrackReader trackReader;
        // Without a TrackReader the device has no magnetic-stripe support, so the call fails
        // before the track number is checked.
        if ((trackReader = this.cardReader.getTrackReader()) == null) {
            throw new HardwareException("Magnetic card is not support");
        }
        try {
            // Only tracks 1 to 3 are valid; for example trackId 4 throws "Track number is wrong:
            // 4", which passes straight out because the catches below handle only
            // CardReaderException and TrackErrorException.
            if (trackId == 1) {
                return trackReader.readTrack(1);
            } else if (trackId == 2) {
                return trackReader.readTrack(2);
            } else if (trackId == 3) {
                return trackReader.readTrack(3);
            } else {
                throw new HardwareException("Track number is wrong: " + trackId);
            }
        } catch (CardReaderException ex) {
            throw new HardwareException(ex);
        } catch (TrackErrorException ex) {
            throw new HardwareException(ex);
        }

    }

}
