/*
 * Polls standard input every 100 ms and turns each byte into a keypad event until Enter, Esc, the
 * timeout or an interrupt ends the loop. Digits go to the listener directly on the polling thread.
 * The special keys are wrapped in KeyPressRunner tasks and handed to the TaskWorker, so their
 * onCode calls run wherever that worker runs them. isComplete reports whether run has reached its
 * end.
 */
package ru.torteza.hardware.epp.stubconsole.driver.handler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import ru.torteza.hardware.epp.stub.driver.handler.Handler;
import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.dev.epp.EntryListener;

public class KeyPressHandler implements Handler {
    private final EntryListener listener;
    private final TaskWorker bus;
    private final Logger log;
    /**
     * Seconds to wait; zero or less means polling goes on until Enter, Esc or an interrupt.
     */
    private final int timeout;
    private boolean complete;

    public KeyPressHandler(TaskWorker bus, EntryListener listener, Logger log, int timeout) {
        this.bus = bus;
        this.listener = listener;
        this.log = log;
        this.timeout = timeout;
    }

    /**
     * Maps each byte: digits pass straight to onChar, and Enter, Esc, backspace, space and '.'
     * become codes 0, 1, 2, 3 and 4 for onCode; anything else is only logged.
     */
    private void notifyKeys(byte[] data) {
		if (data == null || data.length == 0 || listener == null)
			return;
		for (byte b : data) {
            char c = (char) b;
            if (Character.isDigit(c)) {
                listener.onChar(c);
            } else if (c == '.') {
                notifySpec(4);
            } else if (b == ((char) 27)) {
                notifySpec(1);
            } else if (c == '\b') {
                notifySpec(2);
            } else if (c == ' ') {
                notifySpec(3);
			} else if (c == '\n') {
				notifySpec(0);
			} else {
				log.error("Unknown character: " + b + ", " + c);
			}
		}
	}

    private void notifySpec(int key) {
        bus.submit(new KeyPressRunner(key));
    }

    @Override
    public void run() {
        try {
            log.info("Start key press handler");

            log.info("Set open mode");

			// Counts 100 ms ticks, so a timeout of 30 gives 300 passes; it drops on every pass,
			// whether or not a key arrived.
			int counter = timeout * 10; /*sec*/
			for (InputStream is = System.in; !Thread.currentThread().isInterrupted();) {
				try {
					if (is.available() > 0) {
						int read = is.read();
						notifyKeys(new byte[] {(byte) (read & 0xff)}); // cut to byte
						if (read == '\n' || read == 27)
							break; // нажата ENTER или ESC
					}
				} catch (IOException ex) {
					// A read failure is logged and polling carries on rather than ending the
					// handler.
					log.error("error:" + ex.getMessage(), ex);
				}
				if (timeout > 0 && --counter == 0)
					break;
				Thread.sleep(100L);
			}

			log.info("Key press handler done");

            // Reached after Enter, Esc, timeout or the interrupt flag, but skipped when sleep is
            // interrupted, since the catch below bypasses it.
            complete = true;

			log.info("Key press 'process' finish");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the exception cleared, so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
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
}
