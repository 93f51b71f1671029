/*
 * Terminal driver loop for subclasses that supply their own TerminalApi. On the driver thread it
 * initializes the terminal, publishes device info and state, then runs queued tasks one at a time,
 * polling the terminal state whenever the queue stays empty for 30 seconds. Any
 * TerminalApiException sends it back to a fresh initialization after a pause, without closing the
 * API.
 */
package ru.torteza.pos.terminal;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.pos.PosProperties;

public abstract class AbstractTerminalDriver extends TerminalDriverBase {

    private static final String DRIVER_VERSION = "1.0.0";
    /**
     * The same instance handed to the base class, kept here for direct calls inside the loop.
     */
    private TerminalApi api;

    public AbstractTerminalDriver(File storageDir, String deviceType, PosProperties posProperties, TerminalApi api) {
        super(storageDir, deviceType, DRIVER_VERSION, posProperties, api);
        this.api = api;
    }

    @Override
    final void processLoop() throws InterruptedException {

        // false forces the init block on the first pass and again after every error.
        boolean inited = false;
        DeviceInfo deviceInfo;
        while (!Thread.currentThread().isInterrupted()) {

            try {

                if (!inited) {
                    log.info("Try to init");
                    this.api.initializeTerminal();
                    log.info("Done, get device info");
                    deviceInfo = this.api.getDeviceInfo();
                    // The info text combines the property flags, e.g. "contact: true, contactless:
                    // true, model: generic" with default properties.
                    deviceInfo.setInfo(new StringBuilder().append("contact: ").append(isReady())
                            .append(", contactless: ").append(isConnected()).append(", model: ")
                            .append(getModelName()).toString());
                    updateInfo(deviceInfo);

                    log.info("Done, get state");
                    setState(this.api.getState());
                }

                // The 30-second wait is also the interval between idle state polls.
                TerminalTask op = queue.poll(30, TimeUnit.SECONDS);
                if (op != null) {
                    log.info("Process operation: {}", op);
                    op.execute();
                    log.info("Done!");
                } else {
                    setState(this.api.getState());
                }

                // Set only after a whole pass without an exception, so a failed init is tried
                // again on the next pass.
                inited = true;
                onSuccess();
            } catch (TerminalApiException ex) {
                log.error("Error on process operation", ex);
                inited = false;
                onError(ex);
                // The pause before the next attempt keeps a failing terminal from being retried in
                // a tight loop.
                pauseWithJitter(2000, 1000);
            }
        }
    }

    private void recordResult(boolean makeInit) throws InterruptedException, TerminalApiException {
        DeviceInfo deviceInfo;

        // make sure API is ready
        if (makeInit) {
            log.info("Try to init");
            api.initializeTerminal();
            log.info("Done, get device info");
            deviceInfo = api.getDeviceInfo();
            deviceInfo.setInfo(new StringBuilder().append("contact: ").append(isReady())
                    .append(", contactless: ").append(isConnected()).append(", model: ")
                    .append(getModelName()).toString());
            updateInfo(deviceInfo);

            log.info("Done, get state");
            setState(api.getState());
        }

        // get record result
        TerminalTask op = queue.poll(30, TimeUnit.SECONDS);
        if (op != null) {
            log.info("Process operation: {}", op);
            op.execute();
            log.info("Done!");
        } else {
            setState(api.getState());
        }
    }
}
