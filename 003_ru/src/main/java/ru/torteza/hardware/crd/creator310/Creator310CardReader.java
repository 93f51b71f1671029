/*
 * Drives a card reader on a serial port through a CardCommands driver, with a background loop that
 * keeps the device set up and turns its status into card-state flags. Each pass of runLoop opens
 * and configures the device if the port is closed, polls the sensor bytes and card state, and
 * applies an unstable flag when either changes. It also sends enable or disable commands when the
 * inherited running flag differs from cardReaderOn. Callers use reset, beginSession,
 * getApduChannel and the inner TrackReader and CardChannel, which share the driver and the atr
 * field. getApduChannel must succeed before CardChannel has an ATR to work with.
 */
package ru.torteza.hardware.crd.creator310;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.ABDUResponse;
import ru.torteza.hdw.dev.crd.ActivateException;
import ru.torteza.hdw.dev.crd.CardReaderAbilities;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.NullTrackReader;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.hdw.dev.crd.contactless.CardMessages;
import ru.torteza.hdw.dev.crd.driver.AbstractCardReader;
import ru.torteza.hdw.dev.crd.driver.CaptureCardReader;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * <p>
 * Представляет контактный считыватель для Creator 310. Для взаимодействия с
 * устройством использует API {@link ru.torteza.hardware.crd.creator310.CardCommands}
 * </p>
 */
final class Creator310CardReader extends CaptureCardReader {
    private final CardCommands driver;
    private final SerialPort port;
    
    /**
     * Last card state and sensor bytes seen by runLoop; both start null, so the first poll counts
     * as a change.
     */
    private CardState reportedCardState;
    private byte[] sensorData;
    /**
     * ATR from the last activation in getApduChannel, read by CardChannel; runLoop sets it back to
     * null when sensor byte 6 is 48 and the card position is 78.
     */
    private byte[] atr;
    private final CardReaderAbilities capabilities;
    /**
     * Enable state last sent to the device; runLoop compares it with the inherited running flag
     * and sends commands only when the two differ.
     */
    private boolean cardReaderOn = false;


    /**
     * The driver is built on the same port and logger, and the inner TrackReader and CardChannel
     * go into the inherited cardData and cardInfo fields, so they reach this reader's driver and
     * ATR; a null port or logger throws NullPointerException.
     */
    public Creator310CardReader(SerialPort port, Logger log) {
        super(new DeviceId((short) 7, Factory.DESCRIPTION.getType()), port, "2.0", log);
        if (port == null) throw new NullPointerException("SerialPort is not set");
        if (log == null) throw new NullPointerException("Logger is not set");
        this.port = port;
        this.log = log;
        this.driver = new CardCommands(port, log);
        this.cardData = new TrackReader();
        this.cardInfo = new CardChannel();
        this.capabilities = new CardReaderAbilities(7);
    }

    @Override
    public CardReaderAbilities getDescription() {
        return capabilities;
    }

    @Override
    public ru.torteza.hdw.dev.crd.ApduChannel getApduChannel() throws CardReaderException {
        // Only allowed when the inherited cardState is 2; any other state raises
        // IllegalStateException, not CardReaderException, with the state's text.
        if (this.cardState != 2) {
            throw new IllegalStateException("The operation is not allowed in the "
                    + CardMessages.getStateText(this.cardState));
        }
        try {
            // The card is first moved with setState(47); a non-OK result stops here, before
            // activate is tried.
            CommandResult2 positionRes = this.driver.setState(47);
            if (!positionRes.isOk()) {
                this.log.info("Card was not set in necessary position");
                throw new CardReaderException("Card was not set in necessary position");
            }

            byte[] res = this.driver.activate();
            // Stored so that CardChannel.getAtr and transmit can use it; the channel returned is
            // the single cardInfo instance made in the constructor, not a new one.
            this.atr = res;
            return this.cardInfo;
        } catch (IOException ex) {
            this.log.info("ATR not received");
            // An I/O failure and an activation failure are both wrapped and thrown.
            throw new CardReaderException("ATR not received", ex);
        } catch (ActivateException ex) {
            throw new CardReaderException(ex);
        }
    }


    final class TrackReader extends NullTrackReader {
        private Creator310CardReader cardReader = Creator310CardReader.this;

        @Override
        public String readTrack(final int trackNo) throws CardReaderException, TrackErrorException {
            String testTrack;
            // When the base reader returns a non-null track, that value is returned and no device
            // command is sent.
            if ((testTrack = super.readTrack(trackNo)) != null) return testTrack;

            TrackResult readTrack;
            try {
                cardReader.log.info("Read trackNo: " + trackNo);
                // The command argument is 48 plus the track number, so track 2 sends 50; a non-OK
                // result becomes TrackErrorException carrying the code.
                if (!(readTrack = cardReader.driver.readTrack(48 + trackNo)).isOk()) {
                    throw new TrackErrorException("Can't read track " + trackNo + ", error=" + readTrack.getCode());
                }
            } catch (IOException ex) {
                // I/O failures are wrapped as CardReaderException, kept apart from the track error
                // above.
                throw new CardReaderException(ex);
            }

            return readTrack.getTrack();
        }
    }


