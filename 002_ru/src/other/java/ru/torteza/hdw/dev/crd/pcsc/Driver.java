/*
 * Drives a PC/SC card reader through javax.smartcardio and exposes the inserted card through an
 * IcApi for ATR reads and APDU exchange. A worker loop in _run runs init whenever errorFlag is
 * set, then polls the terminal in checkState, which opens a connection and channel when a card
 * appears while the driver is enabled and reports card state changes in both directions. The card
 * and channel fields are shared by that loop, resetCard and the inner ICcardAPI, which transmits
 * on whichever channel was opened last. An error in any pass is logged and reported, and marks the
 * driver for re-initialization.
 */
package ru.torteza.hdw.dev.crd.pcsc;

import java.io.IOException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.APDUResponse;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.Description;
import ru.torteza.hdw.dev.crd.IcApi;
import ru.torteza.hdw.dev.crd.impl.ManualInsertionDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.util.ByteUtils;

/**
 * PC/SC card reader driver, ICCard API
 */
public class Driver extends ManualInsertionDriver {

    private static final String VERSION = "1.0.0";
    private final Description cardDescription;
    /**
     * Card presence seen on the previous poll; it starts false, so a card already inserted at
     * startup counts as a change on the first pass.
     */
    private boolean lastState;
    /**
     * Starts true so that the first loop pass runs init; it is set again after any failed pass and
     * cleared by init.
     */
    private boolean errorFlag;
    private Card card;
    private CardTerminal terminal;
    private CardChannel channel;

    public Driver(CardTerminal terminal, Logger log) {
        super(new DeviceId((short) 7, "ps/sc"), "2.0", log);
        if (terminal == null) {
            throw new NullPointerException("CardTerminal is not set");
        }
        if (log == null) {
            throw new NullPointerException("Logger is not set");
        }
        this.terminal = terminal;
        this.log = log;
        this.icApi = new ICcardAPI();
        this.cardDescription = new Description(4);
        errorFlag = true;
    }

    /**
     * Create apdu as a wrapper for implementation (scio as sample)
     *
     * @param cmd apdu
     * @return implementation specific command object
     */
    private static CommandAPDU createCommandAPDU(byte[] cmd) {
        if (cmd == null) {
            throw new IllegalArgumentException("Argument 'cmd' cannot be null");
        }
        // Every case below needs the four header bytes CLA, INS, P1 and P2.
        if (cmd.length < 4) {
            throw new IllegalArgumentException("APDU must be at least 4 bytes long: " + cmd.length);
        }
        CommandAPDU commandAPDU = null;
        if (cmd.length == 4) // no Data
        {
            commandAPDU = new CommandAPDU(cmd);
        } else if (cmd.length == 5) // no Data, put Le
        {
            // With exactly 5 bytes the last byte is always taken as Le, never as Lc, and 0 becomes
            // 256, the ISO 7816 meaning of a zero short Le.
            commandAPDU = new CommandAPDU(ByteUtils.toByte(cmd[0]), ByteUtils.toByte(cmd[1]), ByteUtils.toByte(cmd[2]), ByteUtils.toByte(cmd[3]), // CLA, INS, P1, P2
                    cmd[4] == 0 ? 256 : ByteUtils.toByte(cmd[4]));   // Le 
        } else if (cmd.length == 5 + ByteUtils.toByte(cmd[4])) // no Le
        {
            // Header, Lc and Lc data bytes with no Le; for example cmd[4]=3 with a length of 8.
            commandAPDU = new CommandAPDU(cmd);
        } else if (cmd.length == 5 + ByteUtils.toByte(cmd[4]) + 1) // Data and Le
        {
            // The length is one byte past the data, so the last byte is Le: for cmd[4]=3 and 9
            // bytes, the data is bytes 5 to 7 and Le is byte 8, with 0 again meaning 256.
            byte[] data = new byte[ByteUtils.toByte(cmd[4])];
            System.arraycopy(cmd, 5, data, 0, data.length);
            int le = ByteUtils.toByte(cmd[cmd.length - 1]);
            commandAPDU = new CommandAPDU(ByteUtils.toByte(cmd[0]), ByteUtils.toByte(cmd[1]), ByteUtils.toByte(cmd[2]), ByteUtils.toByte(cmd[3]), // CLA, INS, P1, P2
                    data, 0, data.length, le == 0 ? 256 : le);
        } else {
            // Any other length, such as 7 bytes with cmd[4]=3, fits no case and is rejected with
            // the bytes shown in hex.
            throw new IllegalArgumentException("Unsupported APDU format: " + ByteUtils.bytesToHexSpaced(cmd));
        }
        return commandAPDU;
    }

