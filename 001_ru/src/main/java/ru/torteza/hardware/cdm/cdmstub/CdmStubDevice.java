/*
 * Emulates a cash dispenser without touching hardware: initDevice publishes fixed device info, a
 * zero state and two cassettes set to zero values, and dispense waits three seconds and then
 * reports every requested amount as paid in full. The base dispenser driver decides when these
 * hooks run, while the empty prepare and check hooks and an always-true box check leave this class
 * with no error path of its own besides interruption.
 */
package ru.torteza.hardware.cdm.cdmstub;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

import ru.ralriro.model.hardware.DeviceId;
import ru.ralriro.model.hardware.DeviceInfo;
import ru.torteza.hdw.dev.cashdisp.BdsState;
import ru.torteza.hdw.dev.cashdisp.CassetteState;
import ru.torteza.hdw.dev.cashdisp.driver.base.BaseDispenserDriver;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.DataStorage;

class CdmStubDevice extends BaseDispenserDriver {

    /**
     * One settings object shared by every instance and handed unchanged to the base driver.
     */
    private static final ru.torteza.hdw.dev.cashdisp.DispenserSettings settings =
            new ru.torteza.hdw.dev.cashdisp.DispenserSettings(
            2000,
            0,
            2,
            40);
    private final Logger logger;

    public CdmStubDevice(SerialPort port, DataStorage storage, Logger logger) {
        // Device number 18 with the type taken from the stub factory description; this class's own
        // methods never read the port or storage they pass on.
        super(new DeviceId(18, ru.torteza.hardware.bdm.cdmstub.Factory.DESCRIPTION.getType()), port, storage, settings, logger);
        this.logger = logger;
    }

    @Override
    public int getPower() {
        return 40;
    }

    @Override
    protected void prepareDevice() {

    }

    @Override
    protected ru.torteza.hdw.dev.cashdisp.payout.PayoutResult[] dispense(int[] request) throws IOException {
        logger.info("Requested: " + Arrays.toString(request));
        try {
            logger.info("Emulate equipment timeout");
            // Blocks the calling thread for 3000 ms before any result is built, so every payout
            // takes at least that long.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared and reports the interruption as an
            // IOException, so the caller treats it like a device failure and gets no payout
            // results.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        logger.info("Make payout");
        // every requested amount is reported as fully paid out
        ru.torteza.hdw.dev.cashdisp.payout.PayoutResult[] response = new ru.torteza.hdw.dev.cashdisp.payout.PayoutResult[request.length];
        for (int i = 0; i < request.length; i++) {
            response[i] = new ru.torteza.hdw.dev.cashdisp.payout.PayoutResult(request[i], request[i], 0);
        }
        return response;
    }

    @Override
    protected void initDevice() {
        DeviceInfo.DeviceInfoBuilder i = newDeviceInfo();
        i.withVendor("PAY-LOGIC");
        i.withModel("VBILL CDM 1.0");
        i.withDriver("1.0.1");
        setDeviceInfo(i.build());
        // Only cassette indexes 0 and 1 are filled, both with zero values.
        setState(new BdsState(0));
        setCassetteState(0, new CassetteState(0, 0));
        setCassetteState(1, new CassetteState(0, 0));
    }

    @Override
    protected void checkDevice() {

    }

    @Override
    protected boolean isBoxAvailable(int number) {
        // Every number, even one beyond the two cassettes set in initDevice, is reported
        // available.
        return true;
    }

    @Override
    public String toString() {
        return "BDMStub#2{}";
    }

}
