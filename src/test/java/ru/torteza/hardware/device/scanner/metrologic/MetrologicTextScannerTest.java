/*
 * Runs a MetrologicTextScanner on its own thread against a pseudo-terminal, writes text to the
 * other side and checks what its listener receives, one string per terminated scan. Both tests go
 * through scans, which skips the test when the native port library is not built.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScannerOptions;
import ru.torteza.io.Pty;
import ru.torteza.io.serial.SerialPort;

class MetrologicTextScannerTest {

    @Test
    void theListenerGetsTheScan() throws Exception {
        // This scan ends with LF alone, and its UTF-8 Cyrillic text must arrive whole.
        assertEquals(List.of("4607001 Молоко"), scans("4607001 Молоко\n", 1));
    }

    @Test
    void scansReadTogetherReachTheListenerOneByOne() throws Exception {
        // Three CR LF ended scans written in one go must come out as three separate strings, with
        // the terminators removed.
        assertEquals(List.of("ab", "cd", "efghijkl"), scans("ab\r\ncd\r\nefghijkl\r\n", 3));
    }

    /** What the scanner's listener gets (at most n reads) when the text is written on its pty at once. */
    private static List<String> scans(String written, int n) throws Exception {
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        try (Pty pty = new Pty()) {
            MetrologicTextScanner scanner = new MetrologicTextScanner(new SerialPort(pty.name()), new ScannerOptions(), info -> { });
            BlockingQueue<String> scans = new LinkedBlockingQueue<>();
            scanner.addListener(new ScanDataListener() {
                public void onData(String data) { scans.add(data); }
                public void onStatus(boolean status) { }
            });
            Thread t = new Thread(scanner);
            t.start();
            try {
                // Gives the scanner thread time to open the port and start reading before anything
                // is written.
                Thread.sleep(300);
                pty.write(written.getBytes(StandardCharsets.UTF_8));
                List<String> got = new ArrayList<>();
                // Stops after n scans or when 5 seconds pass without one, so a missing scan shows
                // up as a shorter list instead of a hang.
                for (String scan; got.size() < n && (scan = scans.poll(5, TimeUnit.SECONDS)) != null; ) {
                    got.add(scan);
                }
                return got;
            } finally {
                // The scanner thread is stopped by interruption; join waits up to 2 seconds for it
                // before the try-with-resources closes the pty.
                t.interrupt();
                t.join(2000);
            }
        }
    }
}
