/*
 * Builds barcodes from characters pushed in through the scan listener rather than read from the
 * port. The listener collects characters into a shared buffer. On a newline, or after 1500 ms
 * without input, it queues the buffered text as one piece. The reader thread takes pieces from
 * that queue, joins consecutive ones with newlines, and notifies listeners once no new characters
 * have arrived within 30 ms after a piece.
 */
package ru.torteza.hardware.bar.keyboard;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

import ru.torteza.hardware.bar.AbstractBarcodeReader;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.hdw.dev.barcode.ScanListener2;
import ru.torteza.io.serial.SerialPort;

final class KeyboardBarcodeReader extends AbstractBarcodeReader {

    
    private static final long timeoutMs = 1500;
    private static final long pieceDelayMs = 30;

    private final Logger log;
    private final char[] buffer;
    private final BlockingQueue<String> pieces = new LinkedBlockingQueue<>();
    private final ScanListener2 handler;
    
    private int length;
    private boolean ready;

    public KeyboardBarcodeReader(String type, SerialPort port, BarcodeScannerOptions options, Logger log) {
        super(type, port, options, log);
        this.log = log;
        buffer = new char[2_000]; 
        handler = new TimeoutCharHandler();
        ready = true;
    }
    
    
    @Override
    public final void run() {
        log.info("Start thread");        
        // send connected device info
        updateInfo(createDeviceInfo());
        setStateCode(0);
        StringBuilder sb = null; // буфер сборки записи
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // 1. берем запись из очереди
                String data = pieces.take();
                log.info("Get piece: {}", data);
                // составляем цельный баркод
                if (sb == null) {
                    sb = new StringBuilder(data);
                } else {
                    sb.append('\n').append(data);
                }
                // 2. ждем ее выкладывания
                Thread.sleep(pieceDelayMs);
                // Example: input "AB\nCD\n" typed quickly queues "AB". If "C" is already in the
                // buffer after the 30 ms wait, length is non-zero and "AB" is held. The next piece
                // makes "AB\nCD", which is notified once the buffer stays empty.
                if (length == 0) {
                    // если ничего нет, значит следующий код не пришел в течение таймаута. заканчиваем писать
                    notifyListeners(sb.toString());
                    sb = null;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }

    @Override
    public final ScanListener2 getScanListener() {
        return handler;
    }

    
    // обработчик сканирования с таймаутом закрытия записи
    final class TimeoutCharHandler implements ScanListener2 {
        
        final class TimeoutTask extends TimerTask {
            @Override
            public final void run() {
                log.info("Timeout cancel, send \\n");
                // Injects a newline, so a piece with no terminator is still flushed through the
                // same path.
                onScan((char) 0x0A);
            }
        }        
        
        private final Timer timer = new Timer(true); // демон
        private TimerTask timeoutTask; // задача таймера
        
        @Override
        public synchronized final void onScan(char chr) {
            // Both the caller and the timer thread call this, hence synchronized. Any pending
            // timeout is dropped, so the 1500 ms count restarts with each character and stops
            // after a newline.
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            if (chr != (char) 0x0A) {
                buffer[length++] = chr;
                timeoutTask = new TimeoutTask();
                timer.schedule(timeoutTask, timeoutMs);
                return;
            }
            // On a newline the collected characters become one piece. length returns to zero,
            // which the reader thread reads as no new input.
            String data = new String(buffer, 0, length);
            log.debug("Data: {}", data);
            length = 0;
            Arrays.fill(buffer, '\0');
            pieces.add(data);
            ready = true;
        }
        
    }
    
}
