/*
 * Hands out a card reader through a wrapper that can be revoked. borrowReader returns the current
 * LeasedCardReader, builds a fresh wrapper over the same reader once the old one has been
 * released, and refuses while an exclusive borrow is outstanding. The wrapper checks that it is
 * not revoked before forwarding each call. Its release ends the exclusive hold, revokes the
 * wrapper and releases the underlying reader.
 */
package ru.torteza.hdw.dev.crd.driver;

import java.util.List;

import ru.torteza.hdw.BusyException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.FirmwareUpdater;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderAbilities;
import ru.torteza.hdw.dev.crd.CardReaderAccess;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardReaderIdentity;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.PowerControl;
import ru.torteza.hdw.dev.crd.TrackReader;
import ru.torteza.hdw.dev.sensor.Sensor;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;

public final class CardReaderLease implements CardReaderAccess {
    /**
     * The current wrapper. It is always a LeasedCardReader, which is what lets borrowReader cast
     * it.
     */
    private CardReader leasedReader;
    /**
     * True while an exclusive borrow is outstanding; the wrapper's release clears it.
     */
    private boolean busy;

    private CardReaderLease(CardReader cardReader) {
        this.leasedReader = new LeasedCardReader(cardReader);
    }

    /**
     * Выдает управление устройством.
     *
     * @param exclusive true, если запрашивается исключительный доступ к устройству,
     *                  false в противном случае.
     * @return управление устройством
     * @throws BusyException если устройство уже выдано с исключительным доступом
     */
    @Override
    public final CardReader borrowReader(boolean exclusive) throws BusyException {
        // Any borrow, exclusive or not, fails while busy is true.
        if (busy) {
            throw new BusyException("The cardreader already busy");
        }
        // A shared borrow sets busy to false, so only the latest borrow's mode counts. A shared
        // borrow after a shared one passes; an exclusive borrow after a shared one passes and then
        // blocks later borrows; any borrow after an exclusive one throws.
        busy = exclusive;
        LeasedCardReader current = (LeasedCardReader) leasedReader;
        // After a holder has released, a new wrapper is made so the next borrower is not locked
        // out, while earlier holders keep the revoked one.
        if (current.revoked) {
            leasedReader = new LeasedCardReader(current.reader);
        }
        // Every call returns the same wrapper until it is revoked, so revoking it through one
        // holder revokes it for all holders.
        return leasedReader;
    }

    final class LeasedCardReader implements CardReader {
        private final CardReader reader;
        /**
         * Set only by release. After that, every method that checks it throws
         * IllegalArgumentException.
         */
        private boolean revoked;

        public LeasedCardReader(CardReader cardReader) {
            this.reader = cardReader;
            this.revoked = false;
        }

        @Override
        public final void setCardStateListener(CardStateListener cardStateListener) {
            checkNotRevoked();
            reader.setCardStateListener(cardStateListener);
        }

        @Override
        public final void initialize() {
            checkNotRevoked();
            reader.initialize();
        }

        @Override
        public final boolean isReady() {
            checkNotRevoked();
            return reader.isReady();
        }

        @Override
        public final void release() {
            checkNotRevoked();
            // Clears the exclusive hold even if this borrow was shared, so the next borrowReader
            // call passes.
            if (busy) {
                busy = false;
            }
            // The wrapper is marked revoked before the reader is released, so it is already
            // unusable even if reader.release throws.
            revoked = true;
            // When the wrapped reader is an AbstractCardReader, this stops it running and drops
            // its listener for every holder.
            reader.release();
        }

        @Override
        public final void beginSession() throws CardReaderException {
            checkNotRevoked();
            reader.beginSession();
        }

        @Override
        public final CardReaderAbilities getDescription() {
            checkNotRevoked();
            return reader.getDescription();
        }

        @Override
        public final TrackReader getTrackReader() {
            checkNotRevoked();
            return reader.getTrackReader();
        }

        @Override
        public final ApduChannel getApduChannel() throws CardReaderException {
            checkNotRevoked();
            return reader.getApduChannel();
        }

        @Override
        public final PowerControl getPowerControl() {
            checkNotRevoked();
            return reader.getPowerControl();
        }

        @Override
        public final DeviceState getState() {
            checkNotRevoked();
            return reader.getState();
        }

        @Override
        public final void addStateListener(DeviceStateListener dl) {
            checkNotRevoked();
            reader.addStateListener(dl);
        }

        @Override
        public final void removeStateListener(DeviceStateListener dl) {
            checkNotRevoked();
            reader.removeStateListener(dl);
        }

        @Override
        public final DeviceInfo getInfo() {
            checkNotRevoked();
            return reader.getInfo();
        }

        @Override
        public final void addInfoListener(DeviceInfoListener dl) {
            checkNotRevoked();
            reader.addInfoListener(dl);
        }

        @Override
        public final void removeInfoListener(DeviceInfoListener dl) {
            checkNotRevoked();
            reader.removeInfoListener(dl);
        }

        @Override
        public final void addProblemListener(DeviceProblemListener dl) {
            checkNotRevoked();
            reader.addProblemListener(dl);
        }

        @Override
        public final void removeProblemListener(DeviceProblemListener dl) {
            checkNotRevoked();
            reader.removeProblemListener(dl);
        }

        private void checkNotRevoked() {
            if (revoked) {
                throw new IllegalArgumentException("Control is lost");
            }
        }

        /**
         * This method and the three after it return null without the revocation check, so they
         * keep working after release.
         */
        @Override
        public final DeviceId getDeviceId() {
            return null;
        }

        @Override
        public final FirmwareUpdater getFirmwareUpdater() {
            return null;
        }

        @Override
        public final List<Sensor> getSensorList() {
            return null;
        }

        @Override
        public final CardReaderIdentity getIdentity() {
            return null;
        }

        @Override
        public final boolean isOk() {
            checkNotRevoked();
            return reader.isOk();
        }

        @Override
        public final int getStatus() {
            checkNotRevoked();
            return reader.getStatus();
        }
    }
}
