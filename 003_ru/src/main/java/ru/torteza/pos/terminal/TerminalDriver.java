/*
 * Serial-port terminal driver loop. On the driver thread it initializes the terminal, publishes
 * info and state, then runs queued tasks one at a time, refreshing the state after each empty
 * 60-second poll. On a TerminalApiException it closes the serial API and pauses, and the next pass
 * initializes the terminal again.
 */
package ru.torteza.pos.terminal;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.pos.PosProperties;

public final class TerminalDriver extends TerminalDriverBase {

    private static final String DRIVER_VERSION = "1.0.0";
    /**
     * Typed as SerialTerminalApi so the error path can call close, which TerminalApi does not
     * declare.
     */
    private SerialTerminalApi api;

    private TerminalDriver(File storageDir, String deviceType, PosProperties posProperties, SerialTerminalApi api) {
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
                    // With default properties the info text reads "contact: true, contactless:
                    // true, model: generic".
                    deviceInfo.setInfo(new StringBuilder().append("contact: ").append(isReady())
                            .append(", contactless: ").append(isConnected()).append(", model: ")
                            .append(getModelName()).toString());
                    updateInfo(deviceInfo);

                    log.info("Done, get state");
                    setState(this.api.getState());
                }

                // The 60-second wait is the interval between idle state polls, twice that of
                // AbstractTerminalDriver.
                TerminalTask op = queue.poll(60, TimeUnit.SECONDS);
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
                // Closing before the pause means the next pass's initializeTerminal starts from a closed
                // connection.
                this.api.close();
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
        TerminalTask op = queue.poll(60, TimeUnit.SECONDS);
        if (op != null) {
            log.info("Process operation: {}", op);
            op.execute();
            log.info("Done!");
        } else {
            setState(api.getState());
        }
    }
}
