/*
 * Reads contactless card identifiers through javax.smartcardio and reports each one to listeners
 * as a decimal string. run picks a terminal, publishes device info and state, then hands the
 * terminal to processCards, which loops until the thread is interrupted. Each card is read once
 * per placement: after its UID is sent out, the loop waits for the card to be removed before it
 * looks for the next one. The serial port given to the constructor is only passed to the base
 * class.
 */
package ru.torteza.hardware.bar.pcsc;

import java.security.Provider;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

import ru.torteza.hardware.bar.AbstractBarcodeReader;
import ru.torteza.hdw.HardwareConfig;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

final class PcscCardReader extends AbstractBarcodeReader {
    private static final String DRIVER_VERSION = "1.0.0";
    /**
     * Timeout for each waitForCardPresent and waitForCardAbsent call, so the loop rechecks the
     * interrupt flag every few tens of milliseconds.
     */
    private static final long WAIT_TIMEOUT_MS = 30;
    // PC/SC "get data" command that returns the card UID
    private static final CommandAPDU UIN_COMMAND = new CommandAPDU(
            ByteUtil.fromHex("FF CA 00 00 00")
    );

    public PcscCardReader(String type, SerialPort port, BarcodeScannerOptions options, Logger log) {
        super(type, port, options, log);
        this.log = log;
    }

    /**
     * Separate reference to the logger given to the constructor, used for all logging in this
     * class.
     */
    private final org.slf4j.Logger log;

    @Override
    public final void run() {

        log.info("Start thread");
        try {

            // getDefault picks the platform's default PC/SC provider; the provider details below
            // are only logged.
            TerminalFactory lTerminalFactory = TerminalFactory.getDefault();
            log.info("Default type: {}", TerminalFactory.getDefaultType());
            Provider pr = lTerminalFactory.getProvider();
            log.info("Provider");
            log.info("    Name: {}", pr.getName());
            log.info("    Info: {}", pr.getInfo());
            log.info("    Services: {}", pr.getServices());
            log.info("    Version: {}", pr.getVersion());
            try {
                // An empty configured name means auto-select, where the first terminal whose name
                // contains "-CL" wins; otherwise the name must match exactly, ignoring case. The
                // loop stops at the first match, so terminals after it are not listed.
                String tn = HardwareConfig.getPcscName();
                log.info("Special terminal name: '{}'", tn);
                log.info("Available terminals:");
                CardTerminal selected = null;
                for (CardTerminal ct : lTerminalFactory.terminals().list()) {
                    log.info("    {}", ct.getName());
                    if ((!tn.isEmpty() && tn.equalsIgnoreCase(ct.getName())) || (tn.isEmpty() && ct.getName().contains("-CL"))) {
                        selected = ct;
                        break;
                    }
                }

                log.info("Selected terminal: {}", selected);

                // Device info and state are published before the null check, so a missing terminal
                // is still reported, with model "n/a" and state -1, before the thread ends.
                DeviceInfo di = new DeviceInfo((short) 10, "pcsc");
                di.setDriver(DRIVER_VERSION);
                di.setModel(selected != null ? selected.getName() : "n/a");
                DeviceState ds = new DeviceState((short) 10, selected != null ? 0 : -1);
                updateInfo(di);
                setState(ds);
                if (selected == null) {
                    // Thrown only to reach the catch below, which logs and lets run finish;
                    // nothing is retried.
                    throw new CardException("Wireless terminal is not found");
                }
                CardTerminal terminal = selected;
                processCards(terminal);
            } catch (CardException ex) {
                log.error("Error on list");
            }

        } catch (Throwable ex) {
            log.error("Unknown error", ex);
        }
        log.info("Stop thread");

    }

    private void processCards(CardTerminal terminal) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // A false result after the 30 ms timeout just means no card yet, and the short
                    // sleep in the else branch avoids a tight loop.
                    if (terminal.waitForCardPresent(WAIT_TIMEOUT_MS)) {
                        log.info("Card connected");
                        // "*" accepts whatever protocol the card and terminal negotiate.
                        Card card = terminal.connect("*");
                        log.info("Connected to {}", terminal.getName());
                        log.info("    ATR: {}",ByteUtil.toHexString(card.getATR().getBytes()) + card.getProtocol());
                        CardChannel channel = card.getBasicChannel();
                        log.info("Read UIN");
                        ResponseAPDU r = channel.transmit(UIN_COMMAND);
                        log.info("    {}|{}", r, ByteUtil.toHexString(r.getBytes()));
                        // 0x9000 is the success status word; any other status skips notification
                        // but still disconnects the card.
                        if (r.getSW() == 0x9000) {
                            long val = 0;
                            // Folds the data bytes, without the two status bytes, big-endian into
                            // one long. For data 01 02: 0*256+1 = 1, then 1*256+2 = 258, so
                            // listeners get "258". With more than 8 bytes the leading ones shift
                            // out of the 64-bit value.
                            for (int i = 0; i < r.getNr(); i++) {
                                val = (val << 8) +  ByteUtil.toUnsignedInt(r.getBytes()[i]);
                            }
                            log.info("Value: {}", val);
                            notifyListeners(Long.toString(val));
                        }
                        log.info("Disconnect");
                        // true asks the terminal to reset the card on disconnect.
                        card.disconnect(true);
                        log.info("Done, Wait for absent");
                        // Blocks until the card leaves the field, so a card left on the reader is
                        // reported only once.
                        while (!terminal.waitForCardAbsent(WAIT_TIMEOUT_MS)) {
                            Thread.sleep(10);
                        }
                        log.info("Done");
                    } else {
                        Thread.sleep(10);
                    }
                } catch (CardException ex) {
                    // A card error, such as a card pulled away mid-read, is logged and the loop
                    // resumes after a one second pause; an interrupt during that pause ends the
                    // loop.
                    log.error("Error on process card", ex);
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so run, and whatever owns the thread, can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
