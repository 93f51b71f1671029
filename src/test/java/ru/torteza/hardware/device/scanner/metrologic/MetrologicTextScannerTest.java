package ru.torteza.hardware.device.scanner.metrologic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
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
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        try (Pty pty = new Pty()) {
            MetrologicTextScanner scanner = new MetrologicTextScanner(new SerialPort(pty.name()), new ScannerOptions(), info -> { });
            CompletableFuture<String> scan = new CompletableFuture<>();
            scanner.addListener(new ScanDataListener() {
                public void onData(String data) { scan.complete(data); }
                public void onStatus(boolean status) { }
            });
            Thread t = new Thread(scanner);
            t.start();
            try {
                Thread.sleep(300);
                pty.write("4607001 Молоко\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("4607001 Молоко", scan.get(5, TimeUnit.SECONDS));
            } finally {
                t.interrupt();
                t.join(2000);
            }
        }
    }
}
