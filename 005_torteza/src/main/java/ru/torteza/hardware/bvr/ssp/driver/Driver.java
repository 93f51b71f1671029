/*
 * Runs a banknote acceptor over the SSP API in a polling loop. The loop initialises the device
 * whenever setup is null, sends enable or disable commands when the requested state changes, and
 * passes each poll answer to a StateHandler. init() opens the port, reads identity and validator
 * setup, and fills units, a map from zero-based channel index to Denomination. LocalStateListener
 * reads that map through get() to turn poll events into credits, stacks and state codes. Any I/O
 * or protocol error drops setup, so the next pass starts over with init().
 */
package ru.torteza.hardware.bvr.ssp.driver;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.proto.essp.Banknote;
import ru.torteza.hdw.proto.essp.SSPApi;
import ru.torteza.hdw.proto.essp.SSPException;
import ru.torteza.hdw.proto.essp.StateAdapter;
import ru.torteza.hdw.proto.essp.StateHandler;
import ru.torteza.hdw.proto.essp.ValidatorSetup;
import ru.torteza.hdw.proto.essp.eSSPException;
import ru.torteza.hdw.proto.essp.Messages;
import ru.torteza.io.serial.SerialPort;

/**
 * Драйвер SSP
 */


public class Driver extends BaseCashAcceptorDriver {
    private static final String DRIVER_VERSION = "2.0.0";
    private final SerialPort port;
    private final SSPApi api;
    private final Logger log;
    /**
     * Null means the device must be initialised on the next loop pass; init() sets it and the
     * error path clears it.
     */
    private ValidatorSetup setup;
    /**
     * Keyed by the zero-based position of each banknote in the validator setup; a value is null
     * when getBill found no match for that note.
     */
    private Map<Integer, Denomination> units;
    /**
     * Passed both to the StateHandler and to setHostProtocol in init(), so poll decoding and the
     * device use the same protocol number.
     */
    private static final int PROTO = 6;


    public Driver(String type, SerialPort port, BvrOptions options, String currency, Logger log) {
        super(new DeviceId((short) 3, type, (short) 0), port, currency, log);
        this.port = port;
        api = new SSPApi(port, 0, log);
        this.log = log;

    }

    protected void _run() throws InterruptedException {
        // Holds the state last sent to the device; it starts false because init() leaves the
        // device disabled.
        boolean localEnabled = false;
        StateHandler sh = new StateHandler(new LocalStateListener(), PROTO, log);
        while (true) {
            if (Thread.currentThread().isInterrupted())
                break;
            try {
                if (setup == null) {
                    init();
                }
                boolean enable = isEnabled();
                // Enable and disable commands are sent only when the requested state differs from
                // the last one sent. After a reconnect, localEnabled is reset to match the disabled
                // state left by init().
                if (enable != localEnabled) {
                    if (enable) {
                        api.enable();
                        // Enabling also lifts the channel inhibits for every bit of 0xff;
                        // disabling clears them all.
                        api.setChannelInhibits(0xff);
                    } else {
                        api.disable();
                        api.setChannelInhibits(0);
                    }
                    localEnabled = enable;
                }
                sh.process(api.poll());
                pause(200);
            } catch (IOException | eSSPException | SSPException ex) {
                onError(ex);
                // Clearing setup and localEnabled and closing the API forces a full reopen and
                // init() on the next pass; pauseWithJitter(500, 500) spaces out the retries.
                setup = null;
                localEnabled = false;
                api.close();
                pauseWithJitter(500, 500);
            }
        }
    }

    private class LocalStateListener extends StateAdapter {
        /**
         * Denomination of the last credited channel, kept so onStacked can pass it to stack(); it
         * keeps its value until the next credit.
         */
        private Denomination unit;

        @Override
        public void onRead(int channel) {
            // Channel 0 is reported before the note's channel is known, and only that case raises
            // event 1; other channels are only logged.
            if (channel == 0) {
                log.info("Accepting");
                notifyEvent(1);
            } else
                log.info("Accepting: " + get(channel));
        }

        @Override
        public void onCredit(int channel) {
            unit = get(channel);
            log.info("Credit: " + channel + ", unit=" + unit);
        }

        @Override
        public void onBoxReplaced() {
            setStateCode(0);
        }

        @Override
        public void onBoxRemoved() {
            setStateCode(2);
        }

