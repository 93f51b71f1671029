/*
 * Uses the same key flow as the pin block handler, but sends the entered digits as plain text to
 * the request's TextEntryListener through onText instead of encrypting them. run() shows the stub
 * window, installs a button callback and blocks in the inherited countdown. The wait ends when a
 * length match, CONFIRM or CANCEL calls finish(), or when the countdown expires. Errors go to
 * onProgress: 1 on timeout, 2 on cancel or an empty confirm.
 */
package ru.torteza.hardware.epp.stub.driver.handler;

import org.apache.log4j.Logger;

import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.dev.epp.TextEntryListener;
import ru.torteza.hdw.dev.epp.ListenerHolder;

public class FXPlainPinHandler extends BaseHandler implements Handler {
    
    private final TaskWorker bus;
    private final int comleteLen;
    private final Logger log;
    private final TextEntryListener listener;
    private final StubApp stubApp;
    
    /**
     * The listener is read from the holder once here, and that captured instance receives every
     * later event.
     */
    public FXPlainPinHandler(TaskWorker bus, ListenerHolder request, int comleteLen, int timeout, Logger log, StubApp stubApp) {
        super(timeout);
        this.bus = bus;
        this.comleteLen = comleteLen;
        this.log = log;
        listener = request.getListener();
        this.stubApp = stubApp;
    }
    
    private void notifyError(int error) {
        bus.submit(new ErrorRunner(error));
    }
    
    private void notifySpec(int key) {
        bus.submit(new KeyPressRunner(key));
    }
    
    private void notifyPlain(String plain) {
        bus.submit(new PlainRunner(plain));
    }
    
    @Override
    public void run() {
        stubApp.showApp();
        stubApp.setListener(new StubApp.ButtonEvent() {
            char[] buf = new char[20];
            int len = 0;
            
            @Override
            public void onButton(String id) {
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
                        reset();
                        // Only a mask character is echoed; the digits stay in buf until they are
                        // sent as one string.
                        listener.onChar('*');
                        buf[len++] = id.charAt(0);
                        // For example, comleteLen 4 sends the text after the fourth digit and ends
                        // the session, while comleteLen 0 waits for CONFIRM.
                        if (comleteLen > 0 && len == comleteLen) {
                            notifyPlain(new String(buf, 0, len));
                            finish();
                        }
                        break;
                    case "CORRECT":
                        // CORRECT removes the last buffered digit if there is one, always sends
                        // code 2, then restarts the countdown.
                        if (len > 0) {
                            len--;
                        }
                        notifySpec(2);
                        reset();
                        break;
                    case "CONFIRM":
                        // An empty buffer on CONFIRM is reported like a cancel, with code 2.
                        if (len > 0) {
                            notifyPlain(new String(buf, 0, len));
                        } else {
                            notifyError(2);
                        }
                        finish();
                        break;
                    case "CANCEL":
                        notifyError(2);
                        finish();
                        break;
                }
            }
        });
        
        log.info("Start open pin handler");
        // Expiry after timeout seconds with no digit or CORRECT press sends code 1, and the text
        // is not sent.
        wait(new Runnable() {
            @Override
            public void run() {
                notifyError(1);
            }
        });
        log.info("Open pin handler 'process' finish");
        
        // Detaching first means presses after the session no longer reach this handler's buffer.
        stubApp.setListener(null);
        stubApp.hideApp();
        
    }
    
    private class ErrorRunner implements Runnable {
        
        private final int error;
        
        public ErrorRunner(int error) {
            this.error = error;
        }
        
        @Override
        public void run() {
            listener.onProgress(error);
        }
        
        @Override
        public String toString() {
            return "ErrorRunner{"
                    + "error=" + error
                    + '}';
        }
        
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
    
    /**
     * Carries the finished text to onText on the bus worker thread.
     */
    private class PlainRunner implements Runnable {
        
        private final String plain;
        
        public PlainRunner(String plain) {
            this.plain = plain;
        }
        
        @Override
        public void run() {
            listener.onText(plain);
        }
        
        @Override
        public String toString() {
            return "PlainRunner{"
                    + "plain=" + plain + '}';
        }
    }
}
