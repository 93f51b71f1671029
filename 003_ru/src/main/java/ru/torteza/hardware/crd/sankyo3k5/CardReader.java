/*
 * Drives the card reader over a serial port for the card-reader framework. A background runLoop
 * opens and initialises the device whenever the port is closed, then reads its status, pausing 500
 * ms after each successful read. On each pass it mirrors the running flag to the reader's LED and
 * enable commands, and waits for a card when the status allows it. The inner ApduTransmitter and
 * TrackReader are handed out as the chip and track channels; they share this object's
 * ReaderProtocol and stored ATR. getApduChannel must succeed before APDUs are sent, because the
 * ATR it stores picks the transmission protocol.
 */
package ru.torteza.hardware.crd.sankyo3k5;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.ABDUResponse;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReaderAbilities;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardReaderMessages;
import ru.torteza.hdw.dev.crd.NullTrackReader;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.hdw.dev.crd.driver.AbstractCardReader;
import ru.torteza.hdw.dev.crd.driver.CaptureCardReader;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;

final class CardReader extends CaptureCardReader {

    private SerialPort port;
    private ReaderProtocol protocol;
    /**
     * ATR bytes from the last successful getApduChannel call; null until then, in which case
     * transmit uses protocol 0.
     */
    private byte[] atr;
    private final CardReaderAbilities abilities;
    /**
     * Running flag last sent to the reader; runLoop compares it with running so that LED and
     * enable commands go out only when the flag changes.
     */
    private boolean lastEnabled;
    /**
     * False until the first initDevice completes; it selects setMode parameter 0x31 on the first
     * initialisation and 0x30 on later reconnects.
     */
    private boolean initialized;
    
    public CardReader(final SerialPort port, final Logger log) {
        super(new DeviceId((short) 7, Factory.DESCRIPTION.getType()), port, "2.0", log);
        // A null port or log ends construction with NullPointerException.
        if (port == null) {
            throw new NullPointerException("SerialPort is not set");
        }
        if (log == null) {
            throw new NullPointerException("Logger is not set");
        }
        this.port = port;
        this.log = log;
        // One ReaderProtocol wraps the same port; the reader commands of this class all go through
        // this instance, while the port itself is only checked and closed here.
        protocol = new ReaderProtocol(port, log);
        // cardData and cardInfo are inherited fields; the inner instances created here read this
        // object's protocol and atr.
        cardData = new TrackReader();
        cardInfo = new ApduTransmitter();
        abilities = new CardReaderAbilities(7);
    }

    @Override
    public ApduChannel getApduChannel() throws CardReaderException {
        try {
            // readAtr waits up to 2 s for the reply.
            Response<byte[]> res = protocol.readAtr();
            if (res.isOk()) {
                atr = res.getData();
                return cardInfo;
            }
            // A reply whose result is not the OK code becomes a CardReaderException carrying the
            // text for its status.
            throw new CardReaderException(ResultMessages.errorText(res.getStatus()));
        }
        catch (IOException ex) {
            System.out.println("IOException: " + ex.getMessage());
            log.info("ATR not received");
            throw new CardReaderException("ATR not received", ex);
        }
    }
    
    @Override
    public CardReaderAbilities getDescription() {
        return abilities;
    }

    final class ApduTransmitter implements ApduChannel {
        @Override
        public byte[] getAtr() {
            return atr;
        }

