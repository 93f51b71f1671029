/*
 * Polls a scale over a serial port and turns changes in its reported state into weighing events.
 * run enters runLoop, which calls init once to open and configure the device, then repeatedly
 * reads the state and pauses. An IOException from either step closes the protocol and clears the
 * init flag, so the next pass reconnects from scratch. lastState carries over between passes, so
 * an event fires only when the state read differs from the last one reported.
 */
package ru.obvarel.hardware.scales.shtrih;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.obvarel.hardware.scales.AbstractScalesDriver;
import ru.obvarel.hardware.scales.WeighingEvent;
import ru.obvarel.hardware.scales.shtrih.api.Response;
import ru.obvarel.hardware.scales.shtrih.api.ScalesInfo;
import ru.obvarel.hardware.scales.shtrih.api.ScalesState;
import ru.obvarel.hardware.scales.shtrih.api.ShtrihProtocol;
import ru.obvarel.hardware.scales.shtrih.api.ShtrihSlim;
import ru.torteza.io.serial.SerialPort;

public class ShtrihScalesDriver extends AbstractScalesDriver {

    private static final Logger log = LoggerFactory.getLogger("ru.obvarel.hardware.scales.shtrih.Driver");

    private final SerialPort port;

    private final ShtrihProtocol api;

    /**
     * Holds the last state reported as an event and is kept across reconnects, so an identical
     * state read right after reconnecting fires nothing.
     */
    private ScalesState lastState;

    public ShtrihScalesDriver(SerialPort port) {
        super(Factory.DESCRIPTION.getName(), "1.0.0");
        this.port = port;
        this.api = new ShtrihProtocol(port, log);
    }

    @Override
    public void run() {
        log.info("Start");
        try {
            runLoop();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that throwing InterruptedException cleared, so code
            // running after run can still see it.
            Thread.currentThread().interrupt();
        }

        log.info("Stop");
    }

    private void runLoop() throws InterruptedException {
        boolean init = false;

        while (!(Thread.currentThread().isInterrupted())) {

            try {
                if (!init) {
                    init();
                    init = true;
                }
                readState();
                onSuccess();
                pause(100);
            }
            catch (IOException ex) {
                onError(ex);
                api.close();
                init = false;
            }
        }
    }

    private void readState() throws IOException {
        Response res = api.getState();
        if (res.isSuccess()) {
            ScalesState val = (ScalesState) res.getData();
            // When flag 16 is set and the weight is negative, a set-zero command is sent instead
            // of an event, and lastState is left alone so the next reading is compared against the
            // older state.
            if (val.getFlags().isSet(16) && (val.getWeight() < 0)) {
                log.info("### set zero");
                api.setZero().verify(log);
            }
            else {
                if (!val.equals(lastState)) {
                    log.info("New state: {}", val);
                    // The raw weight is scaled by 0.1 and rounded, so 1234 becomes 123.4 and then
                    // 123.
                    fireWeighing(new WeighingEvent(val.getFlags().isSet(1), Math.round(val.getWeight() * 0.1f)));
                    lastState = val;
                }
            }
        }
        else {
            notifyProblem("Error on get state: " + res);
        }
    }

    private void init() throws IOException {

        api.open();
        api.setKeyboardState(ShtrihSlim.KeyboardState.Blocked).verify(log);

        api.prepareDevice().verify(log);
        api.configureDevice().verify(log);
        api.applySettings().verify(log);

        ScalesInfo xres = (ScalesInfo) api.readDeviceInfo().verify(log).getData();

        api.completeSetup().verify(log);

        // Device info is published and the state code set to 0 only after every setup step above
        // has finished without an IOException.
        DeviceInfo info = new DeviceInfo((short) 71, Factory.DESCRIPTION.getName());
        info.setInfo(xres.getDescription());
        info.setPort(port.asStr());
        updateInfo(info);
        setStateCode(0);
    }
}
