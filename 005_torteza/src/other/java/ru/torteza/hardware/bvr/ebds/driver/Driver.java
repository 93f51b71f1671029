/*
 * Drives the bill validator from a single polling loop. _run opens the port, finishes an
 * interrupted firmware download if the device reports one, runs init, then polls about every 100
 * ms and reacts only to flags that changed since the previous poll. An escrowed bill is stacked or
 * returned depending on canStack, and it is credited only when the stacked state follows a stack
 * request. init resets the device and publishes its identity, denominations and available update
 * files. Update requests made through getUpdateApi are stored in a field and carried out by the
 * loop between polls.
 */
package ru.torteza.hardware.bvr.ebds.driver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bvr.ebds.Api;
import ru.torteza.hardware.bvr.ebds.EbdsStatus;
import ru.torteza.hardware.bvr.ebds.EbdsVersion;
import ru.torteza.hardware.bvr.ebds.Note;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.InitException;
import ru.torteza.hdw.base.SimpleUpdateListener;
import ru.torteza.hdw.base.UpdateApi;
import ru.torteza.hdw.base.UpdateOperation;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.BvrState;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;

public class Driver extends BaseCashAcceptorDriver {
    private static final String DRIVER_VERSION = "2.2.8";

    /**
     * All device commands from the loop and from init go through this one instance.
     */
    private final Api api;
    private final Logger log;

    /**
     * Filled by init from the device's note table and cleared first on each init, so a re-init
     * does not keep stale notes; a value may be null.
     */
    private final HashMap<Note, Denomination> units = new HashMap<>();
    /**
     * Handed out by getUpdateApi; it only records the requested operation for the polling loop.
     */
    private final UpdateApi updateApi = new EbdsUpdateApi();
    // set when a firmware update is requested, cleared after it is done
    private UpdateOperation updateFirmwareOperation;

    public Driver(String type, SerialPort port, BvrOptions options, String currency, Logger log) {
        super(new DeviceId((short)3, type, (short)0), port, currency, log);
        // The Api shares the same serial port and logger as the base driver.
        api = new Api(port, log);
        this.log = log;
    }

