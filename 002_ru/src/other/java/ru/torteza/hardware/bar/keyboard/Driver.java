package ru.torteza.hardware.bar.keyboard;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

import ru.torteza.hardware.bar.BaseDriver;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.Control;
import ru.torteza.io.serial.SerialPort;

class Driver extends BaseDriver {

    private static final long THRESHOLD = 30;
    private static final long STOP_THRESHOLD = 1500;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    private final char[] buffer;
    private int index;
    private final Control control;
    private final Logger log;
    private boolean wait;

    public Driver(String type, SerialPort port, BarOptions options, Logger log) {
        super(type, port, options, log);
        this.log = log;
        this.buffer = new char[2000];
        this.control = new LocalScannerControl();
        this.wait = true;
    }

    @Override
    public void run() {
        log.info("Start thread");
        updateDeviceInfo(createDeviceInfo());
        updateState(0);
        StringBuilder sb = null;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                String data = queue.take();
                log.info("Get piece: {}", data);
                if (sb == null) {
                    sb = new StringBuilder(data);
                } else {
                    sb.append('\n').append(data);
                }
                // Give the next line a moment to start; pieces are joined while input continues
                Thread.sleep(THRESHOLD);
                if (index == 0) {
                    notifyBarcode(sb.toString());
                    sb = null;
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }

    @Override
    public Control getControl() {
        return control;
    }

    private class LocalScannerControl implements Control {

        private final Timer stopTimer = new Timer(true);
        private TimerTask lastTimeTask;

        @Override
        public synchronized void onSymbol(char symbol) {
            if (lastTimeTask != null) {
                lastTimeTask.cancel();
            }
            switch (symbol) {
                case '\n':
                case '\r':
                    String data = new String(buffer, 0, index);
                    log.debug("Data: {}", data);
                    index = 0;
                    Arrays.fill(buffer, '\u0000');
                    queue.add(data);
                    wait = true;
                    break;
                default:
                    if (wait) {
                        log.info("Begin barcode");
                        wait = false;
                    }
                    log.debug("add symbol: {}", symbol);
                    buffer[index] = symbol;
                    index = (index + 1) % 2000;
                    stopTimer.schedule(lastTimeTask = new ScannerTimerTask(), STOP_THRESHOLD);
            }
        }

        private class ScannerTimerTask extends TimerTask {

            @Override
            public void run() {
                log.info("Timeout cancel, send \\n");
                onSymbol('\n');
            }
        }
    }
}
