/*
 * Collects a PIN from the stub keypad, turns it into an encrypted PIN block and passes the results
 * to the request's PinEntryListener through the bus. run() installs a button callback and blocks
 * in the inherited countdown. The callback echoes '*' for each digit. Completion by length or by
 * CONFIRM calls onEnter and then finish(), which releases the wait. Failures reach onProgress as
 * codes: 1 on timeout, 2 on cancel or an empty confirm, 4 when the PIN is too long or encryption
 * fails.
 */
package ru.torteza.hardware.epp.stub.driver.handler;

import org.apache.log4j.Logger;

import ru.torteza.crypto.DesHelper;
import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.dev.epp.PinEntryListener;
import ru.torteza.hdw.dev.epp.PinRequest;
import ru.torteza.utils.ByteUtils;

public class FXPinblockHandler extends BaseHandler implements Handler {

    private final TaskWorker bus;
    private final PinRequest request;
    private final int comleteLen;
    private final Logger log;
    private final PinEntryListener listener;
    private final byte[] pwk;
    private final StubApp stubApp;

    public FXPinblockHandler(TaskWorker bus, byte[] pwk, PinRequest request, int comleteLen, int timeout, Logger log, StubApp stubApp) {
        super(timeout);
        this.bus = bus;
        this.request = request;
        this.comleteLen = comleteLen;
        this.log = log;
        listener = request.getListener();
        this.pwk = pwk;
        this.stubApp = stubApp;
    }

    private void notifyError(int error) {
        bus.submit(new ErrorRunner(error));
    }

    private void notifySpec(int key) {
        bus.submit(new KeyPressRunner(key));
    }

    private void notifyPinblock(byte[] pb) {
        bus.submit(new PinBlockRunner(pb));
    }

    /**
     * Requires a PAN of at least 15 characters, because the characters at indexes 3 to 14 form the
     * account field.
     */
    private void onEnter(String card_pin) {
        String card_pan = request.getPan();

        byte[] pan = ByteUtils.convertFromHex("0000" + card_pan.substring(3, 15));
        // The block field is two decimal length digits plus the PIN, padded with F to 16 hex
        // digits: PIN 1234 gives 041234FFFFFFFFFF.
        String pinBl = String.format("%02d%s", card_pin.length(), card_pin);
        // More than 16 characters means a PIN longer than 14 digits; this is reported as error 4
        // and no pin block is sent.
        if (pinBl.length() > 16) {
            notifyError(4);
            return;
        }
        StringBuilder sb = new StringBuilder(pinBl);
        for (int i = 16 - pinBl.length(); i > 0; i--) {
            sb.append('F');
        }
        pinBl = sb.toString();
        byte[] pin = ByteUtils.convertFromHex(pinBl);
        // Both arrays are 8 bytes, the PIN field and 0000 followed by the 12 PAN digits, and they
        // are XORed byte by byte.
        byte[] block = ByteUtils.xor(pin, pan);
        try {
            // An 8-byte key selects single DES. Any other length goes to the EDE routine, and
            // DesHelper decides which lengths it accepts.
            if (pwk.length == 8) {
                notifyPinblock(DesHelper.encryptEcb(block, pwk));
            } else {
                notifyPinblock(DesHelper.encryptEdeEcb(block, pwk));
            }
        } catch (Exception ex) {
            log.error("error:" + ex.getMessage(), ex);
            notifyError(4);
        }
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
                        listener.onChar('*');
                        buf[len++] = id.charAt(0);
                        // With comleteLen above zero, entry ends on the digit that reaches it
                        // without waiting for CONFIRM. With zero or less, only CONFIRM or CANCEL
                        // ends it.
                        if (comleteLen > 0 && len == comleteLen) {
                            onEnter(new String(buf, 0, len));
                            finish();
                        }
                        break;
                    case "CORRECT":
                        reset();
                        // CORRECT drops only the last digit, and it still sends code 2 when the
                        // buffer is already empty.
                        if (len > 0) {
                            len--;
                        }
                        notifySpec(2);
                        break;
                    case "CONFIRM":
                        // CONFIRM does not restart the countdown, because finish() ends the wait
                        // anyway.
                        if (len > 0) {
                            onEnter(new String(buf, 0, len));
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

        log.info("Start pinblock handler");
        wait(new Runnable() {
            @Override
            public void run() {
                notifyError(1);
            }
        });

        log.info("Pinblock handler 'process' finish");

        stubApp.setListener(null);
        stubApp.hideApp();
    }

    /**
     * The runners carry results to the listener on the bus worker, and error codes arrive through
     * onProgress.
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
            return "PinBlockRunner{"
                    + "plain=" + pinblock
                    + '}';
        }
    }
}