    final class CardChannel implements ru.torteza.hdw.dev.crd.ApduChannel {
        private Creator310CardReader cardReader = Creator310CardReader.this;

        @Override
        public byte[] getAtr() {
            return this.cardReader.atr;
        }

        @Override
        public ABDUResponse transmit(final byte[] cmd) throws CardReaderException {
            try {
                // The protocol passed to the driver is derived from the stored ATR, so transmit
                // depends on getApduChannel having set atr first.
                int protocol = AbstractCardReader.readAtrHistoryNibble(this.cardReader.atr);

                byte[] res;
                // A null reply from the driver counts as no response and is raised as
                // CardReaderException instead of being wrapped in ABDUResponse.
                if ((res = this.cardReader.driver.transmit(cmd, protocol)) == null) {
                    throw new CardReaderException("APDU-response not received");
                }
                return new ABDUResponse(res);
            } catch (IOException ex) {
                throw new CardReaderException("Data recived error", ex);
            }
        }
    }

    @Override
    public void reset() throws CardReaderException {
        // Base reset runs first; then setState(51) is sent, and a non-OK result is raised with its
        // numeric code.
        super.reset();

        this.log.info("Capture card");
        try {
            CommandResult2 res;
            if (!(res = this.driver.setState(51)).isOk()) {
                throw new CardReaderException("Can't capture card, error=" + res.getCode());
            }
        } catch (IOException ex) {
            throw new CardReaderException("Can't capture card", ex);
        }
    }

    @Override
    public void beginSession() throws CardReaderException {
        // Base beginSession runs first; then setState(49) is sent, and a non-OK result is raised
        // with its code.
        super.beginSession();

        this.log.info("Eject card");
        try {
            CommandResult2 res;
            if (!(res = this.driver.setState(49)).isOk()) {
                throw new CardReaderException("Can't capture card, error=" + res.getCode());
            }
        } catch (IOException ex) {
            throw new CardReaderException("Can't capture card", ex);
        }
    }

    @Override
    protected void runLoop() throws InterruptedException {
    	// Runs until the thread is interrupted; an InterruptedException is not caught here and
    	// leaves the method.
    	while(!Thread.currentThread().isInterrupted()){
        try {
            // A closed port means a first start or a failed earlier pass, so the device is opened
            // and configured before any status poll.
            if (!this.port.isOpen()) {
                Creator310CardReader self = this;
                self.log.info("__init__");
                self.driver.open();

                // The model name is stored as the serial in the DeviceInfo built below.
                String serial = self.driver.getModelName();
                String firmware = self.driver.getVersion(49);

                // The result of setParameter(49, 48) is logged below as the enable result; the
                // result of setTrackMode(49) is logged as the light-off result.
                boolean res3 = self.driver.setParameter(49, 48).isOk();
                self.log.info("Light off: " + self.driver.setTrackMode(49).isOk());

                // Copies the last sent enable state into running and marks the reader off, so the
                // sync step below resends the enable commands; for example, if cardReaderOn was
                // true before the reconnect, running becomes true and cardReaderOn false, and the
                // same pass enables the reader again.
                self.running = self.cardReaderOn;
                self.cardReaderOn = false;
                self.log.info("Enable card reader: " + res3);

                DeviceInfo info;
                (info = self.createDeviceInfo()).setDeviceType("creator310");
                info.setVendor("Creator");
                info.setSerial(serial);
                info.setModel("CRT-310");
                info.setFirmware(firmware);
                self.updateInfo(info);
                // The state is published only after the device info has been updated.
                self.setState(new DeviceState(
                        (short) 7, 0));
            }

            Creator310CardReader self = this;

            // Both the sensor bytes and the card state are read from the device on every pass,
            // whether or not they changed.
            byte[] sensors = this.driver.getStatus();

            CardState currState;
            // The state and log are updated only when the card state or the sensor bytes change.
            // On the first pass reportedCardState is null, so the branch always runs.
            if (!(currState = self.driver.getCardState()).equals(self.reportedCardState) || !Arrays.equals(sensors, self.sensorData)) {
                self.reportedCardState = currState;

                self.sensorData = sensors;


                self.log.debug("Sensors are change: " + ByteUtils.bytesToHexSpaced(sensors));
                self.log.debug("Card state is change: " + currState);
                self.log.debug("    s1: " + CardCommands.describeState(0, currState.getCardPosition()));
                self.log.debug("    s2: " + CardCommands.describeState(1, currState.getFrontOptions()));
                self.log.debug("    s3: " + CardCommands.describeState(2, currState.getRearOptions()));

                // The checks run in order and the first match wins: position 74 or 75 gives flag 2
                // whatever the sensors show; otherwise sensor byte 6 of 48 with position 78 gives
                // flag 0 and drops the ATR; otherwise sensor byte 6 of 49 or position 73 gives
                // flag 1. Any other combination leaves the flag unchanged.
                if (currState.getCardPosition() == 74
                        || currState.getCardPosition() == 75) {
                    self.applyUnstableFlag(2);
                } else if (self.sensorData[6] == 48 && currState.getCardPosition() == 78) {
                    self.applyUnstableFlag(0);

                    // Cleared so that getAtr returns null until getApduChannel activates a card
                    // again.
                    self.atr = null;
                } else if (self.sensorData[6] == 49 || currState.getCardPosition() == 73) {
                    self.applyUnstableFlag(1);
                }
            }

            // cardReaderOn is updated before the commands are sent, so each change of running is
            // sent once, even when a command result is not OK.
            if (running != cardReaderOn) {
                cardReaderOn = running;
                if (running) {
                    this.driver.setTrackMode(48);
                    boolean res = this.driver.setParameter(51, 49).isOk();
                    this.log.info("Enable card reader: " + res);
                } else {
                    this.driver.setTrackMode(49);
                    this.log.info("Disable card reader: " + this.driver.setParameter(49, 49).isOk());
                    // The disable path also queries the card status, and its result is discarded
                    // here.
                    this.driver.getCardStatus();
                }
            }
            // A successful pass reports success and waits with pause(100) before the next poll.
            onSuccess();
            pause(100);
        } catch (IOException ex) {
            onError(ex);
            // The driver is closed after the error is reported, and the loop waits with
            // pauseWithJitter(500, 500) before the next pass checks the port again.
            this.driver.close();
            pauseWithJitter(500, 500);
        }
    	}
    }

