/*
 * Reads card identifiers from a contactless smart-card terminal through javax.smartcardio and
 * ignores the serial port. It picks a terminal whose name contains "-CL" and publishes device info
 * and state. It then loops: wait for a card, send GET_UID, turn the response data into a number,
 * notify it as a decimal string, and wait for the card to be removed. Without a matching terminal,
 * or if listing terminals fails, the thread logs and ends without retrying.
 */
package ru.torteza.hardware.bar.pcsc.driver;

import java.security.Provider;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bar.BaseDriver;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class Driver extends BaseDriver {

    private static final String DRIVER_VERSION = "1.0.0";

    /**
     * The command sent to every card that is presented.
     */
    private static final CommandAPDU GET_UID  = new CommandAPDU(BU.convertFromHex("FF CA 00 00 00"));

    private final Logger log;

    public Driver(String type, SerialPort port, BarOptions options, Logger log) {
        super(type, port, options, log);
        this.log = log;
    }

    public void run() {
        log.info("Start thread");
        TerminalFactory factory = TerminalFactory.getDefault();
        log.info("Default type: " + TerminalFactory.getDefaultType());
        Provider pr = factory.getProvider();
        log.info("Provider");
        log.info("    Name: " + pr.getName());
        log.info("    Info: " + pr.getInfo());
        log.info("    Services: " + pr.getServices());
        log.info("    Version: " + pr.getVersion());
        try {
            log.info("Available terminals:");
            CardTerminal selected = null;
            // If several terminal names match, the last one in the list wins.
            for (CardTerminal ct : factory.terminals().list()) {
                log.info("    " + ct.getName());
                if (ct.getName().contains("-CL")) {
                    selected = ct;
                }
            }
            log.info("Selected terminal: " + selected);
            DeviceInfo di = new DeviceInfo((short) 10, "pcsc");
            di.setDriver(DRIVER_VERSION);
            di.setModel(selected != null ? selected.getName() : null);
            // The state is 0 with a terminal and -1 without one; it is published before the throw
            // below, so the failure stays visible.
            DeviceState ds = new DeviceState((short) 10, selected != null ? 0 : -1);
            updateDeviceInfo(di);
            updateState(ds);
            if (selected == null) {
                // Goes to the catch below, which logs the error and ends run without entering the
                // loop.
                throw new CardException("Wireless terminal is not found");
            }
            loop(selected);
        } catch (CardException ex) {
            log.error("Error on list");
        }
        log.info("Stop thread");
    }

    private void loop(CardTerminal terminal) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    log.info("Wait for card");
                    // Long.MAX_VALUE makes the wait effectively unbounded; a false result skips to
                    // the next pass.
                    if (terminal.waitForCardPresent(Long.MAX_VALUE)) {
                        // "*" accepts any protocol the card offers.
                        Card card = terminal.connect("*");
                        log.info("Connected to " + terminal.getName());
                        log.info("    ATR: " + BU.toString(card.getATR().getBytes()) + card.getProtocol());
                        CardChannel channel = card.getBasicChannel();
                        log.info("Read UIN");
                        ResponseAPDU r = channel.transmit(GET_UID);
                        log.info("    " + r + "|" + BU.toString(r.getBytes()));
                        // Only status 0x9000 produces a notification; other statuses just release
                        // the card.
                        if (r.getSW() == 0x9000) {
                            long val = 0;
                            // The first getNr bytes of the response are the data bytes. Each step
                            // shifts left by 8, so the first byte is the most significant, and
                            // more than 8 data bytes push the earliest ones out of the long.
                            for (int i = 0; i < r.getNr(); i++) {
                                val = (val << 8) + BU.c(r.getBytes()[i]);
                            }
                            log.info("Value: " + val);
                            notifyBarcode(Long.toString(val));
                        }
                        // the basic channel cannot be closed, release the card instead
                        card.disconnect(false);
                        log.info("Wait for absent");
                        // Without waiting for removal, the next pass would find the same card
                        // present at once and read it again.
                        terminal.waitForCardAbsent(Long.MAX_VALUE);
                    }
                } catch (CardException ex) {
                    log.error("Error on process card", ex);
                    // Pauses one second after a card error before waiting for a card again.
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException ex) {
            // Restoring the flag lets run log the stop and return.
            Thread.currentThread().interrupt();
        }
    }

}
