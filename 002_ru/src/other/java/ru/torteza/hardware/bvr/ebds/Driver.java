/*
 * Drives a bill validator through Api in a loop that runs until the thread is interrupted. Each
 * pass polls a status, compares it with the previous one and acts only on transitions: stacking or
 * returning escrowed bills, counting stacked bills and reporting states and events to
 * AbstractAcceptorDriver. On the first pass, and after any IOException, it reopens the port,
 * finishes an interrupted firmware download if the device is in download mode, and runs init. init
 * resets the device, reads its identity and note table and publishes a DeviceInfo. Update requests
 * arriving through getUpdateApi are only stored, and the loop carries them out on a later
 * non-failure poll.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.InitException;
import ru.torteza.hdw.base.SimpleUpdateListener;
import ru.torteza.hdw.base.UpdateApi;
import ru.torteza.hdw.base.UpdateOperation;
import ru.torteza.hdw.dev.cashacc.BvrState;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Driver extends AbstractAcceptorDriver {
    
    private static final String DRIVER_VERSION = "3.0.0";
    private final Api api;
    private final Logger log;
    /**
     * Maps each note description read from the device to its Denomination; the value is null when
     * getBill finds no match. It is rebuilt on every init.
     */
    private final HashMap<Note, Denomination> units = new HashMap<>();
    private final UpdateApi updateApi = new EbdsUpdateApi();
    /**
     * Pending update request, written by EbdsUpdateApi.update and cleared by the loop once the
     * update has run.
     */
    private UpdateOperation updateFirmwareOperation;
    
    public Driver(SerialPort port, Serializator szt, Logger log) {
        super(new DeviceId((short) 3, Factory.DESCRIPTION.getType()), port, szt, log);
        this.api = new Api(port, log);
        this.log = log;
    }
    
    @Override
    protected int getCashInBoxCapacity() {
        return 1000;
    }

    @Override
    protected void _run() throws InterruptedException {
        // Null means the device still has to be opened and initialised; every transition check
        // treats null as "different before", so after a reconnect each active condition is
        // reported once.
        EbdsStatus lastStatus = null;
        // Set only when the driver itself chose to stack an escrowed bill, so a Stacked status is
        // counted only for such a bill.
        boolean canStake = false;
        while (!Thread.currentThread().isInterrupted()) {
            sleep(100);
            try {
                if (lastStatus == null) {
                    log.info("Try to open port");
                    api.open();

                    // In download mode the update task runs twice, each time with a fresh
                    // UpdateTask, before the normal init.
                    if (api.isDownloadMode()) {
                        log.info("Device in downloading mode, necessary to complete the flashing process");
                        updateState(-8);
                        UpdateTask ut = new UpdateTask(api, log);
                        ut.update(new SimpleUpdateListener(this));
                        log.info("Run update again");
                        ut = new UpdateTask(api, log);
                        ut.update(new SimpleUpdateListener(this));
                        updateState(0);
                    }
                    init();
                }
                EbdsStatus status = api.poll();
                if (!status.equals(lastStatus)) {
                    api.debugData(status.getData());
                }
                // A failure that persists is left alone, so the reset below happens once per
                // failure episode rather than on every pass.
                if (status.isFailure() && (lastStatus != null) && lastStatus.isFailure()) {
                    lastStatus = status;
                    continue;
                }
                // On entering failure: one reset, a 5-second wait and a fresh poll; state -7 is
                // set only if that poll still fails. lastStatus keeps the failing status, so later
                // failing polls take the branch above.
                if (status.isFailure() && ((lastStatus == null) || !lastStatus.isFailure())) {
                    notifyProblem("Failure state");
                    log.info("Failure, try to reset");
                    api.reset();
                    sleep(5000);
                    if (api.poll().isFailure()) {
                        log.info("Failure again, set error state");
                        updateState(-7);
                    }
                    lastStatus = status;
                    continue;
                }
                // Runs only on a non-failure poll, and init afterwards refreshes the device info
                // with the new firmware.
                if (updateFirmwareOperation != null) {
                    log.info("Necessary to update the firmware");
                    updateState(-8);
                    UpdateTask updateTask = new UpdateTask(api, log);
                    updateTask.update(updateFirmwareOperation.getListener());
                    updateFirmwareOperation = null;
                    updateState(0);
                    init();
                }
                // Enable and disable commands are sent only while the device reports pure idling,
                // bringing it in line with the base class's isEnabled.
                if (status.isOnlyIdling()) {
                    if (isEnabled()) {
                        if (!api.isEnable()) {
                            log.info("Enable equipment");
                            api.enable();
                        }
                    } else {
                        if (api.isEnable()) {
                            log.info("Disable equipment");
                            api.disable();
                        }
                    }
                }
                if (status.isPowerUp() && ((lastStatus == null) || !lastStatus.isPowerUp())) {
                    log.info("Power Up");
                }
                // Idle is reported only when the device is not also powering up.
                if (status.isOnlyIdling() && ((lastStatus == null) || !lastStatus.isOnlyIdling()) && !status.isPowerUp()) {
                    log.info("Idling");
                    updateState(0);
                }
                if (status.isAccepting() && ((lastStatus == null) || !lastStatus.isAccepting())) {
                    log.info("Accepting");
                    api.unsetCashPolicy();
                    notifyEvent(1);
                }
                // The safe state is dropped while a bill sits in escrow. canStack decides, and a
                // refused bill is returned and the safe state restored at once.
                if (status.isEscrowed() && ((lastStatus == null) || !lastStatus.isEscrowed())) {
                    notifySafeState(false);
                    log.info("Escrow position");
                    // Converted from the escrow status's extended data, which identifies the note.
                    Denomination d = convert(status);
                    if (canStack(d)) {
                        log.info("Stack bill...");
                        canStake = true;
                        api.stackCash();
                    } else {
                        api.returnCash();
                        notifySafeState(true);
                    }
                }
                if (status.isStacking() && ((lastStatus == null) || !lastStatus.isStacking())) {
                    log.info("Stacking");
                }
                // The bill is counted from the Stacked status's own extended data, and only when
                // canStake shows this driver requested the stack.
                if (status.isStacked() && ((lastStatus == null) || !lastStatus.isStacked())) {
                    log.info("Stacked");
                    updateState(new BvrState(0));
                    if (canStake) {
                        Denomination d = convert(status);
                        stack(d);
                        notifyEvent(7);
                        canStake = false;
                    } else {
                        log.error("Flag CanStack is not set, Can't add bill");
                    }
                    notifySafeState(true);
                    api.unsetCashPolicy();
                }
                // Catches idling statuses that are not pure idling, skipping those that also
                // report stacking or stacked.
                if (status.isIdling() && ((lastStatus == null) || !lastStatus.isIdling()) && !status.isStacking() && !status.isStacked()) {
                    log.info("Idling");
                    updateState(0);
                }

                if (status.isReturning() && ((lastStatus == null) || !lastStatus.isReturning())) {
                    log.info("Returning");
                }

                if (status.isReturned() && ((lastStatus == null) || !lastStatus.isReturned())) {
                    log.info("Returned");
                    api.unsetCashPolicy();
                }

                if (status.isCheated() && ((lastStatus == null) || !lastStatus.isCheated())) {
                    log.info("Cheated");
                }
                if (status.isRejected() && ((lastStatus == null) || !lastStatus.isRejected())) {
                    log.info("Rejected");
                    notifyEvent(2);
                }
                if (status.isJammed() && ((lastStatus == null) || !lastStatus.isJammed())) {
                    log.info("Jammed");
                    updateState(3);
                }
                if (status.isStackerFull() && ((lastStatus == null) || !lastStatus.isStackerFull())) {
                    log.info("StackerFull");
                    updateState(1);
                }
                // Inverted test: it fires when the cassette goes from attached, or unknown, to
                // detached.
                if (!status.isCassetteAttached() && ((lastStatus == null) || lastStatus.isCassetteAttached())) {
                    log.info("Stack out");
                    updateState(2);
                }
                if (status.isPaused() && ((lastStatus == null) || !lastStatus.isPaused())) {
                    log.info("Paused");
                }
                if (status.isCalibration() && ((lastStatus == null) || !lastStatus.isCalibration())) {
                    log.info("Calibration");
                }
                if (status.isPowerUp() && ((lastStatus == null) || !lastStatus.isPowerUp())) {
                    log.info("Power Up");
                }
                if (status.isInvalidCommand() && ((lastStatus == null) || !lastStatus.isInvalidCommand())) {
                    log.info("Invalid Command");
                }
                lastStatus = status;
                onConnSuccess();
            } catch (IOException ex) {
                onConnError(ex);
                randomSleep(500, 500);
                lastStatus = null;
                api.close();
            }
        }
    }

    private Denomination convert(EbdsStatus st) {
        Note n = api.createNote(st.getExtendedData());
        // base * 10^exponent, truncated by the cast: base 5 with exponent 2 gives 500 and getBill
        // receives 50000; with exponent -1 the 0.5 becomes 0.
        int nominal = (int) (n.getBase() * Math.pow(10, n.getExponent()));
        Denomination d = getBill(n.getIsoCode(), nominal * 100);
        log.info("    " + n + "->" + d);
        return d;
    }

    /**
     * Resets the device, returns any held bill and unsets the cash policy, then reads identity
     * strings and the note table. It then publishes a DeviceInfo, adding an update list when newer
     * firmware files are found.
     */
    private void init() throws IOException {
        log.info("------------------------------------------------------------------------");
        log.info("Reset");
        api.reset();
        log.info("Success");
        log.info("Reset count: " + api.queryDeviceResets());
        api.returnCash();
        api.unsetCashPolicy();
        log.info("--------------------------");
        log.info("Bill validator info:");
        String type = api.getAccessorType();
        log.info("Model: " + type);
        String serial = api.getAccessorSerialNumber();
        String boot = api.getAccessorBootPartNumber();
        String variantName = api.getAccessorVariant();
        String variantPart = api.getAccessorVariantPart();
        String variantId = api.getAccessorVariantId();
        String appPart = api.getAccessorApplicationPartNumber();
        String appId = api.getAccessorApplicationId();
        updateState(0);
        log.info("Serial: " + serial);
        log.info("Boot path: " + boot);
        log.info("Application part #/ID: " + appPart + "/" + appId);
        log.info("Variant part #/ID: " + variantPart + "/" + variantId);
        log.info("Variant name: " + variantName);
        log.info("Note description: ");
        Set<Denomination> denominations = new HashSet<>();
        units.clear();

        SimpleCashInfo cashInfo = new SimpleCashInfo();

        // Queries note indexes 1 to 150 inclusive. A null note is skipped; a note with no
        // Denomination still goes into units but not into cashInfo.
        for (int i = 1; i <= 0x96; i++) {
            Note n = api.getNoteDescription(i);
            if (n != null) {
                int nominal = (int) (n.getBase() * Math.pow(10, n.getExponent()));
                Denomination den = getBill(n.getIsoCode(), nominal * 100);
                log.info("    " + n + "->" + den);
                units.put(n, den);
                if (den != null) {
                    denominations.add(den);
                    cashInfo.add(den);
                }
            }
        }

        // The type is queried from the device a second time here, and the parsed version is only
        // logged.
        EbdsVersion version = new EbdsVersion(api.getAccessorType());
        log.info("Version: " + version);

        DeviceInfo info = createDeviceInfo("MEI", "EBDS", DRIVER_VERSION, cashInfo);

        info.setSerial(serial);
        info.setInfo(variantName);
        info.setFirmware(getVersion(appId));
        info.setFirmware1(getVersion(variantId));
        info.setFirmware2(appId + "/" + variantId);
        info.setModel(type);
        log.info("---");
        
        try {
            List<String> files = new LinkedList<>();
            UpdateTask updateTask = new UpdateTask(api, log);
            File app = updateTask.getNewestAppFile();
            if (app != null) {
                files.add(app.getName());
            }
            File bs = updateTask.getNewestBillSetFile();
            if (bs != null) {
                files.add(bs.getName());
            }
            info.setUpdateList(files);
            info.setHasUpdate(!files.isEmpty());
        } catch (InitException ex) {
            log.error("Error on search newest firmwares", ex);
        }
        
        updateDeviceInfo(info);
        
    }

    @Override
    public UpdateApi getUpdateApi() {
        return updateApi;
    }

    // Nine-digit firmware ids are shown as "<7th digit>.<last two digits>"
    private String getVersion(String firmware) {
        // "123456789" becomes "7.89". Anything that is not exactly nine digits is returned
        // unchanged.
        if (firmware.matches("\\d{9}")) {
            return firmware.substring(6, 7) + "." + firmware.substring(7);
        } else {
            return firmware;
        }
    }

    @Override
    protected long getNormalAccTimeout() {
        return 1500L;
    }

    /**
     * Records the request for the polling loop instead of updating directly; a second request made
     * before the loop acts replaces the first.
     */
    private class EbdsUpdateApi implements UpdateApi {

        @Override
        public void update(UpdateOperation operation) {
            updateFirmwareOperation = operation;
        }
    }
}
