/*
 * Collects a PIN from an encrypted pin pad, either as an encrypted PIN block or as plain text
 * digits, and turns what the pad reports into a return value or one of the two checked exceptions.
 * Each request method resets the shared result fields, shows UI prompts through the event helper,
 * selects a pad mode with the single inner listener, then waits on that listener. It wakes when a
 * pad callback stores a result or an error code and calls notifyAll. Key presses that arrive
 * during the wait update a masked echo on the UI. Both requests read and write the same fields.
 */
package ru.torteza.pincode;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.EventHelper;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.hdw.dev.epp.EncryptedPinPad;
import ru.torteza.hdw.dev.epp.EppPinblockListener;
import ru.torteza.hdw.dev.epp.EppPlainPinListener;
import ru.torteza.hdw.dev.epp.PinblockRequest;
import ru.torteza.hdw.dev.epp.PlainPinRequest;
import ru.torteza.hdw.dev.epp.ReleaseApi;

public class PincodeEppProvider implements PincodeProvider{
    EncryptedPinPad epp;

    UserInterfaceEventListener ui;
    /**
     * Holds the typed key characters; onPressKey stores at most 12 of them, so only indexes 0 to
     * 11 are written.
     */
    char[] buf;
    /**
     * len counts the stored keys and drives the masked echo; end records spec code 1 and is reset
     * to -1 by each request.
     */
    int len, end;
    /**
     * Last error code from the pad, with -1 meaning none; it is read only when no result arrived.
     */
    int pbError;
    byte[] pb;
    String plain;

    Logger log = Logger.getLogger("processor");

    EventHelper eh;

    /**
     * Single listener shared by both modes; its monitor is also the lock the request methods wait
     * on.
     */
    final EppListenerLocal listener;

    public PincodeEppProvider(EncryptedPinPad epp, UserInterfaceEventListener ui) {
        this.epp = epp;
        this.ui = ui;
        buf = new char[20];
        listener = new EppListenerLocal();
        eh = new EventHelper(ui, log);

    }

    @Override
    public int getCompleteLength() {
        return epp.getOptions().getCompleteLength();
    }

    @Override
    public byte[] getPinBlock(String pan) throws PinpadMalfunctionException, PinEntryBypassedException {
        // Clears results left by an earlier request, so a null pb after waking can only mean no
        // block arrived this time.
        pb = null;
        pbError = -1;
        len = 0;
        end = -1;

        PinblockRequest r = new PinblockRequest(pan,0,listener);
        ReleaseApi api = null;

        try {
            // The lock is held from before the mode is selected until wait() releases it, so a
            // callback that fires at once blocks on the same monitor and its notifyAll cannot come
            // before the wait starts.
            synchronized (listener){

                // Show PIN prompt on LCD
                eh.eventWait(UserInterfaceEvent.PIN_REQUIRE);

                api = epp.selectPinBlockMode(r);
                try {
                    listener.wait();
                    // Malfunction, interrupted, disconnect
                    if(pb == null){
                        // Codes 1, 3, 4 and 10 become a malfunction, and 2 and 5 a bypass; any
                        // other code, or no code at all, falls through and the method returns
                        // null.
                        switch (pbError){
                            case 1:
                            case 3:
                            case 4:
                            case 10:
                                throw new PinpadMalfunctionException();

                            case 2:
                            case 5:
                                throw new PinEntryBypassedException();

                            default:
                                // Контроллируемое поведение (отсутствие внешних событий)
                                break;

                        }
                    }
                } catch (InterruptedException ex){
                    log.warn("Interrupted on wait PINBLOCK");
                    // Restores the interrupt flag cleared by wait() so callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new PinEntryBypassedException();
                } finally {
                    // Release runs on every exit path, including the exceptions thrown above.
                    api.release();
                }
            }
        } catch(IllegalStateException e){
            // Any IllegalStateException raised inside the block is reported as a malfunction.
            throw new PinpadMalfunctionException();
        }
        // pinPad was released gracefully
        return pb;
    }