    @Override
    protected void _run() throws InterruptedException {
        // null means the port must be opened and the device initialised; it also makes every set
        // flag count as a change on the first poll after init.
        EbdsStatus lastStatus = null;

        // Set when an escrowed bill is sent to the stacker and cleared once it is credited, so a
        // stacked state with no preceding stack request credits nothing.
        boolean canStake = false;

        while (!Thread.currentThread().isInterrupted()) {
            sleep(100);
            try {
                if (lastStatus == null) {
                    log.info("Try to open port");
                    api.open();
                    // The update task is run twice, with state -8 reported during it and 0
                    // afterwards, before normal initialisation.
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
                // Any IOException from here on drops to the catch block, which forces a reopen and
                // a full init.
                final EbdsStatus status = api.poll();
                // Raw bytes are logged only on change; equals ignores the low bit of byte 0 and
                // the extended data, so changes limited to those are not logged.
                if (!status.equals(lastStatus)) {
                    api.debugData(status.getData());
                }
                // A failure already seen on the previous poll is skipped with no other handling.
                if (status.isFailure() && lastStatus != null && lastStatus.isFailure()) {
                    lastStatus = status;
                    continue;
                }
                // On a new failure: reset, wait 5 s and poll once more, and set state -7 only if
                // that poll still fails. lastStatus takes the failed status, so a failure on the
                // next poll is caught by the branch above.
                if (status.isFailure() && (lastStatus == null || !lastStatus.isFailure())) {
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
                // A requested update runs here synchronously, after failure handling and before
                // state handling; init then runs again, refreshing the published device info.
                if (updateFirmwareOperation != null) {
                    //обновление прошивки во время работы
                    log.info("Necessary to update the firmware");
                    updateState(-8);
                    UpdateTask updateTask = new UpdateTask(api, log);
                    updateTask.update(updateFirmwareOperation.getListener());
                    updateFirmwareOperation = null;
                    updateState(0);
                    init();
                }
                // Enable and disable are sent only while byte 1 is exactly the idle flag, and only
                // when the device's enabled state differs from the one the base driver wants.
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
                if (status.isPowerUp() && (lastStatus == null || !lastStatus.isPowerUp())) {
                    log.info("Power Up");
                }
                // Skipped while the power-up flag is set.
                if (status.isOnlyIdling() && (lastStatus == null || !lastStatus.isOnlyIdling()) && !status.isPowerUp()) {
                    log.info("Idling");
                    updateState(0);
                }
                if (status.isAccepting() && (lastStatus == null || !lastStatus.isAccepting())) {
                    log.info("Accepting");
                    api.unsetCashPolicy();
                    notifyEvent(1);
                }
                // On entry to escrow the bill is marked as not safe and converted from the
                // extended data. It is then stacked if canStack accepts it, or returned, in which
                // case the safe state is restored at once.
                if (status.isEscrowed() && (lastStatus == null || !lastStatus.isEscrowed())) {
                    notifySafeState(false);
                    log.info("Escrow position");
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
                if (status.isStacking() && (lastStatus == null || !lastStatus.isStacking())) {
                    log.info("Stacking");
                }
                // isStacked also requires nonzero extended data, which convert uses here to find
                // the credited denomination.
                if (status.isStacked() && (lastStatus == null || !lastStatus.isStacked())) {
                    log.info("Stacked");
                    updateState(new BvrState(0));
                    if (canStake) {
                        stack(convert(status));
                        notifyEvent(7);
                        canStake = false;
                    } else {
                        log.error("Flag CanStack is not set, Can't add bill");
                    }
                    notifySafeState(true);
                    api.unsetCashPolicy();
                }
                // Excludes stacking and stacked polls, so the state is not reset to 0 while a bill
                // is being stored.
                if (status.isIdling() && (lastStatus == null || !lastStatus.isIdling()) && !status.isStacking() && !status.isStacked()) {
                    log.info("Idling");
                    updateState(0);
                }
                if (status.isReturning() && (lastStatus == null || !lastStatus.isReturning())) {
                    log.info("Returning");
                }
                if (status.isReturned() && (lastStatus == null || !lastStatus.isReturned())) {
                    log.info("Returned");
                    api.unsetCashPolicy();
                }
                if (status.isCheated() && (lastStatus == null || !lastStatus.isCheated())) {
                    log.info("Cheated");
                }
                if (status.isRejected() && (lastStatus == null || !lastStatus.isRejected())) {
                    log.info("Rejected");
                    notifyEvent(2);
                }
                if (status.isJammed() && (lastStatus == null || !lastStatus.isJammed())) {
                    log.info("Jammed");
                    updateState(3);
                }
                if (status.isStackerFull() && (lastStatus == null || !lastStatus.isStackerFull())) {
                    log.info("StackerFull");
                    updateState(1);
                }
                // Inverted test: fires when the cassette flag clears, and on the first poll if the
                // cassette is absent then.
                if (!status.isCassetteAttached() && (lastStatus == null || lastStatus.isCassetteAttached())) {
                    log.info("Stack out");
                    updateState(2);
                }
                if (status.isPaused() && (lastStatus == null || !lastStatus.isPaused())) {
                    log.info("Paused");
                }
                if (status.isCalibration() && (lastStatus == null || !lastStatus.isCalibration())) {
                    log.info("Calibration");
                }
                if (status.isPowerUp() && (lastStatus == null || !lastStatus.isPowerUp())) {
                    log.info("Power Up");
                }
                if (status.isInvalidCommand() && (lastStatus == null || !lastStatus.isInvalidCommand())) {
                    log.info("Invalid Command");
                }

                // Reached only when no failure branch continued, so onConnSuccess is reported only
                // after a full pass.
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

    @Override
    protected long getNormalAccTimeout() {
        return 1500L;
    }

    /**
     * nominal is base times ten to the exponent, truncated to int, then scaled by 100: base 5 and
     * exponent 2 give 500, which is looked up as 50000.
     */
    private Denomination convert(EbdsStatus st) {
        Note n = api.createNote(st.getExtendedData());
        int nominal = (int) (n.getBase() * Math.pow(10, n.getExponent()));
        Denomination d = getBill(n.getIsoCode(), nominal * 100);
        log.info("    " + n + "->" + d);
        return d;
    }

    /**
     * Called after each open and after a firmware update. It resets the device, returns any held
     * bill and clears the cash policy before reading identity strings. It then rebuilds units from
     * up to 50 note descriptions and publishes a DeviceInfo.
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
        String boot = api.getAccessorBootPartNumner();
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
        // Note indices start at 1, and the first null description ends the scan.
        for (int i = 1; i <= 50; i++) {
            Note n = api.getNoteDescription(i);
            if (n == null) {
                break;
            }
            int nominal = (int) (n.getBase() * Math.pow(10, n.getExponent()));
            Denomination den = getBill(n.getIsoCode(), nominal * 100);
            log.info("    " + n + "->" + den);
            units.put(n, den);
            if (den != null) {
                denominations.add(den);
            }
        }
        // Parsed from the same type string as the model; a cassette size of 0 means no match and
        // is published as null.
        EbdsVersion version = new EbdsVersion(api.getAccessorType());
        log.info("Version: " + version);
        DeviceInfo info = createDeviceInfo("MEI", "EBDS", DRIVER_VERSION, denominations, version.getCassetteSize() > 0 ? Integer.valueOf(version.getCassetteSize()) : null);
        info.setSerial(serial);
        info.setInfo(variantName);
        info.setFirmware(getVersion(appId));
        info.setFirmware1(getVersion(variantId));
        // The raw ids are kept here, while firmware and firmware1 get the shortened form from
        // getVersion.
        info.setFirmware2(appId + '/' + variantId);
        info.setModel(type);
        log.info("---");
        // A failure to find update files is only logged, and the info is still published without
        // an update list.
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

    /**
     * A nine-digit id becomes its seventh digit, a dot and its last two digits, so 123456789 gives
     * 7.89; any other string is returned unchanged.
     */
    private String getVersion(String firmware) {
        if(firmware.matches("\\d{9}")) {
            return firmware.substring(6, 7) + "." + firmware.substring(7);
        } else {
            return firmware;
        }
    }

    /**
     * Only records the operation; a second call before the loop reaches it replaces the first, and
     * the loop clears the field once the update has run.
     */
    private class EbdsUpdateApi implements UpdateApi {
        @Override
        public void update(UpdateOperation operation) {
            updateFirmwareOperation = operation;
        }
    }

}
