/*
 * Decodes barcodes that the scanner types as Alt-code sequences: each left Alt press (key code 56)
 * starts a character whose decimal value is typed on numeric keypad keys. The first Alt press of a
 * scan tells listeners scanning began and starts a thread that waits until a 3-second check finds
 * no new Alt press. That thread then passes the collected presses to handleResult, which builds
 * bytes, decodes them as cp1251 and delivers the text on the AWT event thread. The three static
 * fields are shared by every instance.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.newland;

import java.awt.EventQueue;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.InputEvent;
import ru.torteza.hardware.device.scanner.keyboard.event.evdev.InputListener;

public class NewlandInputListener implements InputListener {

    /**
     * Keypad key codes mapped to the digit each adds to the current character value.
     */
    private final Map<Short, Integer> km = new HashMap<Short, Integer>();
    /**
     * True while presses are collected for the current scan; cleared under the events lock when
     * the thread takes its snapshot.
     */
    private volatile boolean add;
    /**
     * Latest Alt press; the waiting thread compares it by reference with tempInputEvent to tell
     * whether typing has stopped.
     */
    private static InputEvent localInputEvent;
    private static InputEvent tempInputEvent;
    private static boolean checkingEvent = true;
    private final java.util.List<InputEvent> events = new ArrayList<InputEvent>();    
    private final Set<BarcodeScannerListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<BarcodeScannerListener, Boolean>());
    private BarcodeActivityListener activityListener;
    private final Logger log;
    /**
     * True when no scan is running; only the Alt press that finds it true starts a waiting thread,
     * and notifyData sets it back.
     */
    private boolean sendEventOut = true;

    private static void setCheckingEvent(boolean checking) {
        NewlandInputListener.checkingEvent = checking;
    }

    private static boolean getCheckingEvent() {
        return checkingEvent;
    }

    private static void setLocalInputEvent(InputEvent inputEvent) {
        NewlandInputListener.localInputEvent = inputEvent;
    }

    private static InputEvent getLocalInputEvent() {
        return NewlandInputListener.localInputEvent;
    }

    private static void setTempInputEvent(InputEvent inputEvent) {
        NewlandInputListener.tempInputEvent = inputEvent;
    }

    private static InputEvent getTempInputEvent() {
        return NewlandInputListener.tempInputEvent;
    }

    public NewlandInputListener() {
        km.put((short) 82, 0);             // NUM 0
        km.put((short) 79, 1);             // NUM 1
        km.put((short) 80, 2);             // NUM 2
        km.put((short) 81, 3);             // NUM 3
        km.put((short) 75, 4);             // NUM 4
        km.put((short) 76, 5);             // NUM 5
        km.put((short) 77, 6);             // NUM 6
        km.put((short) 71, 7);             // NUM 7
        km.put((short) 72, 8);             // NUM 8
        km.put((short) 73, 9);             // NUM 9
        log = Logger.getLogger("barcode");
    }

    @Override
    public void addListener(BarcodeScannerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(BarcodeScannerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
        this.activityListener = listener;
    }

    @Override
    public void event(InputEvent e) {
        if (e == null)
            return;
        // Type 1 with value 1 is a key press in the Linux input event codes, so releases and
        // repeats are ignored here and below.
        if (e.getType() == 1 && e.getCode() == 56 && e.getValue() == 1) { // Event key 56 pressed down
            setLocalInputEvent(e);
            
            if (sendEventOut == true) {
                if (!listeners.isEmpty()) {
                    for (final BarcodeScannerListener listener : listeners) {
                        listener.scanningProcess(true);
                    }
                }

                // Loops until eventValueChecker sees no newer Alt press, resets the flag for the
                // next scan, then takes and clears the collected events and decodes them off the
                // input thread.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        log.trace("Check - new event == local event?");
                        while (getCheckingEvent()) {
                            log.trace("Yes, check true");
                            try {
                                eventValueChecker();
                            } catch (InterruptedException e) {
                                // Restores the interrupt status so it is not lost, then logs.
                                java.lang.Thread.currentThread().interrupt();
                                log.error(e);
                            }
                        }
                        log.trace("Stop check");
                        setCheckingEvent(true);
                        log.trace("Send data in handleResult");
                        List<InputEvent> collected;
                        synchronized (events) {
                            collected = new ArrayList<InputEvent>(events);
                            events.clear();
                            add = false;
                        }
                        handleResult(collected);
                        log.trace("End thread block");
                    }
                });
                t.start();
            }
            sendEventOut = false;
            add = true;
        }
        if (add) {
            if (e.getType() == 1 && e.getValue() == 1) {
                synchronized (events) {
                    // Rechecked under the lock so a press arriving after the snapshot is not kept
                    // for a finished scan.
                    if (add)
                        events.add(e);
                }
                if (activityListener != null)
                    activityListener.onScannerActivity();
            }
        }
        
    }

    /**
     * For Alt, KP4, KP9, Alt, KP5, KP0 the first Alt only marks the start, 4 and 9 give 49, the
     * second Alt stores 49, 5 and 0 give 50, and the final add stores 50, so bytes 49 and 50
     * decode to "12". Keys outside the map are skipped.
     */
    public void handleResult(List<InputEvent> result) {
        boolean first = true;
        List<Byte> res = new ArrayList<Byte>();
        int k = 0;
        log.trace("handleResult - into");
        log.trace("result.size = " + result.size());
        for (InputEvent e : result) {
            if (e.getCode() == 56) {
                log.trace("e == KEY_LEFTALT");
                if (!first) {
                    log.trace(e + "!first, res.add");
                    // Only the low byte is kept, so a value of 300 becomes 44.
                    res.add((byte)(k & 0xff));
                }
                first = false;
                k = 0;
                continue;
            } else {
                log.trace(e + "e != KEY_LEFTALT");
            }
            Integer r = km.get(e.getCode());
            if (r == null) {
                log.trace("r==null, event = " + e);
                continue;
            } else {
                log.trace("r!= null");
            }
            k = k * 10 + r;
        }
        log.trace("Block send data");
        // The last character has no trailing Alt, so it is stored here; an empty list still yields
        // one zero byte.
        res.add((byte)(k & 0xff));
        try {
            byte[] arr = new byte[res.size()];
            for (int i = 0; i < res.size(); i++) {
                arr[i] = res.get(i);
            }
            log.trace("Build array data");
            String data = new String(arr, "cp1251");
            // Line feeds and carriage returns are removed from the decoded text.
            data = data.replaceAll(new String(new byte[]{0xa}), "");
            data = data.replaceAll(new String(new byte[]{0xd}), "");
            notifyData(data);
        } catch (UnsupportedEncodingException ex) {
            log.error("Error when read data: " + ex.getMessage());
        }
    }

    private void notifyData(final String data) {
        log.info("Notify data: " + data);
        if (!listeners.isEmpty()) {
            // Each listener is first told scanning ended and then given the data.
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    for (BarcodeScannerListener listener : listeners) {
                        listener.scanningProcess(false);
                        listener.onData(data);
                    }
                }
            });
        }
        // Set even with no listeners so the next Alt press can start a new scan.
        sendEventOut = true;
    }

    /**
     * If the latest Alt press is the object seen on the last call, it stops the loop; otherwise it
     * records that press and sleeps 3 seconds, so a scan ends roughly 3 to 6 seconds after its
     * last Alt press.
     */
    private void eventValueChecker() throws InterruptedException {
        if (getLocalInputEvent() == getTempInputEvent()) {
            log.trace("Local event = temp event, set flag check event false");
            setCheckingEvent(false);
        } else {
            log.trace("Local event != temp event, temp event = local event, delay...");
            setTempInputEvent(NewlandInputListener.getLocalInputEvent());
            Thread.sleep(3000);
        }
    }
}
