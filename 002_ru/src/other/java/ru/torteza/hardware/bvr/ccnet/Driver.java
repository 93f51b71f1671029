/*
 * Drives a bill acceptor over a serial line by polling it in a loop and turning each poll status
 * into state updates, events, fraud notices and credited notes for the base acceptor driver. _run
 * opens the port and either resets the device or finishes an interrupted flash if the device is in
 * download mode, then sleeps 100 ms before each poll. A status change out of the status logged as
 * Init makes init rebuild the map from bill id to Denomination and the device info that later
 * escrow and stacked statuses use. update only stores an operation, and the loop runs it the next
 * time the device reports the disabled status. Any IOException closes the port and sends the loop
 * back through open and reset.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.hdw.base.UpdateApi;
import ru.torteza.hdw.base.UpdateListener;
import ru.torteza.hdw.base.UpdateOperation;
import ru.torteza.hdw.dev.cashacc.BvrState;
import ru.torteza.hdw.dev.cpd.CashInModule;
import ru.torteza.hdw.dev.cpd.ExtraAcceptor;
import ru.torteza.hdw.dev.cpd.SimpleCashInfo;
import ru.torteza.hdw.dev.cpd.impl.AbstractAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.storage.io.Serializator;

/**
 * Serves as its own ExtraAcceptor and, only for a model that Updater accepts, as its own
 * UpdateApi.
 */
public class Driver extends AbstractAcceptorDriver implements UpdateApi, ExtraAcceptor {

    private static final String DRIVER_VERSION = "3.0.0";
    private final Api api;
    private final Logger log;
    /**
     * Counts reset attempts made by tryRestore after a jam. The Idle and disabled statuses set it
     * back to zero.
     */
    private int resetCount = 0;
    /**
     * Maps the bill table id that escrow and stacked statuses carry as sub-status to a
     * Denomination. A value is null when init found no matching denomination.
     */
    private final Map<Integer, Denomination> units = new HashMap<Integer, Denomination>();
    /**
     * Holds an update requested through update(). The poll loop clears it and runs it on the first
     * disabled status it sees.
     */
    private UpdateOperation operation;
    /**
     * Stays null until init runs, so getUpdateApi returns null before the first successful init.
     */
    private CcnetInfo ccnetInfo;
    private final Updater updater;

    public Driver(SerialPort line, Serializator serializator, Logger log) {
        super(new DeviceId((short) 3, Factory.DESCRIPTION.getType()), line, serializator, log);
        this.api = new Api(line, log);
        this.updater = new Updater(api, log);
        this.log = log;
    }

    @Override
    public ExtraAcceptor getExtraAcceptor() {
        return this;
    }

    @Override
    public boolean isCanEquipped(CashInModule.Module module) {
        return module == CashInModule.Module.CoinAcceptor;
    }

    @Override
    protected int getCashInBoxCapacity() {
        return 1000;
    }

