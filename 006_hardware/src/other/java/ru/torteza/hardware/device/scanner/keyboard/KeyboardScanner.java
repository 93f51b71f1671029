/*
 * Treats keyboard input to this Java application as scanner output. The constructor installs a
 * global AWT key dispatcher, pressed keys are buffered as characters, and Enter turns the buffer
 * into a string that is delivered to every listener on the event dispatch thread. The dispatcher
 * always returns false, so the keys still reach the focused component.
 */
package ru.torteza.hardware.device.scanner.keyboard;

import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;

public class KeyboardScanner extends BarcodeScanner {

    private Set<BarcodeScannerListener> listeners;
    private BarcodeActivityListener activityListener;
    private char buffer[];
    private int index;
    private Logger log;

    public KeyboardScanner(BarcodeScannerOptions options, DeviceInfoListener listener) {
        if (options == null) {
            throw new NullPointerException("Options not specify");
        }
        if (listener == null) {
            throw new NullPointerException("Listener not specify");
        }

        listeners = Collections.newSetFromMap(new ConcurrentHashMap<BarcodeScannerListener, Boolean>());
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addKeyEventDispatcher(new LocalKeyEventDispatcher());
        // Fixed 2000-char buffer. addSymbol wraps the index, so after exactly 2000 characters
        // without Enter the index is 0 and Enter delivers an empty string; after 2001 characters
        // it delivers only the last one.
        buffer = new char[2000];
        listener.onDeviceInfo(new DeviceInfo(DeviceType.KeyboardScanner));
        log = Logger.getLogger("barcode");
        // Stops barcode log lines from also going to parent appenders; this changes the shared
        // logger named barcode.
        log.setAdditivity(false);
        log.info("Device type: " + DeviceType.KeyboardScanner);

    }

    @Override
    public synchronized void addListener(BarcodeScannerListener listener) {
        listeners.add(listener);
        // Adding a listener discards any partly typed barcode.
        index = 0;
    }

    private synchronized void notifyData() {
        // With no listeners the index is not reset, so characters keep accumulating and wrapping
        // until a listener is added.
        if (!listeners.isEmpty()) {
            // The string is copied here, under the lock and before the index reset; the later
            // runnable uses only this copy.
            final String data = new String(buffer, 0, index);
            index = 0;
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    log.debug("Notify: " + data);
                    for (BarcodeScannerListener listener : listeners) {
                        listener.onData(data);
                    }
                }
            });
        }
    }

    private synchronized void addSymbol(char symbol) {

        buffer[index] = symbol;
        index = (index + 1) % 2000;

    }

    @Override
    public void setActivityListener(BarcodeActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    private class LocalKeyEventDispatcher implements KeyEventDispatcher {

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            // KEY_TYPED events carry an unknown location, so only pressed and released events are
            // examined, and each key is counted once, on press.
            if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_UNKNOWN) {
                return false;
            }

            // Enter completes the barcode, other defined characters are buffered
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                if (activityListener != null) {
                    activityListener.onScannerActivity();
                }
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    notifyData();
                } else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    addSymbol(e.getKeyChar());
                }
            }

            return false;
        }
    }

    @Override
    public void removeListener(BarcodeScannerListener listener) {
       listeners.remove(listener);
    }
    
    
}
