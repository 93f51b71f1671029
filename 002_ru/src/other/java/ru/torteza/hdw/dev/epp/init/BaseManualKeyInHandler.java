/*
 * Skeleton for a manual key-entry task. init stores the key tag, the expected key length and a
 * listener, and run, which subclasses cannot override, invokes their runImpl. run refuses to start
 * before init has set a listener, and turns each failure of runImpl into a numeric error code sent
 * to that listener.
 */
package ru.torteza.hdw.dev.epp.init;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.epp.KeyTag;

public abstract class BaseManualKeyInHandler implements ManualKeyInHandler {
    protected final Logger log;
    protected KeyTag keyTag;
    protected ManualKeyInListener processListener;
    protected int comleteLen;

    public BaseManualKeyInHandler(Logger log) {
        this.log = log;
    }

    @Override
    public void init(KeyTag keyTag, int keyLen, ManualKeyInListener listener) {
        this.keyTag = keyTag;
        this.comleteLen = keyLen;
        this.processListener = listener;
    }

    @Override
    public final void run() {
        // Without init the listener is null; this throws IllegalArgumentException rather than
        // running with nothing to report to.
        if (this.processListener == null) {
            this.log.error("Manual Key In Handler not init");
            throw new IllegalArgumentException("Manual Key In Handler not init");
        } else {
            this.log.info("Start handler");

            try {
                // Failures map to codes: IOException 4, timeout 1, cancel 2, key verification 7,
                // anything else 10; a normal return makes no listener call here.
                this.runImpl();
            } catch (IOException ex) {
                this.processListener.onError(4);
            } catch (TimeoutException ex) {
                this.log.error("Notify timeout");
                this.processListener.onError(1);
            } catch (CancelException ex) {
                this.log.error("Notify cancel");
                this.processListener.onError(2);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller; the listener is not told of the
                // interruption.
                Thread.currentThread().interrupt();
            } catch (KeyVerifyException ex) {
                this.processListener.onError(7);
            } catch (Exception ex) {
                this.log.error("Unknown exception", ex);
                this.processListener.onError(10);
            }

            this.log.info("Handler done");
        }
    }

    protected abstract void runImpl() throws IOException, TimeoutException, CancelException, InterruptedException, KeyVerifyException, Exception;
}