    @Override
    public void _run() throws InterruptedException {
        // Set only when this driver ordered a bill in escrow to be stacked. A later stacked status
        // credits a bill only if this flag is set, or if the bill's Denomination has type 1.
        boolean canStack = false;

        // A null last status means the port must be reopened and the device reset. It starts out
        // null and is set back to null after every IOException.
        CcnetStatus lastStatus = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (lastStatus == null) {
                    log.debug("Last status is null");
                    api.open();
                    // A device left in download mode is flashed again instead of reset. If that
                    // flash fails, emergencyUpdate sets the interrupt flag that this loop's
                    // condition checks.
                    if (api.isDownloadMode()) {
                        emergencyUpdate();
                    } else {
                        log.info("Send reset");
                        api.reset();
                    }
                    sleep(500);
                }
                sleep(100);
                CcnetStatus currStatus = api.poll();

                // && binds tighter than ||, so init runs either when the previous status was Init
                // (19) and the new one differs, or when the first poll after opening already shows
                // the disabled status (25). Example: after a reset the device reports 19 and then
                // 25, and that change triggers init. The statuses logged as Returning and as the
                // two jams are excluded.
                if (lastStatus != null && lastStatus.getStatus() == 19 && !lastStatus.equals(currStatus)
                        || currStatus.getStatus() == 25 && lastStatus == null) {
                    // повторная инициализация
                    log.info("Current status = " + currStatus);
                    if (currStatus.getStatus() == 67 || currStatus.getStatus() == 68 || currStatus.getStatus() == 24) {
                        log.info("Wrong status, skip reinit");
                    } else {
                        init();
                    }
                }

                // This switch runs on every poll, even when the status has not changed. It keeps
                // the device's enabled state in line with isEnabled(), clears resetCount, and
                // starts a pending update only while the unit is disabled.
                switch (currStatus.getStatus()) {
                    case 20:
                        notifySafeState(true);
                        resetCount = 0;
                        if (!isEnabled()) {
                            api.disable();
                        }
                        break;
                    case 25:
                        notifySafeState(true);
                        resetCount = 0;
                        if (operation != null) {
                            UpdateListener ul = operation.getListener();
                            // The field is cleared before the update runs, so a failed update is
                            // not retried on the next poll.
                            operation = null;
                            normalUpdate(ul);
                        }
                        if (isEnabled()) {
                            api.enable();
                        }
                        break;
                }

                // From here on, work is done only on a status change, so each event, fraud notice
                // and credit fires once per transition. The continue also skips onConnSuccess.
                if (currStatus.equals(lastStatus)) {
                    continue;
                }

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

                    case 25:
                        log.info("Unit disable");
                        updateState(new BvrState(0));
                        break;

                    case 20:
                        log.info("Idle");
                        updateState(new BvrState(0));

                        break;

                    case 21:
                        log.info("Accepting");
                        notifyEvent(1);
                        break;

                    case 23:
                        log.info("Stacking");
                        break;

                    case 26:
                        log.debug("Hold");
                        break;
                    case 24:
                        log.info("Returning");
                        canStack = false;
                        notifySafeState(true);
                        break;

                    case 27:
                        log.info("Buzy, sleep 100*" + currStatus.getSubStatus() + " ms");
                        // The sub-status scales the wait. For example, sub-status 5 gives a pause
                        // of 500 ms before the next poll.
                        sleep(100 * currStatus.getSubStatus());
                        break;

                    case 28:
                        // Only a reject that directly follows the Stacking status counts as this
                        // fraud case.
                        if (lastStatus != null && lastStatus.getStatus() == 23) {
                            //именно так считаем, что фродовали
                            notifyFraud(1);
                        }
                        // Each reject cause maps to fixed event and fraud codes. Causes not listed
                        // are reported once through notifyProblemOnce, and every branch still ends
                        // with the safe state set to true.
                        switch (currStatus.getSubStatus()) {
                            case 104:
                                log.debug("Reject: inhibit error");
                                break;
                            case 106:
                                log.info("Reject: operation error");
                                notifyEvent(2);
                                break;
                            case 101:
                                log.info("Reject: identification error");
                                //надрез
                                notifyEvent(5);
                                notifyFraud(2);
                                break;
                            case 102:
                                log.info("Reject: verification error");
                                //сдвиг
                                notifyEvent(5);
                                notifyFraud(2);
                                break;
                            case 103:
                                log.info("Reject: optic error");
                                //узкая
                                notifyEvent(3);
                                notifyFraud(2);
                                break;
                            case 100:
                                log.info("Reject: transport error");
                                //двойная
                                notifyEvent(6);
                                notifyFraud(3);
                                break;
                            case 108:
                                log.debug("Reject: length error");
                                notifyEvent(4);
                                break;
                            case 96:
                                log.info("Reject: insert error");
                                notifyEvent(2);
                                notifyFraud(3);
                                break;
                            case 97:
                                log.info("Reject: dielectric error");
                                notifyEvent(2);
                                break;
                            case 98:
                                log.info("Reject: previous bill in head");
                                notifyEvent(2);
                                break;
                            case 146:
                            case 147:
                            case 148:
                            case 149:
                                //todo: check this behaviour
                                log.debug("Reject: barcode");
                                notifyEvent(2);

                                break;
                            case 109:
                                log.info("Reject: UV");
                                notifyEvent(2);
                                break;
                            case 99:
                                log.info("Reject: multiple factor error");
                                //тройная
                                notifyEvent(2);
                                break;
                            default:
                                notifyProblemOnce("Unknown reject cause: " + ByteUtils.intToHexByte(currStatus.getSubStatus()));
                        }
                        notifySafeState(true);
                        log.debug("Reject");
                        break;
                    case 67:
                        log.info("Bill jamm in head");
                        updateState(new BvrState(3));
                        // For both jams the state is set first, and then a limited number of
                        // resets is tried.
                        tryRestore();
                        break;
                    case 68:
                        log.info("Bill jamm in stack");
                        updateState(new BvrState(4));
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
                    case 69:
                        log.info("Cheat?");
                        notifyFraud(0);
                        break;
                    case 70:
                        log.info("Pause");
                        break;
                    case 71:
                        // Fail causes map to BvrState values 5 to 11. The lost SmartStick link and
                        // any unknown cause both give -7.
                        switch (currStatus.getSubStatus()) {
                            case 80:
                                log.info("Fail: stack motor");
                                updateState(new BvrState(5));
                                break;
                            case 81:
                            case 82:
                                log.info("Fail: transport motor");
                                updateState(new BvrState(6));
                                break;
                            case 83:
                                log.info("Fail: align motor");
                                updateState(new BvrState(7));
                                break;
                            case 84:
                                log.info("Fail: init stack");
                                updateState(new BvrState(8));
                                break;
                            case 85:
                                log.info("Fail: optic canal");
                                updateState(new BvrState(9));
                                break;
                            case 86:
                                log.info("Fail: magnetic canal");
                                updateState(new BvrState(10));
                                break;
                            case 95:
                                log.info("Fail: capacitance canal");
                                updateState(new BvrState(11));
                                break;
                            case 155:
                                log.info("Fail: lost communication with the SmartStick");
                                updateState(new BvrState(-7));
                                break;
                            default:
                                notifyProblemOnce("Unknown fail cause: " + ByteUtils.intToHexByte(currStatus.getSubStatus()));
                                updateState(new BvrState(-7));
                                break;
                        }
                        break;
                    case 128:
                        // The sub-status is the bill table id from init, so d is null for an id
                        // that had no matching denomination. canStack(d) then decides whether the
                        // bill is stacked or returned.
                        Denomination d = units.get(currStatus.getSubStatus());
                        log.info("Escrow position, note id: " + currStatus.getSubStatus() + "->" + d);
                        // The safe state stays false while a bill is held in escrow. It goes back
                        // to true on return, on reject, on the stacked status or on Returning.
                        notifySafeState(false);

                        if (canStack(d)) {
                            canStack = true;
                            api.stackCash();
                        } else {
                            api.returnCash();
                            notifySafeState(true);
                        }

                        break;
                    case 129:
                        d = units.get(currStatus.getSubStatus());
                        // A stacked status that comes straight after Returning is reported as
                        // fraud code 5.
                        if (lastStatus != null && lastStatus.getStatus() == 24) {
                            //именно так считаем, что фродовали
                            notifyFraud(5);
                        }
                        log.info("Stacked note id=" + currStatus.getSubStatus() + "->" + d);

                        // A bill is credited only if its id mapped to a Denomination and either
                        // that Denomination has type 1 or this driver ordered the stack. canStack
                        // is then cleared, so each stack order credits at most one bill.
                        if (d != null && (d.getType() == 1 || canStack)) {
                            stack(d);
                            notifyEvent(7);
                        } else {
                            notifyProblem("Flag CanStack is not set, Can't add bill");
                        }

                        notifySafeState(true);
                        canStack = false;
                        break;
                    case 130:
                        log.info("Bill returned");
                        break;
                    default:
                        // The value logged here is the sub-status, not the status itself.
                        notifyProblemOnce("Unknown poll state: " + ByteUtils.intToHexByte(currStatus.getSubStatus()));
                }

