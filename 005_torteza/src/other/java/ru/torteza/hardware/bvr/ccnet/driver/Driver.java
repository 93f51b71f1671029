/*
 * Runs the polling loop for a CCNET bill acceptor on a serial port through Api, turning each
 * polled status into state, event, fraud and credit notifications on the base cash-acceptor
 * driver. When no previous status is known, the loop opens the port and then either flashes
 * firmware, if the device is in download mode, or resets it. After that it polls about every 100
 * ms. Most of the handling runs only when the status changes. init() fills the shared units map
 * from the device bill table, and the escrow and stacked branches look notes up in it. update()
 * only stores a pending operation, which the loop runs the next time status 25 is polled. An
 * IOException closes the port and clears the last status, so the next pass starts the connection
 * over.
 */
package ru.torteza.hardware.bvr.ccnet.driver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bvr.ccnet.Api;
import ru.torteza.hardware.bvr.ccnet.BillType;
import ru.torteza.hardware.bvr.ccnet.CcnetInfo;
import ru.torteza.hardware.bvr.ccnet.CcnetStatus;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.hdw.base.UpdateApi;
import ru.torteza.hdw.base.UpdateListener;
import ru.torteza.hdw.base.UpdateOperation;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.BvrState;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * Plain driver for cashcode bill reader
 */
public class Driver extends BaseCashAcceptorDriver implements UpdateApi {
    /**
     * Reported as the driver version in the DeviceInfo built by init().
     */
    private static final String DRIVER_VERSION = "2.1.0";


    private final Api api;
    private final Logger log;
    /**
     * Counts resets made by tryRestore; status 20 or 25 clears it, so the cap applies only to an
     * unbroken run of jam reports.
     */
    private int resetCount = 0;

    /**
     * Maps a bill table id, which arrives as the poll sub-status, to its Denomination; an id can
     * map to null when no Denomination was found for it.
     */
    private final Map<Integer, Denomination> units = new HashMap<Integer, Denomination>();

    /**
     * Pending firmware update stored by update() and taken, then cleared, by the loop on status
     * 25.
     */
    private UpdateOperation operation;
    /**
     * Filled by init(); while it is null, getUpdateApi returns null.
     */
    private CcnetInfo ccnetInfo;
    private final Updater updater;

    public Driver(String type, SerialPort port, BvrOptions options, String currency, Logger log) {
        super(new DeviceId((short) 3, type, (short) 0), port, currency, log);
        api = new Api(port, log);
        updater = new Updater(api, log);
        this.log = log;
    }

