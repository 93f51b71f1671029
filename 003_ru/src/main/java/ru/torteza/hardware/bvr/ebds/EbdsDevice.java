/*
 * Runs a bill validator as a cash acceptor. runLoop polls the status every 100 ms, reacts when
 * each status bit turns on, and reports states, denominations and results through the
 * CashAcceptorDriver base. After each port open, initialize resets the unit, rebuilds the
 * note-to-denomination map and publishes DeviceInfo. Firmware update requests are only queued by
 * OperationListener and carried out by runLoop. Any IOException closes the port, and the next pass
 * reopens and reinitializes.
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
import ru.torteza.hdw.base.FirmwareUpdater;
import ru.torteza.hdw.base.UpdateListenerAdapter;
import ru.torteza.hdw.base.UpdateOperation;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.cashin.CashAcceptorDriver;
import ru.torteza.hdw.dev.acceptor.AcceptorState;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public final class EbdsDevice extends CashAcceptorDriver {

    private static final String firmwareVersion = "3.0.0";

    private final BillValidator protocol;
    private final Logger log;
    /**
     * Rebuilt by each initialize; keys compare on all BillNote fields, and notes with no matching
     * Denomination are kept with a null value.
     */
    private final HashMap<BillNote, Denomination> denominations = new HashMap<>();
    private final FirmwareUpdater operationListener = new OperationListener();
    /**
     * Set by OperationListener.startUpdate, then run and cleared by runLoop on a non-failure poll;
     * a second request made before then replaces the first.
     */
    private UpdateOperation pendingOperation;

    public EbdsDevice(SerialPort port, Serializator szt, Logger log) {
        super(new DeviceId((short) 3, Factory.DESCRIPTION.getType()), port, szt, log);
        this.protocol = new BillValidator(port, log);
        this.log = log;
    }

    @Override
    protected final int getBoxNumber() {
        return 1000;
    }

    /**
     * lastStatus doubles as the connection flag: null means the port must be opened and the device
     * initialized, and any IOException resets it to null. Each edge block below fires only when a
     * flag turns on since the previous poll, or on the first poll after opening. canStake carries
     * the escrow decision over to the later stacked event. An InterruptedException from the pauses
     * ends the loop.
     */
    @Override
    protected final void runLoop() throws InterruptedException {
        EbdsStatus lastStatus = null;
        boolean canStake = false;

        while (!Thread.currentThread().isInterrupted()) {
            this.pause(100);

            try {
                if (lastStatus == null) {
                    this.log.info("Try to open port");
                    this.protocol.open();

                    // A unit found in download mode is flashed before initialize runs; the updater
                    // runs twice in a row, with state -8 while it runs and 0 afterwards.
                    if (this.protocol.isDownloadMode()) {
                        this.log.info("Device in downloading mode, necessary to complete the flashing process");

                        this.setStateCode(-8);
                        (new EbdsFirmwareUpdater(this.protocol, this.log)).update(new UpdateListenerAdapter(this));
                        this.log.info("Run update again");
                        (new EbdsFirmwareUpdater(this.protocol, this.log)).update(new UpdateListenerAdapter(this));
                        this.setStateCode(0);
                    }

                    this.initialize();
                }

                EbdsStatus status = this.protocol.getStatus();

                // Raw bits are logged only on a change; equals ignores the extended bytes and bit
                // 0 of byte 0, so changes only there are not logged.
                if (!status.equals(lastStatus)) {
                    this.protocol.logStatusBits(status.getStatusBytes());
                }

                // Repeated failure polls are only recorded, so the reset below runs once per
                // failure episode; failure polls never reach onSuccess.
                if (status.isFailure() && lastStatus != null && lastStatus.isFailure()) {
                    lastStatus = status;
                } else if (status.isFailure()) {
                    this.notifyProblem("Failure state");
                    this.log.info("Failure, try to reset");
                    this.protocol.ping();
                    this.pause(5000);

                    if (this.protocol.getStatus().isFailure()) {
                        this.log.info("Failure again, set error state");
                        this.setStateCode(-7);
                    }

                    lastStatus = status;
                } else {
                    // A queued update waits for a non-failure poll; initialize then reruns so the
                    // note map and device info match the new firmware.
                    if (this.pendingOperation != null) {
                        this.log.info("Necessary to update the firmware");

                        this.setStateCode(-8);
                        (new EbdsFirmwareUpdater(this.protocol, this.log)).update(this.pendingOperation.getListener());
                        this.pendingOperation = null;
                        this.setStateCode(0);
                        this.initialize();
                    }

                    // Enable is synced with isActive only when byte 1 is exactly 0x01, so enable
                    // or disable is sent only while the unit shows idling alone.
                    if (status.isEnabled()) {
                        if (this.isActive()) {
                            if (!this.protocol.isEnabled()) {
                                this.log.info("Enable equipment");
                                this.protocol.enable();
                            }
                        } else if (this.protocol.isEnabled()) {
                            this.log.info("Disable equipment");
                            this.protocol.disable();
                        }
                    }

                    if (status.isPowerUp() && (lastStatus == null || !lastStatus.isPowerUp())) {
                        this.log.info("Power Up");
                    }

                    if (status.isEnabled() && (lastStatus == null || !lastStatus.isEnabled()) && !status.isPowerUp()) {
                        this.log.info("Idling");
                        this.setStateCode(0);
                    }

                    if (status.isAccepting() && (lastStatus == null || !lastStatus.isAccepting())) {
                        this.log.info("Accepting");
                        this.protocol.clearModes();
                        this.pauseRandom(1);
                    }

                    Denomination denomination;
                    // Escrow opens a transaction with recordResult(false). A note that passes
                    // canAccept is stacked and canStake is set; any other note is returned and the
                    // result is closed at once.
                    if (status.isEscrow() && (lastStatus == null || !lastStatus.isEscrow())) {
                        this.recordResult(false);
                        this.log.info("Escrow position");
                        denomination = this.toDenomination(status);
                        if (this.canAccept(denomination)) {
                            this.log.info("Stack bill...");
                            canStake = true;
                            this.protocol.setStackMode();
                        } else {
                            this.protocol.setReturnMode();
                            this.recordResult(true);
                        }
                    }

                    if (status.isStacking() && (lastStatus == null || !lastStatus.isStacking())) {
                        this.log.info("Stacking");
                    }

                    // Stacked also needs non-empty extended bytes. The note goes to
                    // processDenomination only if this loop accepted it at escrow, otherwise an
                    // error is logged; either way the result is closed and the modes are cleared.
                    if (status.isStacked() && (lastStatus == null || !lastStatus.isStacked())) {
                        this.log.info("Stacked");
                        this.setState(new AcceptorState(0));
                        if (canStake) {
                            this.processDenomination(this.toDenomination(status));
                            this.pauseRandom(7);
                            canStake = false;
                        } else {
                            this.log.error("Flag CanStack is not set, Can't add bill");
                        }
                        this.recordResult(true);
                        this.protocol.clearModes();
                    }

                    if (status.isIdling() && (lastStatus == null || !lastStatus.isIdling()) && !status.isStacking() && !status.isStacked()) {
                        this.log.info("Idling");
                        this.setStateCode(0);
                    }

                    if (status.isReturning() && (lastStatus == null || !lastStatus.isReturning())) {
                        this.log.info("Returning");
                    }

                    if (status.isReturned() && (lastStatus == null || !lastStatus.isReturned())) {
                        this.log.info("Returned");
                        this.protocol.clearModes();
                    }

                    if (status.isCheated() && (lastStatus == null || !lastStatus.isCheated())) {
                        this.log.info("Cheated");
                    }

                    if (status.isRejected() && (lastStatus == null || !lastStatus.isRejected())) {
                        this.log.info("Rejected");
                        this.pauseRandom(2);
                    }

                    // Jam, stacker full and stack out set state codes 3, 1 and 2.
                    if (status.isJammed() && (lastStatus == null || !lastStatus.isJammed())) {
                        this.log.info("Jammed");
                        this.setStateCode(3);
                    }

                    if (status.isStackerFull() && (lastStatus == null || !lastStatus.isStackerFull())) {
                        this.log.info("StackerFull");
                        this.setStateCode(1);
                    }

                    // Inverted edge: this fires when bit 4 of byte 2 goes from set to clear, or
                    // when it is clear on the first poll after opening.
                    if (!status.isStackOut() && (lastStatus == null || lastStatus.isStackOut())) {
                        this.log.info("Stack out");
                        this.setStateCode(2);
                    }

                    if (status.isPaused() && (lastStatus == null || !lastStatus.isPaused())) {
                        this.log.info("Paused");
                    }

                    if (status.isCalibrating() && (lastStatus == null || !lastStatus.isCalibrating())) {
                        this.log.info("Calibration");
                    }

                    if (status.isPowerUp() && (lastStatus == null || !lastStatus.isPowerUp())) {
                        this.log.info("Power Up");
                    }

                    if (status.isInvalidCommand() && (lastStatus == null || !lastStatus.isInvalidCommand())) {
                        this.log.info("Invalid Command");
                    }

                    // Only non-failure polls get here; this status becomes the baseline for the
                    // next poll's edge checks.
                    lastStatus = status;
                    this.onSuccess();
                }
            } catch (IOException ex) {
                this.onError(ex);
                this.pauseWithJitter(500, 500);
                lastStatus = null;
                this.protocol.close();
            }
        }

    }

    /**
     * Maps the note in the status's extended bytes with the same scaling as initialize: base ×
     * 10^exponent, then × 100 for the lookup. For example, base 5 and exponent 2 give 500, looked
     * up as 50000.
     */
    private Denomination toDenomination(EbdsStatus st) {
        BillNote note = this.protocol.parseNote(st.getExtendedBytes());
        int nominal = (int) ((double) note.getBase() * Math.pow(10.0, (double) note.getExponent()));
        Denomination denom = this.getDenomination(note.getIsoCode(), nominal * 100);
        this.log.info("    " + note + "->" + denom);
        return denom;
    }

    /**
     * Called after each port open and after each firmware update. An IOException propagates to
     * runLoop, so DeviceInfo is published only when all reads succeed; a failed firmware search
     * (InitException) is only logged.
     */
    private void initialize() throws IOException {
        this.log.info("------------------------------------------------------------------------");
        this.log.info("Reset");
        this.protocol.ping();
        this.log.info("Success");
        this.log.info("Reset count: " + this.protocol.getBillCount());
        this.protocol.setReturnMode();
        this.protocol.clearModes();
        this.log.info("--------------------------");
        this.log.info("Bill validator info:");

        // Each value reaches DeviceInfo under the local name it is stored in: the getSerialNumber
        // result is the model, and the getPartNumber result is the serial.
        String type = this.protocol.getSerialNumber();
        this.log.info("Model: " + type);

        String serial = this.protocol.getPartNumber();
        String boot = this.protocol.getModelName();
        String variantName = this.protocol.getOptions();
        String variantPart = this.protocol.getBootVersion();
        String variantId = this.protocol.getProductCode();
        String appPart = this.protocol.getCodeName();
        String appId = this.protocol.getBuildDate();
        this.setStateCode(0);

        this.log.info("Serial: " + serial);
        this.log.info("Boot path: " + boot);
        this.log.info("Application part #/ID: " + appPart + "/" + appId);
        this.log.info("Variant part #/ID: " + variantPart + "/" + variantId);
        this.log.info("Variant name: " + variantName);
        this.log.info("Note description: ");
        Set<Denomination> denominationSet = new HashSet<>();
        this.denominations.clear();
        SimpleCashInfo cashInfo = new SimpleCashInfo();


        BillNote note;
        // Slots are read from 1 up to 150, stopping at the first null. Base 1 and exponent 3 give
        // nominal 1000, looked up as 100000; notes with no Denomination stay in the map but are
        // left out of the cash info.
        for (int i = 1; i <= 150 && (note = this.protocol.readNote(i)) != null; ++i) {
            int nominal = (int) ((double) note.getBase() * Math.pow(10.0, (double) note.getExponent()));
            Denomination den = this.getDenomination(note.getIsoCode(), nominal * 100);
            this.log.info("    " + note + "->" + den);
            this.denominations.put(note, den);
            if (den != null) {
                denominationSet.add(den);
                cashInfo.addDenomination(den);
            }
        }

        EbdsVersion version = new EbdsVersion(this.protocol.getSerialNumber());
        this.log.info("Version: " + version);
        DeviceInfo info = this.buildDeviceInfo("MEI", "EBDS", "3.0.0", cashInfo);
        info.setSerial(serial);
        info.setInfo(variantName);
        // For example, appId "000000123" is shown as "1.23"; firmware2 keeps both raw ids joined
        // by "/".
        info.setFirmware(formatFirmware(appId));
        info.setFirmware1(formatFirmware(variantId));
        info.setFirmware2(appId + "/" + variantId);
        info.setModel(type);
        this.log.info("---");

        // Collects the names of any application or billset firmware files the updater finds;
        // hasUpdate is true when at least one was found.
        try {
            List<String> files = new LinkedList<>();
            EbdsFirmwareUpdater updateTask = new EbdsFirmwareUpdater(this.protocol, this.log);
            File appFile = updateTask.getAppFirmware();
            if (appFile != null) {
                files.add(appFile.getName());
            }

            File billsetFile = updateTask.getBillsetFirmware();
            if (billsetFile != null) {
                files.add(billsetFile.getName());
            }

            info.setUpdateList(files);
            info.setHasUpdate(!files.isEmpty());
        } catch (InitException ex) {
            this.log.error("Error on search newest firmwares", ex);
        }

        this.updateInfo(info);
    }

    @Override
    public final FirmwareUpdater getFirmwareUpdater() {
        return this.operationListener;
    }

    // nine-digit ids are shown as "X.YY" from their last three digits
    private static String formatFirmware(String firmware) {
        // Anything that is not exactly nine digits, such as "V1.2", is returned unchanged.
        if (firmware.matches("\\d{9}")) {
            return firmware.substring(6, 7) + "." + firmware.substring(7);
        } else {
            return firmware;
        }
    }

    @Override
    protected final long getStackTimeout() {
        return 1500L;
    }

    /**
     * Only records the request; runLoop performs it on its next non-failure poll, reports through
     * the operation's own listener, then reinitializes.
     */
    final class OperationListener implements FirmwareUpdater {
        private EbdsDevice device;

        private OperationListener() {
            this.device = EbdsDevice.this;
        }

        @Override
        public final void startUpdate(UpdateOperation operation) {
            this.device.pendingOperation = operation;
        }
    }
}
