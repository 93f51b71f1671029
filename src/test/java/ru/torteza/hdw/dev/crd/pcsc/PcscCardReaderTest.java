package ru.torteza.hdw.dev.crd.pcsc;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class PcscCardReaderTest {

    @Test
    void interruptDuringThePauseStopsTheReaderThread() throws Exception {
        CardTerminal terminal = new CardTerminal() {
            @Override
            public String getName() {
                return "test";
            }

            @Override
            public Card connect(String protocol) throws CardException {
                throw new CardException("No card");
            }

            @Override
            public boolean isCardPresent() {
                return false;
            }

            @Override
            public boolean waitForCardPresent(long timeout) {
                return false;
            }

            @Override
            public boolean waitForCardAbsent(long timeout) {
                return true;
            }
        };
        PcscCardReader reader = new PcscCardReader(terminal, LoggerFactory.getLogger("test"));
        Thread thread = new Thread(reader::runLoop);
        thread.setDaemon(true);
        thread.start();
        Thread.sleep(300);
        thread.interrupt();
        thread.join(3000);
        assertFalse(thread.isAlive());
    }
}
