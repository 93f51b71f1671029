package ru.obvarel.hardware.scales.shtrih.api;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Stand-in for the Shtrih scales' protocol, which is in no part and whose scales are not here: it
 * does not touch the port; every command succeeds and the scales report a settled, empty pan.
 */
public class ShtrihProtocol {
    private final SerialPort port;
    private final Logger log;
    private boolean open;

    public ShtrihProtocol(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;
    }

    public void open() throws IOException {
        log.info("Scales stand-in on {}", port.getName());
        open = true;
    }

    public void close() {
        open = false;
    }

    public Response setKeyboardState(ShtrihSlim.KeyboardState state) throws IOException {
        return done(state);
    }

    public Response prepareDevice() throws IOException {
        return done(null);
    }

    public Response configureDevice() throws IOException {
        return done(null);
    }

    public Response applySettings() throws IOException {
        return done(null);
    }

    public Response readDeviceInfo() throws IOException {
        return done(new ScalesInfo("Shtrih scales stand-in"));
    }

    public Response completeSetup() throws IOException {
        return done(null);
    }

    public Response getState() throws IOException {
        return done(new ScalesState(new ScalesState.Flags(1 << 1), 0));
    }

    public Response setZero() throws IOException {
        return done(null);
    }

    private Response done(Object data) throws IOException {
        if (!open) throw new IOException("Port is not open");
        return new Response(0, data);
    }
}
