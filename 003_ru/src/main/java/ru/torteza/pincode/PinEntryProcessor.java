/*
 * Runs one PIN entry on an EppDevice and blocks the calling thread until the device's callbacks
 * deliver a result. getPinBlock and getPlainPin reset the shared result fields, raise UI events,
 * start entry on the device and wait on the monitor of the inner PinInputListener. The listener is
 * called by the device; it writes pinBlock, plainPin or errorCode into the outer instance and then
 * calls notifyAll. The woken method turns a missing result plus its error code into
 * PinpadMalfunctionException or PinEntryBypassedException, and releases the device resource in
 * finally. Keystrokes update pinBuffer and pinLength, which drive the asterisk mask sent to the UI
 * listener.
 */
package ru.torteza.pincode;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.EventHelper;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.hdw.dev.epp.EppDevice;
import ru.torteza.hdw.dev.epp.EppResource;
import ru.torteza.hdw.dev.epp.ListenerHolder;
import ru.torteza.hdw.dev.epp.PinEntryListener;
import ru.torteza.hdw.dev.epp.PinRequest;
import ru.torteza.hdw.dev.epp.TextEntryListener;

/**
 * Стандартная реализация Pinpad
 * 
 * Синхронизация достигается путем использоввания synchronized statement во всех критических методах. Одновременно
 * может работать только один из них.
 */
public final class PinEntryProcessor implements PinPad {

    private final Logger logger = org.apache.log4j.Logger.getLogger("processor");

    private final EppDevice pinpad;

    private final UserInterfaceEventListener uiListener;

    private final EventHelper eventHelper;

    /** Сколько символов лежит в buffer */
    private int pinLength;

    /** Сохранение для маскировки. Тут можно хранить не больше 12 символов */
    private final char[] pinBuffer;

    /**
     * One listener instance serves both as the device callback and as the lock both public methods
     * hold, so only one entry runs at a time.
     */
    private PinInputListener pinListener;

    private int pinEntryCount;

    /** Результат пинблока-операции */
    private byte[] pinBlock;

    /** PIN в открытом виде */
    private String plainPin;

    /**
     * Reset to -1 before each entry; onProgress sets the pinpad's error code.
     */
    private int errorCode;

    /**
     * Создать пинпад
     * @param epp пинпад
     * @param ui слушатель событий интерфейса
     */
    public PinEntryProcessor(final EppDevice epp, UserInterfaceEventListener ui) {
        this.pinpad = epp;
        this.uiListener = ui;
        // onChar stops storing at 12 characters, so only the first 12 slots are ever written.
        this.pinBuffer = new char[20];
        // Created once, so every call waits on the same monitor that the callbacks notify.
        this.pinListener = new PinInputListener();
        this.eventHelper = new EventHelper(ui, logger);
    }

    @Override
    public final int getStatus() {
        return pinpad.getState3();
    }

    // ==========================================================================
    // P U B L I C
    // ==========================================================================

    /**
     * Starts PIN entry and waits until the listener delivers the PIN block or an error code.
     */
    @Override
    public final byte[] getPinBlock(final String pan) throws PinpadMalfunctionException, PinEntryBypassedException {

        // The reset keeps a block or code left over from an earlier call from being read as this
        // call's result; -1 matches no case, so a wake with nothing set reaches the default
        // branch.
        pinBlock = null;
        errorCode = -1;
        pinLength = 0;
        PinRequest request = new PinRequest(pan, 0, pinListener);
        
        try {
            // The lock is taken before entry starts, so a callback that fires at once blocks on
            // the same monitor and cannot notify before this thread is waiting.
            synchronized (pinListener) {
                eventHelper.eventWait(UserInterfaceEvent.PIN_REQUIRE);
                EppResource api = pinpad.startPinEntry(request);
                try {
                    // wait releases the monitor until onPinBlock, onProgress or onText calls
                    // notifyAll.
                    pinListener.wait();
                    // Example: the device calls onProgress(2), pinBlock stays null, errorCode is
                    // 2, so the call ends in PinEntryBypassedException("External cancel").
                    if (pinBlock == null) {
                        switch (errorCode) {
                            case 1:
                                throw new PinpadMalfunctionException("Pinblock timeout error");
                            case 2:
                            case 5:
                                throw new PinEntryBypassedException("External cancel");
                            case 3:
                                throw new PinpadMalfunctionException("Pinblock authorization error");
                            case 4:
                                throw new PinpadMalfunctionException("Pinblock IO error");
                            case 10:
                                throw new PinpadMalfunctionException("Pinblock common error");
                            default:
                                throw new PinpadMalfunctionException("Pinblock is null. Uknown error code: " + errorCode);
                        }
                    }
                } catch (InterruptedException ex) {
                    logger.warn("Interrupted on wait PINBLOCK", ex);
                    // Catching InterruptedException clears the thread's interrupt flag; setting it
                    // again lets callers further up still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new PinEntryBypassedException(ex);
                } finally {
                    // Runs on success, on a thrown mapping exception and on interrupt, so the
                    // device resource is released on every path after startPinEntry returned.
                    api.release();
                }
            }
        } catch (IllegalStateException e) {
            throw new PinpadMalfunctionException(e);
        }

        return pinBlock;
    }

