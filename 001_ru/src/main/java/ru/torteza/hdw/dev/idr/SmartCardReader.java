/*
 * Polls the PC/SC card terminals through javax.smartcardio on its own thread until that thread is
 * interrupted. When a card is inserted it connects, sends a UID read command, formats the returned
 * bytes with the configured DataFormatter and broadcasts the result through IdentifierNotifier.
 * When no terminal is attached it waits 30 s between checks, and after a terminal listing error it
 * waits 60 s. The list of terminals is compared with the previous poll only so that changes can be
 * logged.
 */
package ru.torteza.hdw.dev.idr;

import java.security.Provider;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.ByteUtil;

public class SmartCardReader implements Runnable {

    // PC/SC GET DATA command that reads the card UID
    private static final CommandAPDU readUidApdu = new CommandAPDU(ByteUtil.fromHex("FF CA 00 00 00"));

    private final Logger log = LoggerFactory.getLogger(SmartCardReader.class);

    /**
     * The default factory is obtained once, at construction, and reused for every poll.
     */
    private final TerminalFactory terminalFactory = TerminalFactory.getDefault();
    private final DataFormatter formatter;
    /**
     * Starts as null, so the first poll always logs the terminal list.
     */
    private List<CardTerminal> knownTerminals;

    public SmartCardReader(DataFormatter formatter) {
        if (formatter == null) {
            throw new IllegalArgumentException("Formatter is null");
        }
        this.formatter = formatter;
    }

    @Override
    public void run() {
        log.info("Start");
        Provider provider = terminalFactory.getProvider();
        log.info("Provider");
        log.info("    Name: {}", provider.getName());
        log.info("    Info: {}", provider.getInfo());
        log.info("    Services: {}", provider.getServices());
        log.info("    Version: {}\n", provider.getVersionStr());
        log.info("Card formatter: {}", formatter);
        // An interrupt during one of the sleeps sets the flag again, and the check at the top of
        // the loop then ends run().
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                pollTerminals();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop");
    }

    private void pollTerminals() throws InterruptedException {
        CardTerminals cardTerminals = terminalFactory.terminals();
        try {
            List<CardTerminal> terminals = cardTerminals.list();
            if (!terminals.equals(knownTerminals)) {
                log.info("Terminal list has changed:");
                for (CardTerminal t : terminals) {
                    log.info("    {}", t);
                }
                log.info("---");
                knownTerminals = terminals;
            }

            // With no terminal there is nothing to wait on, so the thread sleeps 30 s instead of
            // calling waitForChange.
            if (cardTerminals.list().isEmpty()) {
                log.debug("Sleep 30s");
                Thread.sleep(30_000);
            } else if (cardTerminals.waitForChange(1000)) {
                // Only terminals in which a card was inserted since the last waitForChange are
                // returned; a removal alone gives an empty list.
                terminals = cardTerminals.list(CardTerminals.State.CARD_INSERTION);
                if (terminals.isEmpty()) {
                    log.info("No insertion events");
                } else {
                    for (CardTerminal t : terminals) {
                        Card card;
                        try {
                            // "*" lets the terminal pick any supported protocol; a connect failure
                            // skips only this terminal.
                            card = t.connect("*");
                        } catch (CardException e) {
                            log.error("Error on connect to {}", t.getName(), e);
                            continue;
                        }
                        log.info("");
                        log.info("Connected to {}", t.getName());
                        log.info("    ATR: {}", ByteUtil.toHexString(card.getATR().getBytes()) + card.getProtocol());
                        CardChannel channel = card.getBasicChannel();

                        log.info("Read UIN");
                        try {
                            ResponseAPDU response = channel.transmit(readUidApdu);
                            log.info("    {}|{}", response, ByteUtil.toHexString(response.getBytes()));
                            // 0x9000 is the ISO 7816 success status; any other status skips the
                            // notification but still disconnects.
                            if (response.getSW() == 0x9000) {
                                // getNr is the data length without the two status bytes, so
                                // copying that many bytes from the start drops SW1 and SW2: a
                                // 6-byte response gives a 4-byte UID.
                                byte[] data = new byte[response.getNr()];
                                System.arraycopy(response.getBytes(), 0, data, 0, data.length);
                                String uid = formatter.format(data);
                                log.info("Value: {}", uid);
                                // A failing listener is caught here so the card is still
                                // disconnected below.
                                try {
                                    notifyUid(uid);
                                } catch (RuntimeException e) {
                                    log.error("Error on notify uid", e);
                                }
                            }
                            log.info("Disconnect");
                            // Passing true resets the card on disconnect.
                            card.disconnect(true);
                        } catch (CardException e) {
                            log.error("Error on process card", e);
                            // Only this reader-unavailable message sends an error notification;
                            // other card errors are just logged.
                            if (e.getMessage() != null && e.getMessage().contains("SCARD_E_READER_UNAVAILABLE")) {
                                notifyRetry();
                            }
                        }
                    }
                }
            }
        } catch (CardException e) {
            // Errors from listing or waiting on terminals pause the loop for 60 s; an interrupt
            // during that sleep is passed up to run().
            log.error("Error on process iteration: {}", e.getMessage());
            Thread.sleep(60_000);
        }
    }

    /**
     * Protected so a subclass can route UIDs elsewhere instead of to IdentifierNotifier.
     */
    protected void notifyUid(String uid) {
        log.info("Notify uid: {}", uid);
        IdentifierNotifier.notifyIdentifier(new Identifier(Identifier.Type.SmartCard, uid));
    }

    protected void notifyRetry() {
        log.info("Notify retry");
        IdentifierNotifier.notifyError();
    }
}
