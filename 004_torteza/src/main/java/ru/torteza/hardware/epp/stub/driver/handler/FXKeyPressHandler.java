/*
 * Drives one open-keypad session: run() shows the stub window, routes its button presses, blocks
 * in the inherited countdown, then detaches the callback and hides the window. Nothing here calls
 * finish(), so a session ends only when the countdown runs out or the thread is interrupted. With
 * a timeout of zero or less it lasts until interruption. Each recognised press restarts the
 * countdown, which makes it an inactivity limit.
 */
package ru.torteza.hardware.epp.stub.driver.handler;

import org.apache.log4j.Logger;

import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.dev.epp.EntryListener;

/**
 * Forwards stub keypad presses to an EntryListener. Digits go to the listener directly on the FX
 * thread. Other keys are queued on the bus as special codes: CONFIRM 0, CANCEL 1, CORRECT 2, space
 * 3, "." 4, "00" 5.
 */
public class FXKeyPressHandler extends BaseHandler implements Handler {

    private final EntryListener listener;
    private final TaskWorker bus;
    private final Logger log;
    private final StubApp stubApp;

    public FXKeyPressHandler(TaskWorker bus, EntryListener listener, Logger log, int timeout, StubApp stubApp) {
        super(timeout);
        this.bus = bus;
        this.listener = listener;
        this.log = log;
        this.stubApp = stubApp;
    }

    private void notifySpec(int key) {
        // Special keys go through the bus, so listener.onCode runs on the bus worker rather than
        // on the thread that delivered the press.
        bus.submit(new KeyPressRunner(key));
    }

    @Override
    public void run() {
        stubApp.showApp();
        stubApp.setListener(new StubApp.ButtonEvent() {
            char[] buf = new char[20];
            int len = 0;
            @Override
            public void onButton(String id) {
                // Any id not matched below is ignored and does not restart the countdown.
                switch (id) {
                    case "0":
                    case "1":
                    case "2":
                    case "3":
                    case "4":
                    case "5":
                    case "6":
                    case "7":
                    case "8":
                    case "9":
                        listener.onChar(id.charAt(0));
                        reset();
                        break;
                    case "CORRECT":
                        notifySpec(2);
                        reset();
                        break;
                    case "CONFIRM":
                        notifySpec(0);
                        reset();
                        break;

                    case "CANCEL":
                        notifySpec(1);
                        reset();
                        break;
                    case ".":
                        notifySpec(4);
                        reset();
                        break;
                    case " ":
                        notifySpec(3);
                        reset();
                        break;
                    case "00":
                        notifySpec(5);
                        reset();
                        break;
                }
            }
        });

        log.info("Start key press handler");

        log.info("Set open mode");
        // The timeout action is empty, so expiry ends the session without sending any event to the
        // listener.
        wait(new Runnable() {
            @Override
            public void run() {
            }
        });

        log.info("Key press handler done");

        log.info("Key press 'process' finish");

        // Detaching before hiding means presses after run() returns no longer reach this handler's
        // listener.
        stubApp.setListener(null);
        stubApp.hideApp();
    }


    private class KeyPressRunner implements Runnable {

        private final int key;

        public KeyPressRunner(int key) {
            this.key = key;
        }

        @Override
        public void run() {
            listener.onCode(key);
        }

        @Override
        public String toString() {
            return "KeyPressRunner{"
                    + "key=" + key
                    + '}';
        }
    }
}