    @SuppressWarnings("PMD")
    @Override
    public final int getPlainPin(Integer pinTryCounter) throws PinpadMalfunctionException, PinEntryBypassedException {
        plainPin = null;
        pinLength = 0;
        errorCode = -1;
        // Only counters 2 and 1 raise a tries-left event before the prompt; null or any other
        // value, for example 3, shows no warning.
        if (pinTryCounter != null && pinTryCounter == 2) {
            eventHelper.eventWait(UserInterfaceEvent.PIN_TRY_LEFT_2);
        } else if (pinTryCounter != null && pinTryCounter == 1) {
            eventHelper.eventWait(UserInterfaceEvent.PIN_TRY_LEFT_1);
        }

        eventHelper.eventWait(UserInterfaceEvent.PIN_REQUIRE);
        // Text entry delivers the PIN through onText of the same listener, so the same monitor is
        // used for waiting.
        ListenerHolder holder = new ListenerHolder(pinListener);
        try {
            synchronized (pinListener) {

                EppResource api = pinpad.startMessageEntry(holder);

                // Checked before the try, so the finally block never calls release on null.
                if (api == null) {
                    throw new PinpadMalfunctionException("Release api is null");
                }

                try {
                    logger.debug("Wait for listener");
                    pinListener.wait();
                    logger.debug("Wait done");
                    if (plainPin == null) {
                        // Codes 1, 3, 4 and 10 all end as "Timeout detected"; 2 and 5 count as a
                        // cancel.
                        switch (errorCode) {
                            case 3:
                            case 4:
                            case 10:
                            case 1:
                                throw new PinpadMalfunctionException("Timeout detected");
                            case 2:
                            case 5:
                                throw new PinEntryBypassedException("Error external cancel");
                            default:
                                throw new PinpadMalfunctionException("Pin is null. Uknown error code: " + errorCode);
                        }
                    }
                } catch (InterruptedException ex) {
                    logger.warn("Interrupted on wait PLAIN PIN");
                    Thread.currentThread().interrupt();
                    throw new PinEntryBypassedException(ex);
                } finally {
                    api.release();
                }
            }
        } catch (IllegalStateException e) {
            throw new PinpadMalfunctionException(e);
        }
        // Integer.parseInt drops leading zeros, so text "0123" returns 123; text that is not a
        // number throws NumberFormatException, which is not caught here.
        if (plainPin != null) {
            return Integer.parseInt(plainPin);
        }
        logger.debug("PinEntryBypassedException()");
        throw new PinEntryBypassedException("Plain is null");
    }

    /**
     * Процессор для ввода PIN-кода
     */
    final class PinInputListener implements PinEntryListener, TextEntryListener {

        /**
         * Points to the enclosing processor, whose fields every callback reads and writes.
         */
        private PinEntryProcessor owner;

        PinInputListener() {
            owner = PinEntryProcessor.this;
        }

        /**
         * Sends one '*' per stored character: pinLength 4 gives "****", and 0 gives an empty
         * string that clears the field.
         */
        private void showPinMask() {
            if (owner.pinLength > 0) {
                StringBuilder ss = new StringBuilder();
                for (int i = 0; i < owner.pinLength; i++) {
                    ss.append('*');

                }
                owner.uiListener.onPinEdit(ss.toString());

            } else {
                owner.uiListener.onPinEdit("");
            }
        }

        @Override
        public final void onChar(char ch) {
            // Locking the listener serializes the keystroke callbacks with the result callbacks,
            // which use the same monitor.
            synchronized (this) {
                // Characters past the 12th are dropped, but the mask is still refreshed.
                if (owner.pinLength < 12) {
                    owner.pinBuffer[owner.pinLength++] = ch;
                }
                showPinMask();
            }
        }

        @Override
        public final void onCode(final int keyCode) {
            synchronized (this) {

                switch (keyCode) {
                    case 1:
                        // no action for this key
                        break;
                    case 2:
                        // removes the last entered character
                        if (owner.pinLength > 0) {
                            // The guard keeps pinLength at zero or above when backspace is pressed
                            // on an empty entry.
                            owner.pinLength--;
                        }
                        showPinMask();
                        break;
                    default:
                        break;
                }

            }
        }

        @Override
        public final void onPinBlock(byte[] pinblock) {
            synchronized (this) {
                // The field is set before notifyAll, so the waiter sees it once it takes the
                // monitor back.
                owner.pinBlock = pinblock;
                notifyAll();
            }
        }

        @Override
        public final void onProgress(final int i) {
            // The pinpad reports its error code here (1 timeout, 2 cancel, 4 IO error); it ends
            // the pending wait.
            synchronized (this) {
                owner.errorCode = i;
                notifyAll();
            }
        }

        @Override
        public final void onText(final String text) {
            synchronized (this) {
                // getPlainPin reads this value after it wakes; null leaves it to the errorCode
                // mapping.
                owner.plainPin = text;               
                notifyAll();
            }
        }

    }

}