    @Override
    public int getPlainTextPin(Integer pinTryCounter) throws PinpadMalfunctionException, PinEntryBypassedException {
        plain = null;
        len = 0;
        end = -1;
        pbError = -1;

        // The extra warning is shown only for counts 2 and 1; null or any other count shows just
        // the PIN prompt.
        if (pinTryCounter != null) {
            if (pinTryCounter == 2) {
                // Show informative prompt alerting about only 2 PIN tries left
                eh.eventWait(UserInterfaceEvent.PIN_TRY_LEFT_2);
            } else if (pinTryCounter == 1) {
                // Show informative prompt alerting about only 1 PIN try left
                eh.eventWait(UserInterfaceEvent.PIN_TRY_LEFT_1);
            }
        }

        // Show PIN prompt on LCD
        eh.eventWait(UserInterfaceEvent.PIN_REQUIRE);

        PlainPinRequest r = new PlainPinRequest(listener);
        ReleaseApi api;
        try {
            synchronized (listener) {
                api = epp.selectPlainPinMode(r);

                // A null handle means the pad did not enter plain mode.
                if (api == null) {
                    throw new PinpadMalfunctionException();
                }

                try {
                    log.debug("Wait for listener");
                    listener.wait();
                    log.debug("Wait done");
                    // Malfunction, interrupted, disconnect
                    if (plain == null) {
                        switch (pbError) {
                            case 1:
                            case 3:
                            case 4:
                            case 10:
                                throw new PinpadMalfunctionException();

                            case 2:
                            case 5:
                                throw new PinEntryBypassedException();

                            default:
                                // Контроллируемое поведение (отсутствие внешних событий)
                                break;
                        }
                    }
                } catch (InterruptedException ex) {
                    log.warn("Interrupted on wait PLAIN PIN");
                    Thread.currentThread().interrupt();
                    throw new PinEntryBypassedException(); // Прерывание считаем отменой ввода
                } finally {
                    api.release();
                }
            } // PinPad was released gracefully
        } catch (IllegalStateException e) {
            throw new PinpadMalfunctionException();
        }
        // Control reaches here with plain null when the error code was not mapped above, and that
        // case is treated as a bypass. Otherwise the text is parsed as a decimal integer, e.g.
        // "4821" gives 4821.
        if(plain != null) {
            return Integer.parseInt(plain);

        }

        // if plain pin equals null
        log.debug("PinEntryBypassedException()");
        throw new PinEntryBypassedException();
    }




    /**
     * Receives pad callbacks and writes the outer fields under its own monitor, which is the one
     * the request methods wait on.
     */
    class EppListenerLocal implements  EppPinblockListener, EppPlainPinListener  {

        private void notifyUI(){
            // Echoes one asterisk per stored key, e.g. len 4 sends "****"; with no keys it sends
            // an empty string.
            if(len>0){
                StringBuilder sb = new StringBuilder();
                for(int i =0;i < len; i++){
                    sb.append('*');
                }
                ui.onPinEdit(sb.toString());
            }else{
                ui.onPinEdit("");
            }
        }

        @Override
        public void onPressKey(char c) {
            synchronized (this){
                // Keys beyond the twelfth are not stored, but the echo is still refreshed.
                if(len < 12){
                    buf[len++] = c;
                }
                notifyUI();
            }
        }

        @Override
        public void onPressSpec(int code) {
            synchronized (this){
                // Code 1 is recorded in end; code 2 drops the last stored key and refreshes the
                // echo; other codes are ignored.
                switch(code){
                    case 1:
                        end = code;
                        break;

                    case 2:
                        if(len>0)
                            len--;
                        notifyUI();
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onPinblock(byte[] bytes) {
            synchronized (this){
                // The result is stored before notifyAll so the woken request sees a non-null pb.
                pb = bytes;
                notifyAll();
            }
        }

        @Override
        public void onError(int code) {
            synchronized (this){
                // Only the error code is set; the woken request maps it to an exception.
                pbError = code;
                notifyAll();
            }
        }

        @Override
        public void onPlainPin(String pin) {
            synchronized (this){
                plain = pin;
                notifyAll();
            }
        }
    }

}
