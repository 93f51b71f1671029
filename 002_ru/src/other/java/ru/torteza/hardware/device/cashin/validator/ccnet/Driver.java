/*
 * Drives a CCNET bill validator over a serial port from one polling thread, turning each polled
 * status into bill-table loads, escrow decisions, stacked cash and status or event notifications.
 * run() opens the port and then loops: it pauses, polls, reloads the bill table and identity after
 * initialization, enables or disables the unit to match the enable flag, and sends each new status
 * through handleStatus. Firmware flashing runs on separate threads. UpdateEmergency starts when
 * detection reports a failed device at first start. UpdateFromServer is queued by updateFirmware
 * and started only while the unit is disabled or failed. Both threads share flashingContext and
 * afterFlashingState with the poll loop.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Denomination;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.ValidatorUpdateTask;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.ForceDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.GxDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.IdentDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.ModelDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.ModelInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.SmeDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.Updater;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator {

    private static final String VERSION = "1.5.0";
    private final CcnetApi api;
    private final SerialPort port;
    private final DeviceInfo info;
    private final UpdateContext flashingContext;
    /**
     * Note id to cash unit map; its contents are replaced by handleInfos each time the unit
     * finishes initialization, and escrow and stacked statuses look up their sub-status here.
     */
    private BillTable table;
    private Updater updater;
    /**
     * Set only when verifyBill lets an escrowed note be stacked; cleared once the note is recorded
     * as stacked or when the unit reports returning, so a stacked status without a prior permit
     * adds no cash unless the unit is a coin.
     */
    private boolean canStack;
    /**
     * Becomes true on the first stacked unit of type 4 and is never reset, which permanently
     * raises getExtraTimeout to 600.
     */
    private boolean hasCoin;
    /**
     * Set by an update thread after a successful flash and read by the poll thread; it forces
     * needHandleInit on every poll until handleInfos clears it and reports Ok instead of Init.
     */
    private boolean afterFlashingState;

    /**
     * Builds the port API, bill table and updater, but opens nothing; the port is opened only when
     * run() starts.
     */
    public Driver(SerialPort port, String currency) {
        super("cashin");
        this.port = port;
        info = new DeviceInfo(DeviceType.Ccnet);
        info.setVendor("CashCode");
        info.setPort(port.getName());
        log.debug("Create CCnetDriver instance");
        api = new CcnetApi(port);
        log.debug("CcnetApi created succsessfully");
        table = new DynamicBillTable(currency);
        log.info("Валюта купюроприемника: " + currency);
        flashingContext = new LocalUpdateContext();
        // The updater gets the same flashingContext used by the poll loop and the update threads,
        // so all of them see one flashing flag and one lock.
        updater = new Updater(api, flashingContext, log);
    }

    /**
     * Main poll loop; it runs until the thread is interrupted and always closes the API on exit,
     * even when the port never opened.
     */
    @Override
    public void run() {
        log.info("Start");
        log.info("Port: " + port.getName());
        log.info("Params: " + port.getParams());
        log.info("Driver: " + info.getDeviceType());
        log.info("Version: " + VERSION);
        try {
            canStack = false;
            CcnetStatus lastStatus = null;
            log.debug("Try to open serial port");

            try {
                api.open();
                log.debug("Порт открыт. Начинаю опрос");
            } catch (IOException ex) {
                log.debug("Не удалось открыть порт");
                // Interrupting here makes the while condition false at once, so a port that fails
                // to open skips polling and goes straight to close.
                Thread.currentThread().interrupt();
            }

            while (!Thread.currentThread().isInterrupted()) {
                boolean locked = false;
                try {
                    // While an update thread is flashing and the disabled unit reports disabled or
                    // a firmware failure, the loop only waits 1 s per turn without polling,
                    // leaving the port to the flasher.
                    if (canSkipAccepting(lastStatus)) {
                        synchronized (sync) {
                            sync.wait(1000);
                        }
                        continue;
                    }
                    // Held for the rest of the iteration and released in finally unless an earlier
                    // step has already released it; locked tracks this so unlock happens only
                    // once.
                    flashingContext.lock();
                    locked = true;
                    // A null lastStatus means first start, a connection error or a failure that
                    // needs reflashing; a jammed unit is not reset, otherwise the model is
                    // detected and the unit reset or flashed.
                    if (lastStatus == null) {
                        boolean jamed = checkJam();
                        if (!jamed) {
                            log.debug("Last status is null");
                            processFirstStart();
                            synchronized (sync) {
                                sync.wait(1000);
                            }
                        }
                    }
                    synchronized (sync) {
                        sync.wait(75);
                    }
                    CcnetStatus currStatus = api.poll();
                    // Reloads the bill table and identity when the unit leaves initialization, on
                    // the first disabled poll, or right after flashing; the excluded codes are the
                    // ones the existing comment lists, with 28 as rejecting.
                    if (needHandleInit(lastStatus, currStatus)) {
                        log.info("Current status = " + currStatus);
                        // skip while jammed, returning, stacking or rejecting
                        if (currStatus.getStatus() != 67
                                && currStatus.getStatus() != 68
                                && currStatus.getStatus() != 24
                                && currStatus.getStatus() != 23
                                && currStatus.getStatus() != 28) {
                            handleInfos();
                        }
                    }
                    // A queued server update is started only while acceptance is disabled;
                    // updateIfCan may also release flashingContext.
                    if (updateTask != null && !enable) {
                        updateIfCan(currStatus);
                        // If updateIfCan ran the task it has nulled updateTask and already
                        // unlocked, so this clears locked to avoid a second unlock in finally.
                        locked = locked && updateTask != null;
                    }
                    handleAccepting(currStatus);
                    // handleStatus runs only on a change of status, so a repeated poll such as
                    // escrow does not stack or notify twice.
                    if (!currStatus.equals(lastStatus)) {
                        handleStatus(currStatus);
                    }
                    // Releases the lock early when the loop is about to enter the skip-and-wait
                    // state, letting a flashing thread take it.
                    if (canSkipAccepting(currStatus)) {
                        synchronized (sync) {
                            sync.wait(75);
                        }
                        flashingContext.unlock();
                        locked = false;
                    }
                    // A firmware or smartstick failure is stored as null so the next turn repeats
                    // the jam check and first-start handling, which can start an emergency flash.
                    if (needReFlash(currStatus)) {
                        currStatus = null;
                    }
                    lastStatus = currStatus;
                } catch (InterruptedException ex) {
                    // The mutex is released so nothing stays held for a note in progress while the
                    // thread stops.
                    mutex.unlock();
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    mutex.unlock();
                    log.error(ex, ex);
                    // Clearing the last status makes the next successful poll go through
                    // first-start handling again.
                    lastStatus = null;
                    notifyStatus(ValidatorStatus.ConnectionError);
                } finally {
                    if (locked) {
                        flashingContext.unlock();
                    }
                }
            }
        } finally {
            log.debug("Stop thread");
            api.close();
        }
    }

    /**
     * Queues a flash only when none is queued or running; the forced model detector goes first,
     * then the probes that query the device.
     */
    @Override
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {
        if (updateTask == null && !flashingContext.isFlashing()) {
            log.info("Create task for update");
            ModelDetector modelDetector = new ModelDetector();
            modelDetector.addDetector(new ForceDetector(model));
            modelDetector.addDetector(new IdentDetector(api, log));
            modelDetector.addDetector(new SmeDetector(api, log));
            modelDetector.addDetector(new GxDetector(api, log));
            ModelInfo modelInfo = modelDetector.detectModel();
            updateTask = new UpdateFromServer(modelInfo, listener);
        }
    }

    @Override
    public String toString() {
        return "CcnetDriver " + info;
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Adds 600 to the timeout once any coin has been stacked, and 0 before that.
     */
    @Override
    public int getExtraTimeout() {
        return hasCoin ? 600 : 0;
    }

    /**
     * Runs model detection without a forced model; a FAILURE state starts an emergency flash
     * thread, and any other state resets the unit.
     */
    void processFirstStart() throws IOException {
        ModelDetector modelDetector = new ModelDetector();
        modelDetector.addDetector(new IdentDetector(api, log));
        modelDetector.addDetector(new SmeDetector(api, log));
        modelDetector.addDetector(new GxDetector(api, log));
        ModelInfo modelInfo = modelDetector.detectModel();
        if (ModelInfo.State.FAILURE.equals(modelInfo.getState())) {
            log.info("Device is failure try to perform update");
            UpdateEmergency updateEmergency = new UpdateEmergency(modelInfo);
            updateEmergency.update();
        } else {
            api.reset();
        }
    }

    /**
     * Polls once and reports a jam for head jam, stack jam or returning: 67 maps to JammInHead and
     * 68 or 24 map to JammInStack. A poll error counts as no jam, so first start goes on.
     */
    boolean checkJam() {
        try {
            CcnetStatus lastStatus = api.poll();
            // jam in head, jam in stack or returning
            if (lastStatus.getStatus() != 67
                    && lastStatus.getStatus() != 68
                    && lastStatus.getStatus() != 24) {
                return false;
            }
            log.info("Jamm. Disable reset.");
            if (lastStatus.getStatus() == 67) {
                notifyStatus(ValidatorStatus.JammInHead);
            } else {
                notifyStatus(ValidatorStatus.JammInStack);
            }
            return true;
        } catch (IOException ex) {
            log.error("can't check jam", ex);
            return false;
        }
    }

    /**
     * Builds an id to denomination map from the device bill table, then stores identity and
     * firmware in info; updater.fillFwVersion is given info only after model and firmware are set.
     */
    private void handleInfos() throws IOException {
        log.debug("Init done. Set options");
        BillType[] billTypes = api.billTable();
        log.info("Bill table: ");
        Map<Integer, Denomination> map = new HashMap<Integer, Denomination>();
        for (BillType bt : billTypes) {
            log.info("    " + bt.toString());
            // A repeated id in the device table overwrites the earlier entry, so the last one
            // wins.
            map.put(bt.getId(), new Denomination(bt.getCurrency(), bt.getNominal()));
        }
        table.setTable(map);
        CcnetInfo ccnetInfo = api.identification();
        log.info("Part number: " + ccnetInfo.getPartNumber());
        log.info("Serial number: " + ccnetInfo.getSerialNumber());
        info.setModel(ccnetInfo.getModel());
        info.setFirmware(ccnetInfo.getFirmware());
        log.info("Searching available firmwares");
        updater.fillFwVersion(info);
        info.setProto("CCNET");
        info.setSerial(ccnetInfo.getSerialNumber());
        log.debug("Part number: " + ccnetInfo.getPartNumber() + " Serial: " + ccnetInfo.getSerialNumber());
        if (afterFlashingState) {
            afterFlashingState = false;
            notifyStatus(ValidatorStatus.Ok);
        } else {
            notifyStatus(ValidatorStatus.Init);
        }
    }

    /**
     * Keeps the device in step with the enable flag: a disabled unit (25) is enabled when
     * acceptance is wanted, and an idling unit (20) is disabled when it is not; enabling also
     * calls flashingContext.lock.
     */
    void handleAccepting(CcnetStatus currStatus) throws IOException {
        // 25 - unit disabled, 20 - idling
        if (currStatus.getStatus() == 25
                && enable) {
            api.enable();
            flashingContext.lock();
        } else if (currStatus.getStatus() == 20
                && !enable) {
            api.disable();
        }
    }

    /**
     * Dispatches one changed status. Accepting (21) locks the mutex and most end states unlock it;
     * power-up codes 16 to 18 trigger a reset, escrow (128) decides stack or return, and stacked
     * (129) records the cash.
     */
    void handleStatus(CcnetStatus currStatus) throws IOException, InterruptedException {
        switch (currStatus.getStatus()) {
            case 16:
            case 17:
            case 18:
                log.info("Power up");
                api.reset();
                break;
            case 19:
                log.info("Init");
                mutex.unlock();
                break;
            case 20:
                log.info("Idle");
                mutex.unlock();
                notifyStatus(ValidatorStatus.Ok);
                break;
            case 21:
                log.info("Accepting");
                notifyEvent(Event.Insert);
                mutex.lock();
                break;
            case 23:
                log.info("Stacking");
                break;
            case 24:
                log.info("Returning");
                canStack = false;
                mutex.unlock();
                break;
            case 25:
                log.info("Unit disable");
                mutex.unlock();
                notifyStatus(ValidatorStatus.Ok);
                break;
            case 128:
                log.info("Escrow position, note id: " + currStatus.getSubStatus());
                verifyBill(currStatus);
                break;
            case 26:
                log.debug("Hold");
                break;
            case 27:
                log.info("Busy, sleep 100*" + currStatus.getSubStatus() + " ms");
                // The sub-status counts 100 ms units, so a sub-status of 3 sleeps 300 ms on the
                // poll thread.
                ThreadUtil.sleep(100L * (currStatus.getSubStatus()));
                break;
            // --- Ошибки ---
            case 71:
                handleCommonError(currStatus);
                mutex.unlock();
                break;
            case 68:
                log.info("Bill jamm in stack");
                notifyStatus(ValidatorStatus.JammInStack);
                mutex.unlock();
                break;
            case 67:
                log.info("Bill jamm in head");
                notifyStatus(ValidatorStatus.JammInHead);
                mutex.unlock();
                break;
            case 65:
                log.info("Stack overflow");
                notifyStatus(ValidatorStatus.StackOverflow);
                mutex.unlock();
                break;
            case 70:
                log.info("Pause");
                break;
            case 28:
                handleRejectError(currStatus);
                log.debug("отказ");
                mutex.unlock();
                break;
            case 69:
                log.info("Cheat?");
                notifyEvent(Event.CommonReject);
                break;
            case 66:
                log.info("Stack out");
                notifyStatus(ValidatorStatus.StackOut);
                break;
            case 130:
                log.debug("Bill returned");
                mutex.unlock();
                break;
            case 129:
                processAcceptedCash(currStatus);
                mutex.unlock();
                break;
            default:
                log.debug(String.format("не обработано событие с кодом 0x%02x", currStatus.getStatus()));
                break;
        }
    }

    /**
     * Records a stacked unit found by its note id. Coins (type 4) are always added, while notes
     * need the canStack permit from verifyBill; canStack is cleared after adding, so each permit
     * covers one note.
     */
    private void processAcceptedCash(CcnetStatus currStatus) {
        CashUnit bill = table.get(currStatus.getSubStatus());
        log.info("Added note id=" + currStatus.getSubStatus() + ", " + bill);
        // type 4 is a coin
        if (bill != null && !hasCoin && bill.getType() == 4) {
            hasCoin = true;
        }
        if (bill != null && (canStack || bill.getType() == 4)) {
            if (cashStorage != null) {
                log.info("Notify cash storage");
                cashStorage.addCash(bill);
                notifyCash(bill);
                log.info("Bill stacked " + bill);
                canStack = false;
            } else {
                log.error("CashStorage is null, Can't add bill");
            }
        } else {
            log.error("Flag CanStack is not set, Can't add bill");
        }
    }

    /**
     * Stacks the escrowed note only if the cash storage exists, the id is in the table and the
     * storage permits it; in every other case the note is returned and the mutex released at once.
     */
    private void verifyBill(CcnetStatus currStatus) throws IOException {
        if (cashStorage != null) {
            CashUnit bill = table.get(currStatus.getSubStatus());
            log.info("Bill=" + bill);
            if (bill != null && cashStorage.cashPermit(bill)) {
                canStack = true;
                api.stackCash();
            } else {
                api.returnCash();
                log.info("Stack cash is not permit");
                mutex.unlock();
            }
        } else {
            api.returnCash();
            log.error("CashStorage is null, Stack cash is not permit");
            mutex.unlock();
        }
    }

    /**
     * Maps a reject reason to a statistics event: transport and optic rejects get their own
     * events, an inhibit reject (104) is only logged, barcode codes 0x92 to 0x95 share one branch,
     * and unknown codes are logged as warnings.
     */
    private void handleRejectError(CcnetStatus currStatus) {
        switch (currStatus.getSubStatus()) {
            case 96:
                log.info("Reject: insert error");
                notifyEvent(Event.CommonReject);
                break;
            case 97:
                log.info("Reject: dielectric error");
                notifyEvent(Event.CommonReject);
                break;
            case 98:
                log.info("Reject: previos bill in head");
                notifyEvent(Event.CommonReject);
                break;
            case 104:
                log.debug("Reject: inhibit error");
                break;
            case 99:
                log.info("Reject: multiple factor error");
                notifyEvent(Event.CommonReject);
                break;
            case 106:
                log.info("Reject: operation error");
                notifyEvent(Event.CommonReject);
                break;
            case 100:
                log.info("Reject: transport error");
                notifyEvent(Event.TransportErrorReject);
                break;
            case 109:
                log.info("Reject: UV");
                notifyEvent(Event.CommonReject);
                break;
            case 108:
                log.debug("Reject: length error");
                notifyEvent(Event.CommonReject);
                break;
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x95:
                log.debug("Reject: barcode");
                notifyEvent(Event.CommonReject);
                break;
            case 101:
                log.info("Reject: identification error");
                notifyEvent(Event.CommonReject);
                break;
            case 102:
                log.info("Reject: verification error");
                notifyEvent(Event.CommonReject);
                break;
            case 103:
                log.info("Reject: optic error");
                notifyEvent(Event.OpticErrorReject);
                break;
            default:
                log.warn(String.format("Reject: unsupported reject reason code: 0x%02x", currStatus.getSubStatus()));
        }
    }

    /**
     * Maps a failure reason to a status notification; firmware (34) and smartstick (0x9B) failures
     * are only logged here because needReFlash handles them in the poll loop.
     */
    private void handleCommonError(CcnetStatus currStatus) {
        switch (currStatus.getSubStatus()) {
            case 34:
                log.info("Fail: firmware");
                break;
            case 80:
                log.info("Fail: stack motor");
                notifyStatus(ValidatorStatus.StackMotorError);
                break;
            case 85:
                log.info("Fail: optic canal");
                notifyStatus(ValidatorStatus.OpticCanalError);
                break;
            case 86:
                log.info("Fail: magnetic canal");
                notifyStatus(ValidatorStatus.MagneticCanalError);
                break;
            case 83:
                log.info("Fail: align motor");
                notifyStatus(ValidatorStatus.AlignMotorError);
                break;
            case 81:
            case 82:
                log.info("Fail: transport motor");
                notifyStatus(ValidatorStatus.TransportMotorError);
                break;
            case 95:
                log.info("Fail: capacitance canal");
                notifyStatus(ValidatorStatus.CapacitanceCanalError);
                break;
            case 84:
                log.info("Fail: init stack");
                notifyStatus(ValidatorStatus.InitStackError);
                break;
            case 0x9B:
                log.info("Fail: Smartstick failure");
                break;
            default:
                log.info(String.format("Fail: Unsupported Fail reason code: 0x%02x", currStatus.getSubStatus()));
        }
    }

    /**
     * Starts the queued task only on a disabled (25) or failed (71) status; it then drops the task
     * and releases the lock held by the current poll iteration.
     */
    void updateIfCan(CcnetStatus status) {
        // update only when unit is disabled or failed
        if (status.getStatus() == 25
                || status.getStatus() == 71) {
            updateTask.update();
            updateTask = null;
            flashingContext.unlock();
        }
    }

    /**
     * Example: status 71 with sub-status 34 returns true, and 71 with sub-status 80 (stack motor)
     * returns false.
     */
    boolean needReFlash(CcnetStatus status) {
        // failure caused by firmware or smartstick
        return status.getStatus() == 71
                && (status.getSubStatus() == 34
                || status.getSubStatus() == 0x9B);
    }

    /**
     * True only with acceptance off, a flash in progress and a known status of disabled or
     * reflash-worthy failure; a null status never skips, so first start still runs.
     */
    boolean canSkipAccepting(CcnetStatus status) {
        return !enable && flashingContext.isFlashing()
                && status != null && (status.getStatus() == 25
                || needReFlash(status));
    }

    /**
     * By operator precedence the three clauses are or-ed. Example: last 19 and current 20 gives
     * true; last null and current 25 gives true; afterFlashingState alone gives true.
     */
    boolean needHandleInit(CcnetStatus lastStatus, CcnetStatus currStatus) {
        // leaving initialization, first poll with unit disabled, or just after flashing
        return lastStatus != null && !lastStatus.equals(currStatus)
                && lastStatus.getStatus() == 19
                || lastStatus == null && currStatus.getStatus() == 25
                || afterFlashingState;
    }

    /**
     * Sends status changes reported through the update context to the driver's own listeners.
     */
    class LocalUpdateContext extends UpdateContext {

        @Override
        public void onStatus(ValidatorStatus status) {
            Driver.this.notifyStatus(status);
        }
    }

    /**
     * Daemon flash thread used when first-start detection reports a failed device; update() passes
     * it to updater.startUpdate.
     */
    class UpdateEmergency extends Thread {

        private final ModelInfo info;

        UpdateEmergency(ModelInfo info) {
            this.info = info;
            setName("UpdateEmergency");
            setDaemon(true);
        }

        public void update() {
            updater.startUpdate(info, this);
        }

        /**
         * Sets the flashing flag so the poll loop backs off, flashes, and marks afterFlashingState
         * on success; the finally block always unlocks and clears the flag, whatever the outcome.
         */
        @Override
        public void run() {
            try {
                log.debug("Starting emergency update");
                flashingContext.setFlashing(true);
                flashingContext.lock();
                updater.update(info);
                afterFlashingState = true;
            } catch (IOException ex) {
                log.error(ex, ex);
            } catch (UpdateFailureException ex) {
                log.info("Smart card isn't found. Don't create task for update");
            } finally {
                flashingContext.unlock();
                flashingContext.setFlashing(false);
            }
        }
    }

    /**
     * Daemon flash thread queued by updateFirmware and started by updateIfCan; it reports the
     * result or the error to the listener.
     */
    class UpdateFromServer extends Thread implements ValidatorUpdateTask {

        private final ModelInfo info;
        private final UpdateFirmwareListener listener;

        UpdateFromServer(ModelInfo info, UpdateFirmwareListener listener) {
            this.info = info;
            this.listener = listener;
            setName("UpdateFromServer");
            setDaemon(true);
        }

        @Override
        public void update() {
            updater.startUpdate(info, this);
        }

        @Override
        public void run() {
            long time = System.currentTimeMillis();
            String deviceId = "<unknown device>";
            try {
                log.debug("Starting update task");
                flashingContext.setFlashing(true);
                // The id is "ccnet " plus the first two firmware characters in lower case, so
                // firmware "AB123" gives "ccnet ab"; if this read fails the placeholder id is used
                // in the error message.
                deviceId = "ccnet " + api.getValidatorInfo().getFirmware().substring(0, 2).toLowerCase();
                flashingContext.lock();
                updater.update(info);
                afterFlashingState = true;
                // Elapsed time uses integer division, so 95400 ms is reported as 95 sec.
                listener.onResut(deviceId + ": updating time: "
                        + (System.currentTimeMillis() - time) / 1000 + " sec"
                );
            } catch (IOException ex) {
                log.error(ex, ex);
                listener.onError(deviceId + ": " + ex.getMessage());
            } catch (UpdateFailureException ex) {
                log.info("Smart card isn't found. Don't create task for update");
                listener.onError("Smart card isn't found");
            } finally {
                flashingContext.unlock();
                flashingContext.setFlashing(false);
            }
        }
    }
}