        @Override
        public ABDUResponse transmit(byte[] cmd) throws CardReaderException {
            try {
                // This local name shadows the protocol field, so the field is reached below as
                // CardReader.this.protocol.
                final int protocol;
                if (atr != null) {
                    // The value taken from the ATR is added to 0x33 by transmitApdu; for example,
                    // 1 gives parameter 0x34.
                    protocol = AbstractCardReader.readAtrHistoryNibble(atr);
                }
                else {
                    protocol = 0;
                }
                Response<byte[]> res = CardReader.this.protocol.transmitApdu(cmd, protocol);

                if (res.isOk() == false) {
                    throw new CardReaderException("Can't transmit APDU-command, error=" + ResultMessages.errorText(res.getStatus()));
                }

                ABDUResponse apduRes = new ABDUResponse(res.getData());
                // Only one GET RESPONSE round is made: if its reply again has SW1 0x61, that reply
                // is returned as it is.
                if (apduRes.getSw1() == 0x61) {
                    byte[] newCmd;
                    // SW2 gives the number of remaining response bytes; they are fetched with
                    // GET RESPONSE using SW2 as Le.
                    newCmd = new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, apduRes.getSw2()};

                    res = CardReader.this.protocol.transmitApdu(newCmd, protocol);
                    if (res.isOk() == false) {
                        throw new CardReaderException("Can't transmit APDU-command, error=" + ResultMessages.errorText(res.getStatus()));
                    }
                    return new ABDUResponse(res.getData());
                }

                return new ABDUResponse(res.getData());
            }
            catch (IOException ex) {
                throw new CardReaderException("Data received error", ex);
            }
        }
    }

    final class TrackReader extends NullTrackReader {

        @Override
        public String readTrack(final int trackNo) throws CardReaderException, TrackErrorException {
            log.info("Read track " + trackNo);
            try {
                // The track number is sent as a parameter byte offset by 0x30, so track 2 becomes
                // 0x32.
                final Response<byte[]> td = protocol.readTrack(trackNo + 0x30);
                // Failures reported by the reader raise TrackErrorException, while I/O failures
                // below raise CardReaderException.
                if (td.isOk() == false) {
                    throw new TrackErrorException("Can't read track " + trackNo + ", error=" + ResultMessages.errorText(td.getStatus()));
                }
                // Decoded with the platform default charset.
                return new String(td.getData());
            }
            catch (IOException ex) {
                throw new CardReaderException("Can't read track " + trackNo, ex);
            }
        }
    }
    
    @Override
    public void reset() throws CardReaderException {
        // The superclass reset runs first; then a capture command with mode 49 is sent, waiting up
        // to 10 s for the reply.
        super.reset();
        log.info("Capture card");
        final Response res;
        try {
            res = protocol.capture(49);
            ResultMessages.logCardResult(log, res);
            if (res.isOk() == false) {
                throw new CardReaderException("Can't capture card, error=" + ResultMessages.errorText(res.getStatus()));
            }
        }
        catch (IOException ex) {
            throw new CardReaderException("Can't capture card", ex);
        }
    }

    @Override
    public void beginSession() throws CardReaderException {
        // Only card state 2 is accepted; any other state throws IllegalStateException before
        // anything is sent.
        if (cardState != 2) {
            throw new IllegalStateException("The card can not be ejected from the " + CardReaderMessages.stateMessage(cardState));
        }
        log.info("Eject card");
        final Response res;
        try {
            // This method sends mode 48, where reset sends 49; both use capture's 10 s timeout.
            res = protocol.capture(48);
            ResultMessages.logCardResult(log, res);
            if (res.isOk() == false) {
                throw new CardReaderException("Can't capture card, error=" + ResultMessages.errorText(res.getStatus()));
            }
            // Flag 4 is applied only after the reader replies OK.
            applyUnstableFlag(4);
        }
        catch (IOException ex) {
            throw new CardReaderException("Can't capture card", ex);
        }
    }
    
    
    @Override
    protected void runLoop() throws InterruptedException {
        
        // Set when a status read returns status 0, and cleared once a card answers polling. A card
        // therefore triggers one polling round until status 0 is seen again.
        boolean canPoll = false;

        while (Thread.currentThread().isInterrupted() == false) {
            try {
                // A closed port, whether at start or after an I/O error below, leads to a full
                // initDevice.
                if (port.isOpen() == false) {
                    initDevice();
                }
                
                Response<Integer> state;
                state = protocol.readStatus(true);
                if (state != null) {
                    if (state.isOk()) {
                        setStateCode(0);
                        applyUnstableFlag(state.getStatus());
                        if (0 == state.getStatus()) {
                            canPoll = true;
                        }
                        // Sends LED 0x31 and enable, or LED 0x32 and disable, only when running
                        // has changed.
                        if (running != lastEnabled) {
                            lastEnabled = running;
                            log.info(running ? "Enable device" : "Disable device");
                            protocol.setLed(running ? 0x31 : 0x32);
                            protocol.setEnabled(running);
                        }
                        
                        //check card presence
                        if (running && state.isOk() && state.getStatus() == 1 && ((state.getData() & 0x10) == 0) && canPoll) {
                            // Card waiting needs all of these: running, status 1, bit 0x10 of the
                            // status byte clear, and canPoll. Each branch below ends with break,
                            // so one polling round is made per status pass.
                            for (; ; ) {
                                Response pollRes = null;
                                protocol.startPolling();
                                // Makes up to 80 checks 50 ms apart, about 4 s, for the reply to
                                // the polling frame; poll returns null while no byte has arrived.
                                for (int i = 0; i < 80; ++i) {
                                    if ((pollRes = protocol.poll()) != null) {
                                        break;
                                    }
                                    pause(50);
                                }
                                if (pollRes == null) {
                                    log.info("Card not insert, cancel operation");
                                    // With no reply, the link is reset with DLE EOT before the
                                    // next status read.
                                    protocol.disconnect();
                                    log.info("poll stop");
                                    break;
                                }
                                else {
                                    log.info("Card inside, check card");
                                    canPoll = false;
                                    break;
                                }
                            }
                        }
                        // A successful pass reports success and waits 500 ms; a failed reply skips
                        // this pause and reads status again at once.
                        onSuccess();
                        pause(500);
                        continue;
                    }
                    // Status 0x10 in a failed reply maps to state code -5; other failures leave
                    // the state code unchanged.
                    if (state.getStatus() == 0x10) {
                        setStateCode(-5);
                    }
                }
            }
            catch (IOException ex) {
                // After reporting the error, protocol and port are both closed so that the next
                // pass goes through initDevice. An InterruptedException from the pauses ends the
                // loop.
                onError(ex);
                protocol.close();
                port.close();
                pauseWithJitter(500, 500);
            }

        }
    }

    private void initDevice() throws IOException {
        
        // The link is opened before any command. A failing disconnect below is ignored so that
        // initialisation continues.
        protocol.open();

        //Вроде как не обязательная команда для включения эмуляции LEDа
        protocol.setLed(50);

        try {
            protocol.disconnect();
        }
        catch (IOException ex) {
            // ignored
        }

        //Читаем версию
        log.info("**** get versions ************");
        // Version replies are only logged; a failed query does not stop initialisation.
        Response<String> rev = protocol.readVersionString(0x33);
        ResultMessages.logResult(log, "Emv approval: ", rev);
        rev = protocol.readVersionString(0x32);
        ResultMessages.logResult(log, "Emv controller: ", rev);
        rev = protocol.readVersionString(0x34);
        ResultMessages.logResult(log, "Gie appoval: ", rev);
        rev = protocol.readVersionString(0x35);
        ResultMessages.logResult(log, "Ifm number: ", rev);
        rev = protocol.readVersionString(0x31);
        ResultMessages.logResult(log, "Revision user area: ", rev);
        rev = protocol.readVersionString(0x37);
        ResultMessages.logResult(log, "Device model: ", rev);

        //инициализация
        log.info("**** init cardreader *********");
        // The mode reply is logged but its result is not checked.
        final Response res = protocol.setMode(initialized ? 0x30 : 0x31);
        ResultMessages.logCardResult(log, res);
        
        final DeviceInfo di = createDeviceInfo();
        di.setVendor(VENDOR);
        di.setModel(MODEL);
        updateInfo(di);

        // Clearing lastEnabled means the loop resends the enable command after a reconnect if
        // running is set.
        lastEnabled = false;
        initialized = true;
        // The state is set to code 0 once setup has finished.
        setState(new DeviceState((short) 7, 0));
    }

    @Override
    public void release() {
        // Only delegates to the superclass.
        super.release();
    }
    
    /**
     * Vendor and model written into the DeviceInfo on every initialisation.
     */
    private static final String VENDOR = "Sankyo";
    private static final String MODEL = "3k5/3k7";
    
}