                // The last status is saved only after a changed status has been fully handled, so
                // the next poll compares against it.
                lastStatus = currStatus;
                onConnSuccess();
            } catch (IOException ex) {
                // After the port is closed, a null last status makes the next pass reopen the
                // port, reset the device and allow init to run again.
                onConnError(ex);
                api.close();
                randomSleep(500, 500);
                lastStatus = null;
            }
        }

    }

    /**
     * Sends a reset only while the counter stays below 5 after the increment. The first four calls
     * in a row reset the device, and later ones only count until Idle or disabled clears the
     * counter.
     */
    private void tryRestore() throws IOException {
        resetCount++;
        if (resetCount < 5) {
            api.reset();
        }
    }

    @Override
    public UpdateApi getUpdateApi() {
        // Depends on ccnetInfo from init, so it returns null until init has identified a supported
        // model.
        return updater.isSupportFwUpdate(ccnetInfo) ? this : null;
    }

    @Override
    public void update(UpdateOperation operation) {
        if (operation == null) {
            throw new NullPointerException("UpdateOperation is null");
        }
        // A second call before the loop reaches the disabled status replaces the earlier
        // operation, and that earlier operation's listener is never called.
        this.operation = operation;
    }

    private void init() throws IOException {
        log.debug("Init done. Get status");
        log.debug("Set options");

        // den is filled with the matched denominations but is not read afterwards.
        Set<Denomination> den = new HashSet<>();
        BillType[] billTypes = api.billTable();

        log.info("Bill table: ");
        int firstType = 0;
        int nom = 0;
        // Clearing the map first keeps ids from an earlier bill table from surviving a reinit.
        units.clear();
        SimpleCashInfo cashInfo = new SimpleCashInfo();
        for (BillType bt : billTypes) {
            // firstType becomes 1 the first time a nominal is lower than the one before it, and
            // then stays 1. Example: nominals 10, 50, 100, 5, 10 pass priority 0 for the first
            // three and 1 for the last two.
            if (bt.getNominal() < nom && firstType == 0) {
                firstType = 1;
            }
            // The nominal is multiplied by 100 before lookup, so a nominal of 50 is looked up as
            // 5000.
            Denomination d = getDenominationByPriority(bt.getCurrency(), bt.getNominal() * 100, firstType);
            nom = bt.getNominal();
            log.info("    " + bt + "->" + d);
            units.put(bt.getId(), d);

            if (d != null) {
                den.add(d);
                cashInfo.add(d);
            }
        }
        DeviceInfo info = createDeviceInfo("CashCode", "CCNET", DRIVER_VERSION, cashInfo);
        // The identification kept here decides getUpdateApi. checkFirmwareUpdate then queries
        // identification again on its own.
        ccnetInfo = api.identification();
        log.info("Device info:");
        log.info("    Model: " + ccnetInfo.getModel());
        log.info("    Firmware: " + ccnetInfo.getFirmware());
        log.info("    Part number: " + ccnetInfo.getPartNumber());
        log.info("    Serial number: " + ccnetInfo.getSerialNumber());
        info.setModel(ccnetInfo.getModel());
        info.setFirmware(ccnetInfo.getFirmware());
        info.setSerial(ccnetInfo.getSerialNumber());
        updater.checkFirmwareUpdate(info);
        updateDeviceInfo(info);
    }

    private void emergencyUpdate() throws IOException, InterruptedException {
        log.info("Device in downloading mode, necessary to complete the flashing process");
        try {
            // State -8 is shown while flashing and 0 after success. On failure the state is -7 and
            // the thread is interrupted, so polling ends instead of resetting a device that was
            // not flashed.
            updateState(-8);
            updater.onlyLoad();
            updateState(0);
        }catch(UpdateFailureException ex){
            log.error("Error on load firmware", ex);
            updateState(-7);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reports the elapsed milliseconds to the listener on success, or the exception message on
     * UpdateFailureException. An IOException is not caught here; it reaches the loop's handler,
     * which reconnects.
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
