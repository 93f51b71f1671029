/*
 * Placeholder driver that cannot process payments. When run, it publishes fixed device info, sets
 * its state code to the value given at construction and returns, so its driver thread ends there.
 * It rejects every operation request.
 */
package ru.torteza.pos.stub;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.pos.CashlessOperation;
import ru.torteza.pos.PosOperation;
import ru.torteza.pos.PosProperties;
import ru.torteza.pos.TortezaPosException;
import ru.torteza.pos.impl.AbstractDriver;

public final class StubDriver extends AbstractDriver {

    private static final String DRIVER_VERSION = "1.0.0";
    private final int state;

    public StubDriver(String deviceType, PosProperties posProperties, int state) {
        super(deviceType, DRIVER_VERSION, posProperties);
        // Only -1 is accepted; any other value aborts construction.
        if (state != -1) {
            throw new IllegalArgumentException("State must be STATE_CREATING_ERROR | STATE_MISSING");
        }
        this.state = state;
    }

    @Override
    public final void run() {
        log.info("Run driver with state {}", state);

        DeviceInfo deviceInfo = new DeviceInfo(getDeviceId().getDeviceClass(), getDeviceId().getType());
        deviceInfo.setVendor("Example Devices Co");
        deviceInfo.setPort("n/a");
        deviceInfo.setDriver(DRIVER_VERSION);
        // Device info is published before the state code is set.
        updateInfo(deviceInfo);

        setStateCode(state);
    }

    @Override
    public final void startOperation(CashlessOperation operation) throws TortezaPosException {
        // Always throws, so no payment is ever processed by this driver.
        throw new TortezaPosException("Can\' process request from stub driver");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PosOperation getOperation() {
        // The stub exposes no PosOperation.
        return null;
    }

}
