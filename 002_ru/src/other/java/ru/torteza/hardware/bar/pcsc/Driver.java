/*
 * Reads the identifier of a contactless card through the Java smart card API and reports it as a
 * scanned code. run logs the provider, picks a terminal and publishes device info with a state of
 * 0 or -1. It then hands the terminal to loop, which runs on the same thread until interrupted.
 * Each card is read once per placement, because loop waits for the card to be removed before
 * looking for the next one.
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

import ru.torteza.hardware.bar.BaseDriver;
import ru.torteza.hdw.Hardware;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

class Driver extends BaseDriver {

    private static final String DRIVER_VERSION = "1.0.0";
    /**
     * Milliseconds each presence or absence wait blocks, which keeps the loop responsive to
     * interrupts.
     */
    private static final long WAIT_DURATION = 30L;
    /**
     * Sent on the basic channel of every connected card; the data bytes of its reply become the
     * reported number.
     */
    private static final CommandAPDU GET_UID = new CommandAPDU(ByteUtil.convert("FF CA 00 00 00"));
    private final Logger log;

    public Driver(String type, SerialPort port, BarOptions options, Logger log) {
        super(type, port, options, log);
        this.log = log;
    }

    @Override
    public void run() {
        log.info("Start thread");
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            log.info("Default type: {}", TerminalFactory.getDefaultType());
            Provider pr = factory.getProvider();
            log.info("Provider");
            log.info("    Name: {}", pr.getName());
            log.info("    Info: {}", pr.getInfo());
            log.info("    Services: {}", pr.getServices());
            log.info("    Version: {}", pr.getVersion());
            try {
                String tn = Hardware.getBarcodeTerminalName();
                log.info("Special terminal name: '{}'", tn);
                log.info("Available terminals:");
                CardTerminal selected = null;
                for (CardTerminal ct : factory.terminals().list()) {
                    log.info("    {}", ct.getName());
                    // Because && binds tighter than ||, a configured name must match exactly,
                    // ignoring case, while an empty name picks the first terminal whose name
                    // contains -CL.
                    if (!tn.isEmpty() && tn.equalsIgnoreCase(ct.getName()) || tn.isEmpty() && ct.getName().contains("-CL")) {
                        selected = ct;
                        break;
                    }
                }
                log.info("Selected terminal: {}", selected);
                DeviceInfo di = new DeviceInfo((short) 10, "pcsc");
                di.setDriver(DRIVER_VERSION);
                di.setModel(selected != null ? selected.getName() : "n/a");
                // Info and state are published before the null check, so a missing terminal is
                // still reported, with state -1.
                DeviceState ds = new DeviceState((short) 10, selected != null ? 0 : -1);
                updateDeviceInfo(di);
                updateState(ds);
                if (selected == null) {
                    // Caught just below, where it is logged and run ends without entering the
                    // loop.
                    throw new CardException("Wireless terminal is not found");
                }
                loop(selected);
            } catch (CardException ex) {
                log.error("Error on list");
            }
        } catch (Throwable ex) {
            log.error("Unknown error", ex);
        }
        log.info("Stop thread");
    }

    private void loop(CardTerminal terminal) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (terminal.waitForCardPresent(WAIT_DURATION)) {
                        log.info("Card connected");
                        // * = any protocol
                        Card card = terminal.connect("*");
                        log.info("Connected to {}", terminal.getName());
                        log.info("    ATR: {}", ByteUtil.toString(card.getATR().getBytes()) + card.getProtocol());
                        CardChannel channel = card.getBasicChannel();
                        log.info("Read UIN");
                        ResponseAPDU r = channel.transmit(GET_UID);
                        log.info("    {}|{}", r, ByteUtil.toString(r.getBytes()));
                        if (r.getSW() == 0x9000) {
                            long val = 0;
                            // Data bytes are joined big-endian, so bytes 0x01 0x02 give 258. getNr
                            // counts only the data bytes, so the trailing status word in getBytes
                            // is left out.
                            for (int i = 0; i < r.getNr(); i++) {
                                val = (val << 8) + ByteUtil.toInt(r.getBytes()[i]);
                            }
                            log.info("Value: {}", val);
                            notifyBarcode(Long.toString(val));
                        }
                        log.info("Disconnect");
                        // Passing true asks for the card to be reset on disconnect.
                        card.disconnect(true);
                        log.info("Done, Wait for absent");
                        // Waiting for removal stops the same card from being reported again while
                        // it stays on the reader.
                        while (!terminal.waitForCardAbsent(WAIT_DURATION)) {
                            Thread.sleep(10);
                        }
                        log.info("Done");
                    } else {
                        Thread.sleep(10);
                    }
                } catch (CardException ex) {
                    log.error("Error on process card", ex);
                    // Pausing a second after a card error keeps a persistent fault from spinning
                    // the loop.
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException ex) {
            // Interruption ends the loop; the flag is restored so run and the thread's owner can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