        @Override
        public void onStackerFull() {
            setStateCode(1);
        }

        @Override
        public void onSafeJam() {
            setStateCode(3);
        }

        @Override
        public void onUnsafeJam() {
            setStateCode(3);
        }

        @Override
        public void onStacked() {
            // The order is fixed: the safe state is reported, then stack() records the bill
            // credited earlier, then event 7 is sent.
            notifySafeState(true);
            log.info("Notify cash storage");
            stack(unit);
            log.info("Bill stacked " + unit);
            notifyEvent(7);
        }

        @Override
        public void onStoredInPayout() {
            log.info("Fixme>>>");
            try {
                log.info(api.getAllLevels());
            } catch (IOException | SSPException ex) {
                log.info("Error on load: " + ex.getMessage());
            }

        }

        @Override
        public void onDisabled() {
        }

        @Override
        public void onRejecting() {
            notifySafeState(true);
        }

        @Override
        public void onRejected() {
            notifyEvent(2);
            try {
                // The reject reason is fetched with a separate command after the event; a failure
                // here is logged and does not stop polling.
                int code=api.getLastRejectCode();
                log.info("Reject cause: " + Messages.getRejectError(code));
            } catch (IOException | SSPException ex) {
                log.error("Error on get reject cause", ex);
            }
        }
    }

    private void init() throws IOException, eSSPException, SSPException {
        log.info("Open port");
        // Open and sync come first, then the host protocol is set before any query; the device is
        // disabled and all channels inhibited before the setup is read, matching localEnabled =
        // false in _run().
        api.open();
        log.info("Sync: " + Messages.get(api.sync()));
        api.setHostProtocol(PROTO);
        int serial = api.getSerial();
        log.info("Serial: " + serial);
        String firmware = api.getFirmware();
        log.info("Firmware: " + firmware);
        int unitType = api.getUnitType();
        log.info("Unit type: " + Messages.getUnitName(unitType) + ", id=" + unitType);
        api.disable();
        api.setChannelInhibits(0);
        log.info("Get device setup:");
        setup = api.getValidatorSetup();
        log.info("   Firmware: " + setup.getFirmvare());
        log.info("   Country: " + setup.getMainCountryCode());
        log.info("   Multiplier: " + setup.getMuliplier());
        log.info("   Proto: " + setup.getProto());
        log.info("   Secures: " + Arrays.toString(setup.getSecures()));
        log.info("   Banknotes: ");
        units = new HashMap<>();
        Set<Denomination> den = new HashSet<>();
        // A linked set keeps first-seen order and drops repeats, so the info text lists each
        // nominal and country pair once.
        Set<String> uniques = new LinkedHashSet<>();
        // The encrypted layer is created after the setup is read and before the routing and payout
        // commands below.
        api.createEncryptedLayer(SSPApi.ITL_KEY);
        Banknote[] bns = setup.getBanknotes();
        for (int i = 0; i < bns.length; i++) {
            Banknote bn = bns[i];
            uniques.add(bn.getNominal() + bn.getCountry());
            Denomination d = getBill(bn.getCountry(), bn.getNominal());
            log.info("      " + bn.toString() + "->" + d);
            // Index i here is the channel minus one as looked up in get(); the first note in the
            // setup, i = 0, serves channel 1.
            units.put(i, d);
            if (d != null)
                den.add(d);
            // Each note is routed with setRouting(0, ...) only for unit type 6; a note that cannot
            // be routed is logged and the loop goes on.
            if (unitType == 6) {
                try {
                    api.setRouting(0, bn);
                } catch (SSPException ex) {
                    log.error("Can't route " + bn + " to cash box");
                }
            }
        }
        api.enablePayoutDevice();
        DeviceInfo di = createDeviceInfo("ITL", "SSP", DRIVER_VERSION, den);
        di.setSerial(Integer.toString(serial));
        di.setFirmware(firmware);
        di.setInfo(firmware);
        di.setModel(Messages.getUnitName(unitType));
        di.setInfo(uniques.toString());

        updateInfo(di);
        log.info("-------");
    }

    /**
     * Converts a one-based channel to the map index, so channel 3 reads units.get(2); an unmapped
     * channel gives null.
     */
    private Denomination get(int channel) {
        return units.get(channel - 1);
    }
}
