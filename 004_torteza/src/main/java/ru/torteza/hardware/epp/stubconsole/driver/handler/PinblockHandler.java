/*
 * Collects a PIN typed on standard input, masks its echo, and on Enter turns it into an encrypted
 * PIN block that is passed to the request's PinEntryListener. Input is polled every 100 ms: digits
 * are buffered and backspace removes the last one. Esc, an empty Enter, a read failure or the
 * timeout end the loop with an error code instead. Every listener callback except the masked echo
 * is queued on the TaskWorker as an ErrorRunner, KeyPressRunner or PinBlockRunner, so results
 * arrive through that worker rather than on the polling thread.
 */
package ru.torteza.hardware.epp.stubconsole.driver.handler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import ru.torteza.crypto.DesHelper;
import ru.torteza.hardware.epp.stub.driver.handler.Handler;
import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.dev.epp.PinEntryListener;
import ru.torteza.hdw.dev.epp.PinRequest;
import ru.torteza.utils.ByteUtils;

public class PinblockHandler implements Handler {
	/**
	 * Key for the PIN block; an 8-byte key selects encryptEcb, any other length encryptEdeEcb.
	 */
	private final byte[] pwk;

	private final TaskWorker bus;
    private final PinRequest request;
    private final int comleteLen;
    private final int timeout;
    private final Logger log;
    private final PinEntryListener listener;
    private boolean complete = false;

    public PinblockHandler(
            TaskWorker bus,
			byte[] masterXorPwk,
            PinRequest request,
            int comleteLen,
            int timeout,
            Logger log) {
		
        this.bus = bus;
        this.request = request;
        this.comleteLen = comleteLen;
        this.timeout = timeout;
        this.log = log;
        // The listener is read from the request once here and shared by the echo and every runner.
        this.listener = request.getListener();

		pwk = masterXorPwk;
    }

	/**
	 * @param error код ошибки
	 */
	private void notifyError (int error) {
		bus.submit(new ErrorRunner(error));
	}

    private void notifySpec(int key) {
        bus.submit(new KeyPressRunner(key));
    }

    private void notifyPinblock(byte[] pb) {
        bus.submit(new PinBlockRunner(pb));
    }

    /**
     * Echoes each digit as '*', so the real digits never reach onChar; the control keys that run
     * acts on are skipped silently here.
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

		log.info("Start pinblock handler");

		log.info("Введите ПИН:");

		try {
			// Ticks of 100 ms: a timeout of 20 allows 200 passes before error 1; zero or less
			// never expires.
			int counter = timeout * 10; // sec
			InputStream is = System.in;
			// Holds at most 20 digits; further digits are still echoed but not stored.
			final char[] buf = new char[20];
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
							// Esc cancels with progress code 2 and no block is built.
							notifyError(2);
							break;
						} else if (c == '\b') {
							if (len > 0)
								--len;
							// Backspace on an empty buffer still reports code 2 to onCode.
							notifySpec(2);
						} else if (c == '\n') {
							if (len > 0) {
								// The PAN must have at least 15 characters, or substring throws.
								final String card_pan = request.getPan();
								final String card_pin = new String(buf, 0, len);
								// Takes PAN characters 3 to 14, twelve digits, and prefixes four
								// zeros to make 16 hex digits, that is 8 bytes.
								final byte[] pan = ByteUtils.convertFromHex("0000" + card_pan.substring(3, 15));
								// Two-digit decimal length, then the PIN: for 1234 this is 041234,
								// padded below to 041234FFFFFFFFFF.
								String pinBl = String.format("%02d%s", card_pin.length(), card_pin);
								// A PIN of 15 or more digits gives 17 or more characters and
								// cannot fit into 16, so it fails with code 4.
								if (pinBl.length() > 16) {
									notifyError(4);
									break;
								}
								StringBuilder sb = new StringBuilder(pinBl);
								int cnt = 16 - pinBl.length();
								for (; cnt > 0; --cnt)
									sb.append('F');
								pinBl = sb.toString();
								final byte[] pin = ByteUtils.convertFromHex(pinBl);
								// The XOR of the two 8-byte fields is the clear block that gets
								// encrypted.
								final byte[] block = ByteUtils.xor(pin, pan);
								try {
									if (pwk.length == 8)
										notifyPinblock(DesHelper.encryptEcb(block, pwk));
									else
										notifyPinblock(DesHelper.encryptEdeEcb(block, pwk));
								} catch (Exception ex) {
									log.error("error:" + ex.getMessage(), ex);
									notifyError(4);
								}
								// Entry ends after Enter whether encryption succeeded or reported
								// code 4.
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

			// Set after any way out of the loop except an interrupted sleep.
			complete = true;

			log.info("Pinblock handler 'process' finish");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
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

    private class PinBlockRunner implements Runnable {

        private final byte[] pinblock;

        public PinBlockRunner(byte[] pinblock) {
            this.pinblock = pinblock;
        }

        @Override
        public void run() {
            listener.onPinBlock(pinblock);
        }

        @Override
        public String toString() {
            return "PinBlockRunner{" +
                    "plain=" + pinblock +
                    '}';
        }
    }
}