    @Override
    public Description getDescription() {
        return cardDescription;
    }

    @Override
    public IcApi getIcApi() {
        log.info("Getting IcCard API");
        return icApi;
    }

    @Override
    public void ejectCard() throws CardReaderException {
        super.ejectCard();
    }

    public void resetCard() throws CardException {
        // Disconnects the old card without resetting it, and only if one is held and still
        // present. It then reconnects with any protocol ("*") and replaces both card and channel,
        // so later transmits use the new connection.
        if (card != null && terminal.isCardPresent()) {
            card.disconnect(false);
        }
        card = terminal.connect("*");
        channel = card.getBasicChannel();
    }

    protected void init() throws IOException {
        DeviceInfo di = createDeviceInfo();
        di.setDeviceType("crd");
        updateDeviceInfo(di);
        // Runs on the first pass and after every failed pass. It republishes device info with type
        // "crd" and a fresh device state, then clears errorFlag so the next pass skips it.
        updateState(new DeviceState((short) 7, 0));
        errorFlag = false;
    }

    private void checkState() throws CardException {
        boolean currState = terminal.isCardPresent();
        // Acts only when presence changes, so a card that stays inserted is not reconnected on
        // every poll.
        if (currState != lastState) {
            lastState = currState;
            // A card that appears while the driver is disabled still updates lastState, so it gets
            // no connection until it is removed and inserted again.
            if (lastState && enabled) {
                //OpenConnection
                card = terminal.connect("*");
                channel = card.getBasicChannel();
                updateCardState(1);
                updateCardState(2);
            } else if (!lastState) {
                // Removal reports card states 4 then 0 whatever the enabled flag is; card and
                // channel keep their old values.
                updateCardState(4);
                updateCardState(0);
            }
        }
    }

    @Override
    public void release() {
        // Only the card state listener is dropped; the polling thread and any open card connection
        // are left as they are.
        cardStateListener = null;
    }

    @Override
    public void _run() {
        log.info("Start thread");
        log.info("Thread ID: " + Thread.currentThread().getId());
        log.info("Driver: SmartCardIO Driver");
        log.info("Version: " + VERSION);
        try {
            // Each iteration is one pass: init if needed, poll the card, report a good connection,
            // then sleep before the next poll.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (errorFlag) {
                        init();
                    }
                    checkState();
                    onConnSuccess();
                    sleep(1000);
                } catch (InterruptedException ex) {
                    // Rethrown so that the outer catch ends the loop, instead of the generic
                    // handler below treating it as a device error.
                    throw ex;
                } catch (Exception ex) {
                    log.error("PS/SC Error", ex);
                    onConnError(ex);
                    // Forces init on the next pass; randomSleep spaces out the retries.
                    errorFlag = true;
                    randomSleep(500, 500);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // so code after the loop can still see it.
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }

    private class ICcardAPI implements IcApi {

        @Override
        public byte[] getATR() {
            try {
                // With no card connected yet, makes one connection attempt through resetCard; a
                // CardException is logged and null is returned.
                if (card == null) {
                    resetCard();
                    if (card == null) {
                        return null;
                    }
                }
            } catch (CardException ex) {
                log.warn("Get ATR error.", ex);
            }
            if (card == null) {
                return null;
            }
            return card.getATR().getBytes();
        }

        public APDUResponse transmit(CommandAPDU cmd) throws CardReaderException {
            CommandAPDU scioCommandAPDU = cmd;
            try {

                // Uses the channel last opened by checkState or resetCard; SW1 and SW2 are split
                // from the response data and narrowed to bytes.
                ResponseAPDU apdu = channel.transmit(scioCommandAPDU);
                byte sw1 = (byte) apdu.getSW1();
                byte sw2 = (byte) apdu.getSW2();
                byte[] data = apdu.getData();
                return new APDUResponse(data, sw1, sw2);
            } catch (CardException ex) {
                // The failing command is put in the message as hex, and the CardException is kept
                // as the cause.
                throw new CardReaderException("Error occurred while transmitting command: " + ByteUtils.bytesToHex(scioCommandAPDU.getBytes()), ex);
            }
        }

        @Override
        public APDUResponse transmit(byte[] bytes) throws CardReaderException {
            // Raw bytes are parsed by createCommandAPDU first, so a malformed command fails with
            // an unchecked IllegalArgumentException before anything is sent.
            return transmit(createCommandAPDU(bytes));
        }

    }

}
