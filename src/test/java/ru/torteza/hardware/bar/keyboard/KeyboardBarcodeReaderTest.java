/*
 * Feeds characters one by one to the reader's scan listener and waits for the finished barcode on
 * a queue. The reader's first thread has to be started for anything to be delivered, and it is
 * interrupted in finally. The trailing line end is not part of the result.
 */
package ru.torteza.hardware.bar.keyboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class KeyboardBarcodeReaderTest {

    /** Characters typed by the scanner up to the line end reach the listeners as one barcode. */
    @Test
    void typedCharactersBecomeTheBarcode() throws Exception {
        KeyboardBarcodeReader reader = new KeyboardBarcodeReader("keyboard", null, null,
                LoggerFactory.getLogger("test"));
        BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
        reader.addListener(barcodes::add);
        Thread thread = reader.getThreads().get(0);
        thread.start();
        try {
            for (char c : "4601234567890\n".toCharArray()) {
                // Each character goes to onScan separately, as a keyboard scanner would type them,
                // with the newline last.
                reader.getScanListener().onScan(c);
            }
            // poll waits at most five seconds and gives null, which fails the assertion, if
            // nothing is delivered.
            assertEquals("4601234567890", barcodes.poll(5, TimeUnit.SECONDS));
        } finally {
            thread.interrupt();
        }
    }
}