    private void initDevice() throws IOException {
        this.log.info("__init__");
        this.driver.open();

        String serial = this.driver.getModelName();
        String firmware = this.driver.getVersion(49);

        boolean res3 = this.driver.setParameter(49, 48).isOk();
        this.log.info("Light off: " + this.driver.setTrackMode(49).isOk());

        this.running = this.cardReaderOn;
        this.cardReaderOn = false;
        this.log.info("Enable card reader: " + res3);

        DeviceInfo di;
        (di = this.createDeviceInfo()).setDeviceType("creator310");
        di.setVendor("Creator");
        di.setSerial(serial);
        di.setModel("CRT-310");
        di.setFirmware(firmware);
        this.updateInfo(di);
        this.setState(new DeviceState((short) 7, 0));
    }

    private void updateCardState() throws IOException {
        byte[] sensors = this.driver.getStatus();

        CardState currState;
        if (!(currState = this.driver.getCardState()).equals(this.reportedCardState) || !Arrays.equals(sensors, this.sensorData)) {
            this.reportedCardState = currState;

            this.sensorData = sensors;

            this.log.debug("Sensors are change: " + ByteUtils.bytesToHexSpaced(sensors));
            this.log.debug("Card state is change: " + currState);
            this.log.debug("    s1: " + CardCommands.describeState(0, currState.getCardPosition()));
            this.log.debug("    s2: " + CardCommands.describeState(1, currState.getFrontOptions()));
            this.log.debug("    s3: " + CardCommands.describeState(2, currState.getRearOptions()));

            if (currState.getCardPosition() == 74
                    || currState.getCardPosition() == 75) {
                this.applyUnstableFlag(2);
            } else if (this.sensorData[6] == 48 && currState.getCardPosition() == 78) {
                this.applyUnstableFlag(0);

                this.atr = null;
            } else if (this.sensorData[6] == 49 || currState.getCardPosition() == 73) {
                this.applyUnstableFlag(1);
            }

        }
    }

    private void pauseRandom(int operation) throws CardReaderException {
        try {


            CommandResult2 res = this.driver.setState(operation);
            this.log.debug("Result: " + res);

            if (res.hasCode(78)) {
                throw new CardReaderException("Error on process command");
            }
            if (res.hasCode(69)) {
                throw new CardReaderException("No card in card reader");
            }
            return;
        } catch (IOException ex) {
            this.log.error("i/o error: " + ex.getMessage());
            throw new CardReaderException("Error on eject card", ex);
        }
    }

    private void setupCard(int cardInSetup, int light) {
        try {
            this.log.debug("Setup card in: " + this.driver.setParameter(cardInSetup, 49).isOk());
            this.log.debug("Setup light: " + this.driver.setTrackMode(light).isOk());

        } catch (IOException e1) {
            this.log.error("Error on card in setup: " + cardInSetup);
        }
    }
}
