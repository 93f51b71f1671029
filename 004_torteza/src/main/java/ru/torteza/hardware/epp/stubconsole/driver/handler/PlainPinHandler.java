/*
 * Reads a PIN from standard input and hands the typed digits, unencrypted, as a string to the
 * holder's TextEntryListener. Polling every 100 ms, it buffers up to 20 digits, drops the last one
 * on backspace, and stops on Enter, Esc, a read failure or the timeout. Each digit is echoed to
 * onChar as '*' on the polling thread. The text, the backspace code and error codes are queued on
 * the TaskWorker as PlainRunner, KeyPressRunner and ErrorRunner tasks.
 */
package ru.torteza.hardware.epp.stubconsole.driver.handler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import ru.torteza.hardware.epp.stub.driver.handler.Handler;
import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.dev.epp.TextEntryListener;
import ru.torteza.hdw.dev.epp.ListenerHolder;

public class PlainPinHandler implements Handler {
    private final TaskWorker bus;
    private final ListenerHolder request;
    private final int comleteLen;
    private final int timeout;
    private final Logger log;
    /**
     * Taken once from the holder in the constructor; the echo and every runner use it.
     */
    private final TextEntryListener listener;
    private boolean complete = false;

    public PlainPinHandler(
            TaskWorker bus,
            ListenerHolder request,
            int comleteLen,
            int timeout,
            Logger log) {

        this.bus = bus;
        this.request = request;
        this.comleteLen = comleteLen;
        this.timeout = timeout;
        this.log = log;
        this.listener = request.getListener();

    }

    /**
     * @param error код ошибки
     */
    private void notifyError(int error) {
        bus.submit(new ErrorRunner(error));
    }

    private void notifySpec(int key) {
        bus.submit(new KeyPressRunner(key));
    }

    private void notifyPlain(String plain) {
        bus.submit(new PlainRunner(plain));
    }


    /**
     * Only masks: each digit shows as '*', and the keys run acts on are ignored here, so onChar
     * never sees real digits.
     */
    private void notifyKeys(byte[] data) {
        if (data == null || data.length == 0 || listener == null)
            return;
        for (byte b : data) {
            char c = (char) b;
            if (Character.isDigit(c)) {
                listener.onChar('*');
            } else if (c == '.' ||
                    (int) c == 27 ||
                    c == '\b' ||
                    c == ' ' ||
                    c == '\n') {
                // do nothing
            } else {
                log.error("Unknown character: " + b + ", " + c);
            }
        }
    }

    @Override
    public void run() {

        log.info("Start open pin handler");

        log.info("Введите ПИН:");

        try {
            // Counts 100 ms ticks; a timeout of 15 allows 150 passes, then error 1. Zero or less
            // never expires.
            int counter = timeout * 10; // sec
            InputStream is = System.in;
            // Digits past the 20th are echoed but not stored.
            char[] buf = new char[20];
            int len = 0;
            for (; !Thread.currentThread().isInterrupted(); ) {
                try {
                    if (is.available() > 0) {
                        int read = is.read();
                        notifyKeys(new byte[] {(byte) (read & 0xff)}); // cut to byte
                        char c = (char) read;
                        if (Character.isDigit(c)) {
                            if (len < buf.length)
                                buf[len++] = c;
                        } else if (c == ((char) 27)) {
                            // Esc aborts with progress code 2 and sends no text.
                            notifyError(2);
                            break;
                        } else if (c == '\b') {
                            if (len > 0)
                                --len;
                            // Backspace on an empty buffer still reports code 2 to onCode.
                            notifySpec(2);
                        } else if (c == '\n') {
                            // Enter with no digits ends entry like Esc, with code 2.
                            if (len > 0) {
                                // Only digits reach the buffer, so the text has 1 to 20 digits;
                                // for example keys 1, 2, backspace, 3, Enter give "13".
                                notifyPlain(new String(buf, 0, len));
                                break;
                            } else {
                                notifyError(2);
                                break;
                            }
                        }
                    }
                } catch (IOException ex) {
                    // A read failure ends entry with code 4, unlike timeout (1) or cancel (2).
                    notifyError(4);
                    log.error("error:" + ex.getMessage(), ex);
                    break;
                }
                if (timeout > 0 && --counter == 0) {
                    notifyError(1);
                    break;
                }
                Thread.sleep(100L);
            }

            // Set even after an error or timeout; only an interrupted sleep skips it.
            complete = true;

            log.info("Open pin handler 'process' finish");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    /**
     * Delivers an error code through onProgress when the worker runs the task.
     */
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
            return "ErrorRunner{" +
                    "error=" + error +
                    '}';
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
            return "KeyPressRunner{" +
                    "key=" + key +
                    '}';
        }
    }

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
            return "PlainRunner{" +
                    "plain=" + plain +
                    '}';
        }
    }
}