    @Override
    public void _run() throws InterruptedException {
        // A null lastStatus marks a connection that must be opened again and also drives change
        // detection; canStack remembers, between the escrow and stacked reports, that the escrowed
        // note was accepted.
        CcnetStatus lastStatus = null;
        boolean canStack = false;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Reached on the first pass and after every IOException, because the catch block
                // clears lastStatus.
                if (lastStatus == null) {
                    log.debug("Last status is null");
                    api.open();
                    // A device in download mode is flashed instead of reset, so a half-finished
                    // flashing is completed before normal polling.
                    if (api.isDownloadMode()) {
                        emergencyUpdate();
                    } else {
                        log.info("Send reset");
                        api.reset();
                    }
                    sleep(500);

                }
                sleep(100); //Poll interval

                CcnetStatus currStatus = api.poll();
                // Re-initialises when the status leaves 19 (logged as Init), or when the first
                // poll after a reconnect is already 25 (logged as Unit disable), so the bill table
                // and identification are read in both cases; init is skipped while the status is
                // 67, 68 or 24.
                if ((lastStatus != null && (lastStatus.getStatus() == 19) &&
                        !lastStatus.equals(currStatus)) || (currStatus.getStatus() == 25 && lastStatus == null)) {
                    log.info("Current status = " + currStatus);
                    if (!(currStatus.getStatus() == 67 ||
                            currStatus.getStatus() == 68 ||
                            currStatus.getStatus() == 24))
                        init();
                    else log.info("Wrong status, skip reinit");
                }

                // Runs on every poll, repeated statuses included, so the device is driven back to
                // the enabled flag each cycle: while 20 is polled and the driver is disabled it
                // sends disable, and while 25 is polled it first runs any pending update and then
                // sends enable if enabled.
                switch (currStatus.getStatus()) {
                    case 20:
                        notifySafeState(true);
                        resetCount = 0;
                        //forced disabled
                        if (!isEnabled()) {
                            api.disable();
                        }
                        break;
                    case 25:
                        notifySafeState(true);
                        resetCount = 0;
                        if (operation != null) {
                            // The operation is cleared before updating, so a failing update is not
                            // retried on the next poll of status 25.
                            UpdateListener ul = operation.getListener();
                            operation = null;
                            normalUpdate(ul);
                        }
                        if (isEnabled()) {
                            api.enable();
                        }
                        break;
                }


                // only status changes are handled and confirm the connection
                if (currStatus.equals(lastStatus)) {
                    continue;
                }

                // Labelled so that the nested sub-status switch can leave this outer switch
                // directly.
                statusSwitch:
                switch (currStatus.getStatus()) {
                    case 16:
                    case 17:
                    case 18:
                        log.info("Power up");
                        api.reset();
                        break;
                    case 19:
                        log.info("Init");
                        break;
                    case 20:
                        log.info("Idle");
                        updateState(new BvrState(0));
                        break;
                    case 25:
                        log.info("Unit disable");
                        updateState(new BvrState(0));
                        break;
                    case 68:
                        log.info("Bill jamm in stack");
                        updateState(new BvrState(4));
                        // Jams first update the state and then attempt a reset through tryRestore,
                        // up to its cap.
                        tryRestore();
                        break;

                    case 67:
                        log.info("Bill jamm in head");
                        updateState(new BvrState(3));
                        tryRestore();
                        break;
                    case 65:
                        log.info("Stack overflow");
                        updateState(new BvrState(1));
                        break;
                    case 66:
                        log.info("Stack out");
                        updateState(new BvrState(2));
                        break;

                    case 26:
                        log.debug("Hold");
                        break;
                    case 27:
                        log.info("Buzy, sleep 100*" + currStatus.getSubStatus() + " ms");
                        // Waits as long as the device asks, in steps of 100 ms; a sub-status of 5
                        // gives a 500 ms pause before the next poll.
                        sleep(100 * currStatus.getSubStatus());
                        break;
                    case 69:
                        log.info("Cheat?");
                        notifyFraud(0);
                        break;
                    case 70:
                        log.info("Pause");
                        break;
                    case 71:
                        // Cases that leave with break statusSwitch skip the unknown-cause report
                        // below; every other sub-status reaches it and sets state -7.
                        switch (currStatus.getSubStatus()) {
                            case 0x50:
                                log.info("Fail: stack motor");
                                updateState(new BvrState(5));
                                break statusSwitch;
                            case 0x51:
                            case 0x52:
                                log.info("Fail: transport motor");
                                updateState(new BvrState(6));
                                break statusSwitch;
                            case 0x53:
                                log.info("Fail: align motor");
                                updateState(new BvrState(7));
                                break statusSwitch;
                            case 0x54:
                                log.info("Fail: init stack");
                                updateState(new BvrState(8));
                                break statusSwitch;
                            case 0x55:
                                log.info("Fail: optic canal");
                                updateState(new BvrState(9));
                                break statusSwitch;
                            case 0x56:
                                log.info("Fail: magnetic canal");
                                updateState(new BvrState(10));
                                break statusSwitch;
                            case 0x5F:
                                log.info("Fail: capacitance canal");
                                updateState(new BvrState(11));
                                break statusSwitch;
                            case 0x9B:
                                log.info("Fail: lost communication with the SmartStick");
                                updateState(new BvrState(-7));
                                break;
                        }
                        notifyProblemOnce("Unknown fail cause: " + BU.toHex(currStatus.getSubStatus()));
                        updateState(new BvrState(-7));
                        break;
                    case 21:
                        log.info("Accepting");
                        notifyEvent(1);
                        break;
                    case 23:
                        log.info("Stacking");
                        break;
                    case 128: {
                        // Note held in escrow: the safe state is false while the note is held, and
                        // canStack(d) decides whether to stack or return it; a stack decision is
                        // kept in canStack for the later stacked report.
                        Denomination d = units.get(currStatus.getSubStatus());
                        log.info("Escrow position, note id: " + currStatus.getSubStatus() + "->" + d);
                        notifySafeState(false);
                        if (canStack(d)) {
                            canStack = true;
                            api.stackCash();
                        } else {
                            api.returnCash();
                            notifySafeState(true);
                        }
                        break;
                    }
                    case 24:
                        log.info("Returning");
                        // Clearing the flag means a stacked report after a return is credited only
                        // for a Denomination of type 1.
                        canStack = false;
                        notifySafeState(true);
                        break;
                    case 130:
                        log.info("Bill returned");
                        break;
                    case 129: {
                        // A stacked report that directly follows a returning status is flagged as
                        // fraud 5 before the note is evaluated.
                        if (lastStatus != null && lastStatus.getStatus() == 24) {
                            notifyFraud(5);
                        }
                        Denomination d = units.get(currStatus.getSubStatus());
                        log.info("Stacked note id=" + currStatus.getSubStatus() + "->" + d);
                        // A note is credited only when its Denomination is known and it is either
                        // of type 1 or was accepted at escrow; a null Denomination is never
                        // credited.
                        if (d == null || d.getType() != 1 && !canStack)
                            notifyProblem("Flag CanStack is not set, Can't add bill");
                        else {
                            stack(d);
                            notifyEvent(7);
                        }
                        notifySafeState(true);
                        canStack = false;
                        break;
                    }
                    case 28: {
                        // A reject that directly follows stacking is flagged as fraud 1.
                        if (lastStatus != null && lastStatus.getStatus() == 23) {
                            notifyFraud(1);
                        }
                        // Each reject cause maps to an event and, for some causes, a fraud code;
                        // cause 104 is only logged, and unknown causes are reported once.
                        switch (currStatus.getSubStatus()) {
                            case 108:
                                log.debug("Reject: length error");
                                notifyEvent(4);

                                break;
                            case 104:
                                log.debug("Reject: inhibit error");
                                break;
                            case 146:
                            case 147:
                            case 148:
                            case 149:
                                log.debug("Reject: barcode");
                                notifyEvent(2);
                                break;
                            case 106:
                                log.info("Reject: operation error");
                                notifyEvent(2);
                                break;

                            case 103:
                                log.info("Reject: optic error");
                                notifyEvent(3);
                                notifyFraud(2);
                                break;

                            case 101:
                                log.info("Reject: identification error");
                                notifyEvent(5);
                                notifyFraud(2);

                                break;
                            case 102:
                                log.info("Reject: verification error");
                                notifyEvent(5);
                                notifyFraud(2);
                                break;
                            case 96:
                                log.info("Reject: insert error");
                                notifyEvent(2);
                                notifyFraud(3);
                                break;

                            case 100:
                                log.info("Reject: transport error");
                                notifyEvent(6);
                                notifyFraud(3);
                                break;

                            case 97:
                                log.info("Reject: dielectric error");
                                notifyEvent(2);
                                break;
                            case 109:
                                log.info("Reject: UV");
                                notifyEvent(2);
                                break;
                            case 98:
                                log.info("Reject: previos bill in head");
                                notifyEvent(2);
                                break;
                            case 99:
                                log.info("Reject: multiple factor error");
                                notifyEvent(2);
                                break;


                            default:
                                notifyProblemOnce("Unknown reject cause: " + BU.toHex(currStatus.getSubStatus()));
                                break;
                        }
                        notifySafeState(true);
                        log.debug("Reject");
                        break;
                    }
                    default:
                        notifyProblemOnce("Unknown poll state: " + BU.toHex(currStatus.getStatus()));
                        break;
                }
                // Reached only for a changed status, so lastStatus and onConnSuccess advance only
                // on status changes.
                lastStatus = currStatus;
                onConnSuccess();
            } catch (IOException ex) {
                onConnError(ex);
                // Closing the port and clearing lastStatus makes the next pass reopen the port and
                // reset or flash the device.
                api.close();
                randomSleep(500, 500);
                lastStatus = null;
            }
        }
    }

    /**
     * Resets only while the counter is below 5 after incrementing: the first four jam reports in a
     * row reset the device, and later ones only update the state.
     */
    private void tryRestore() throws IOException {
        resetCount++;
        if (resetCount < 5) {
            api.reset();
        }
    }

    @Override
    public UpdateApi getUpdateApi() {
        // Offers this driver as the update API only after init has identified a model that Updater
        // supports.
        return updater.isSupportFwUpdate(ccnetInfo) ? this : null;
    }

    @Override
    public void update(UpdateOperation operation) {
        // Only records the operation; it runs on the polling thread at the next status 25, and a
        // second call before then replaces the first.
        if (operation == null) throw new NullPointerException("UpdateOperation is null");
        this.operation = operation;
    }

    /**
     * Complete init procedure. Include update device info, building bill table.
     */
    private void init() throws IOException {
        log.debug("Init done. Get status");
        log.debug("Set options");
        Set<Denomination> den = new HashSet<Denomination>();

        BillType[] billTypes = api.billTable();
        if (billTypes != null) {
            log.info("Bill table: ");
            // Entries count as bills until a nominal is lower than the one before it, and every
            // entry from then on counts as a coin; nominals 10, 50, 100, 5, 10 give three bills
            // and two coins.
            boolean bill = true;
            int nom = 0;
            // The map is cleared only when a table was read, so a null table keeps the previous
            // mapping.
            units.clear();
            for (BillType bt : billTypes) {
                if (bt.getNominal() < nom && bill)
                    bill = false;
                Denomination d;
                if (bill)
                    d = getBill(bt.getCurrency(), bt.getNominal() * 100);
                else
                    d = getCoin(bt.getCurrency(), bt.getNominal() * 100);
                nom = bt.getNominal();
                log.info("    " + bt + "->" + d);
                // The id is stored even when d is null, so later lookups return null; only
                // non-null values enter the denomination set.
                units.put(bt.getId(), d);
                if (d != null)
                    den.add(d);
            }
        } else {
            log.error("Bill table is wrong");
        }
        DeviceInfo info = createDeviceInfo("CashCode", "CCNET", DRIVER_VERSION, den);
        // Kept in ccnetInfo, which getUpdateApi consults.
        ccnetInfo = api.identification();
        log.info("Device info:");
        log.info("    Model: " + ccnetInfo.getModel());
        log.info("    Firmware: " + ccnetInfo.getFirmware());
        log.info("    Part number: " + ccnetInfo.getPartNumber());
        log.info("    Serial number: " + ccnetInfo.getSerialNumber());
        info.setModel(ccnetInfo.getModel());
        info.setFirmware(ccnetInfo.getFirmware());
        info.setSerial(ccnetInfo.getSerialNumber());
        // Runs before updateDeviceInfo, so the published info already carries the update flag and
        // list.
        updater.checkFirmwareUpdate(info);
        updateDeviceInfo(info);
    }

    /**
     * Flashes a device found in download mode, with state -8 during loading and 0 afterwards. On
     * UpdateFailureException it sets state -7 and interrupts the thread, which ends the _run loop.
     * An IOException instead reaches the loop catch and reconnects.
     */
    private void emergencyUpdate() throws IOException, InterruptedException {
        log.info("Device in downloading mode, necessary to complete the flashing process");
        try {
            updateState(-8);
            updater.onlyLoad();
            updateState(0);
        } catch (UpdateFailureException ex) {
            log.error("Error on load firmware", ex);
            updateState(-7);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs a requested update and reports its duration in milliseconds to the listener on success,
     * or the failure message on UpdateFailureException; an IOException skips the listener and
     * reaches the loop catch.
     */
    private void normalUpdate(UpdateListener listener) throws IOException, InterruptedException {
        try {
            long start = System.currentTimeMillis();
            updateState(-8);
            updater.update();
            updateState(0);
            listener.onSuccess(System.currentTimeMillis() - start);
        } catch (UpdateFailureException ex) {
           log.error("Error on load firmware", ex);
            listener.onError(ex.getMessage());
        }
    }
}
