/*
 * Card reader stub whose card and track data come from a JavaFX window instead of hardware.
 * runLoop waits for the window to be ready, initializes it from a tracks XML path, waits until
 * that finishes, and hides it. It then polls: each pass pushes errorCode as the state code, copies
 * the window's card state into the reader and shows the device state in the window. The inner
 * track reader returns tracks 1 to 3 from the window's text fields. updateCardState passes every
 * card state the stub sets on to the window.
 */
package ru.torteza.hardware.crd.stub.driver;

import java.util.Objects;

import javafx.application.Platform;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReaderMessages;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardReaderOptions2;
import ru.torteza.hdw.dev.crd.CardReaderAbilities;
import ru.torteza.hdw.dev.crd.TrackReader;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.hdw.dev.crd.driver.CaptureCardReader;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;

public class Driver extends CaptureCardReader {

    private final StubApp stubApp;
    private final CardReaderAbilities cardDescription;
    /**
     * Written as the state code on every pass of the poll loop.
     */
    private int errorCode;

    public Driver(SerialPort serialPort,
            CardReaderOptions2 options,
            Logger log) {
        // The slf4j logger is obtained by the given log4j logger's name, so both write to the same
        // category. A null log fails at once with "Logger is not set".
        super(new DeviceId((short) 7, "stub", (short) 0), serialPort, "2.0", LoggerFactory.getLogger(
                Objects.requireNonNull(log, "Logger is not set").getName()));
        cardData = new MagneticStripeAPI();
        cardDescription = new CardReaderAbilities(3);
        stubApp = new StubApp();
    }

    @Override
    public CardReaderAbilities getDescription() {
        return cardDescription;
    }

    @Override
    public ApduChannel getApduChannel() throws CardReaderException {
        // The stub has no APDU channel; callers get null.
        return null;
    }

    private class MagneticStripeAPI implements TrackReader {

        @Override
        public String readTrack(int trackNo) throws CardReaderException, TrackErrorException {
            if (stubApp == null) {
                throw new CardReaderException();
            }
            switch (trackNo) {
                case 1:
                    return stubApp.getTrack1();
                case 2:
                    return stubApp.getTrack2();
                case 3:
                    return stubApp.getTrack3();
                // Track numbers other than 1, 2 and 3 are rejected.
                default:
                    throw new TrackErrorException("Track not exist");
            }
        }// readTrack
    }

    protected void runLoop() throws InterruptedException {
        try {
            log.info("Start thread");
            log.info("Thread ID: " + Thread.currentThread().getId());
            log.info("Driver: Stub");

            // The device stays in state -4 until the window is initialized and hidden; only then
            // does it move to 0.
            setState(new DeviceState((short) 7, -4));
            // The path of the card list file can be set with the crd.stub.tracks.path system
            // property; without it, tracks.xml is used.
            String xmlFile = System.getProperty("crd.stub.tracks.path", "tracks.xml");

            // Polls every 50 ms until the FX app is ready; an interrupt (the stop) ends the thread
            // here, as the toolkit may never come up (no GTK).
            while (!stubApp.isReady()) {
                log.debug("CRD stubApp.isReady(): false");
                try {
                    pause(50);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // initApp only schedules the window setup on the FX thread, so its completion is
            // polled separately below.
            stubApp.initApp(xmlFile);

            while (!stubApp.isInited()) {
                log.debug("CRD stubApp.isInited(): false");
                try {
                    pause(50);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            stubApp.hideApp();
            log.info("Cardreader stub app init");

            try {
                setState(new DeviceState((short) 7, 0));
                // Each pass takes about 510 ms: a 10 ms pause, the sync with the window,
                // onSuccess, then a 500 ms pause. An interrupt during either pause drops out to
                // Platform.exit.
                while (!Thread.currentThread().isInterrupted()) {
                    setStateCode(errorCode);

                    if (stubApp != null) {
                        pause(10);
                        // Pulls the card state set by the window's buttons into the reader. This
                        // goes through updateCardState, so the window's buttons are refreshed too.
                        updateCardState(stubApp.getCardState());
                        stubApp.updateDevState(getState());
                    }
                    onSuccess();
                    pause(500);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            // The FX toolkit's threads would keep the process alive after the stop.
            Platform.exit();
            log.info("Stop thread");
        } catch (Exception ex) {
                log.error("Create stage error", ex);
        }
    }

    @Override
    public void reset() throws CardReaderException {
        // After the base reset and a 500 ms pause, the card state becomes 0. That enables the
        // window's Insert button while running is true.
        try {
            super.reset();
            pause(500);
            updateCardState(0);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void beginSession() throws CardReaderException {
        try {
            pause(500);
            // A session can begin only in state 2, which the window's Insert button sets. Moving
            // to 4 enables Pick up and brings the window back.
            if (cardState != 2) {
                throw new IllegalStateException("The card can not be ejected from the " + CardReaderMessages.stateMessage(cardState));
            }
            updateCardState(4);

        } catch (InterruptedException ex) {
            // An interrupt during the pause returns with the card state unchanged.
            Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public void release(){
        super.release();
    }
    
    /**
     * The base's card state change is final, so the stub's own changes pass through here to reach
     * the window as well.
     */
    protected synchronized void updateCardState(int newCardState) {
        applyUnstableFlag(newCardState);
        if (stubApp != null) {
            // running is passed as the flag that lets state 0 enable Insert. With running false,
            // Insert stays disabled.
            stubApp.updateCardState(newCardState, running);
        }
    }

}
