/*
 * Drives a CCNET bill validator over a serial port: a polling loop in run reads the device status
 * about every 75 ms, matches the device's enabled state to the inherited enabled flag, and acts on
 * each status change by crediting stacked notes, reporting jams and failures, and recording reject
 * statistics. Once initialization finishes, initOptions reloads the note table and device details.
 * Firmware updates share the serial link with the loop: updateFirmware stores a ServerUpdateThread
 * as the pending callback, and the loop invokes it once the device is disabled or failed. The loop
 * and the update threads both write the boolean flags and coordinate through lockedDriver's
 * acquire and release.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.Callback;
import ru.torteza.hardware.device.cashin.validator.Denomination2;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.ConfiguredModelDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.FirmwareUpdater;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.GxModelDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.IdentificationModelDetector;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.ModelDetectorRegistry;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.ModelInfo;
import ru.torteza.hardware.device.cashin.validator.ccnet.flasher.SmeModelDetector;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hdw.UpdateFailureException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public final class CcnetDriver extends BaseCashValidator {

    private static final String VERSION = "1.5.0";

    private final CcnetApi api;
    private final SerialPort serialPort;
    private final DeviceInfo deviceInfo;
    private final LockedValidatorDriver lockedDriver;

    /**
     * Maps the device's note codes to cash units. initOptions refills it from the device's own
     * table, and the escrow and stacked branches of dispatchStatus read it.
     */
    private BillTable billTable;

    private FirmwareUpdater updater;

    /**
     * Set when an escrowed note is accepted and cleared when it is credited or returned. The
     * stacked branch refuses to credit a note of a type other than 4 unless this is set.
     */
    private boolean escrowPending;
    /**
     * Only the stacked branch sets this, and only to true. Once set, getState reports 600 for the
     * rest of the instance's life.
     */
    private boolean typeFourSeen;
    /**
     * Set by either update thread after a successful flash. It forces shouldProcessChange to
     * return true, so initOptions runs again; initOptions then clears it and reports Ok instead of
     * Init.
     */
    private boolean updateJustDone;

    public CcnetDriver(SerialPort serialPort, String currency) {
        super("cashin");
        this.serialPort = serialPort;
        this.deviceInfo = new DeviceInfo(DeviceType.Ccnet);
        this.deviceInfo.setVendor("CashCode");
        this.deviceInfo.setPort(this.serialPort.getName());

        logger.debug("Create CCnetDriver instance");
        api = new CcnetApi(serialPort);
        logger.debug("CcnetApi created succsessfully");

        billTable = new CurrencyBillTable(currency);
        logger.info("Валюта купюроприемника: " + currency);

        // The flasher gets this forwarder so that statuses it reports reach this driver's
        // listeners through notifyStatus.
        lockedDriver = new StatusForwarder();
        updater = new FirmwareUpdater(api, lockedDriver, logger);
    }

    @Override
    public void run() {
        logger.info("Start");
        logger.info("Port: " + serialPort.getName());
        logger.info("Params: " + serialPort.getParams());
        logger.info("Driver: " + this.deviceInfo.getDeviceType());
        logger.info("Version: " + VERSION);

        // The finally block closes the api even if the port never opened, because the interrupted
        // thread skips the loop entirely.
        try {
            escrowPending = false;
            CcnetStatus lastStatus = null;
            logger.debug("Try to open serial port");
            try {
                api.open();
                logger.debug("Порт открыт. Начинаю опрос");
            } catch (IOException ioex) {
                logger.debug("Не удалось открыть порт");
                // Setting the interrupt flag makes the while condition false at once, so a port
                // that fails to open ends the thread without polling.
                Thread.currentThread().interrupt();
            }
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // While a flash is in progress and the device is disabled or in firmware
                    // failure, the loop does not poll. It only waits in one-second steps so that
                    // the flasher keeps the serial link.
                    if (isUpdateWaiting(lastStatus)) {
                        synchronized (lock) {
                            lock.wait(1000);
                        }
                        continue;
                    }

                    // Acquired on every cycle. It is released only when an update becomes due
                    // (below), in cancelUpdate, or by the update threads.
                    lockedDriver.acquire();

                    // A null last status means the first cycle, a cycle after an I/O error, or a
                    // cycle after a firmware failure. In each case the driver re-checks for a jam
                    // before detecting the model and powering up.
                    if (lastStatus == null) {
                        // A jam skips model detection and power-up for this cycle. Because
                        // lastStatus stays null until this cycle ends, the check repeats on the
                        // next cycle if this one fails before the end.
                        boolean failure = checkJam();
                        if (!failure) {
                            logger.debug("Last status is null");
                            detectModel();
                            synchronized (lock) {
                                lock.wait(1000);
                            }
                        }
                    }
                    synchronized (lock) {
                        lock.wait(75);
                    }
                    // The status is read on every cycle, but handleStatus runs on each one while
                    // dispatchStatus runs only when the status differs from the previous one.
                    CcnetStatus currStatus = api.getStatus();
                    if (shouldProcessChange(lastStatus, currStatus)) {
                        logger.info("Current status = " + currStatus);

                        // initOptions is skipped while the device reports a jam in head or stack,
                        // returning, stacking or rejecting. If updateJustDone is set during one of
                        // these states, it stays set and the check repeats each cycle until
                        // another status arrives.
                        if (currStatus.getStatus() != 67 && currStatus.getStatus() != 68
                                && currStatus.getStatus() != 24
                                && currStatus.getStatus() != 23
                                && currStatus.getStatus() != 28) {
                            initOptions();
                        }
                    }
                    // A queued update callback is started only while the driver is not enabled,
                    // and only once the device reaches disabled (25) or failure (71).
                    if (callback != null && !enabled) {
                        cancelUpdate(currStatus);
                    }

                    handleStatus(currStatus);

                    // Comparing with the previous status makes each escrow, stack or jam event
                    // dispatch once, even though the same status is read for many cycles.
                    if (!currStatus.equals(lastStatus)) {
                        dispatchStatus(currStatus);
                    }

                    // When a flash is running and the device has just become disabled or failed,
                    // this releases lockedDriver so the flasher can take it. On the next cycle the
                    // wait branch at the top takes over.
                    if (isUpdateWaiting(currStatus)) {
                        synchronized (lock) {
                            lock.wait(75);
                        }
                        lockedDriver.release();
                    }

                    // A firmware failure is stored as null, so the next cycle treats the device as
                    // fresh and runs model detection. That detection may schedule an emergency
                    // update.
                    if (isFirmwareFailure(currStatus)) {
                        currStatus = null;
                    }
                    lastStatus = currStatus;
                } catch (InterruptedException e) {
                    // Восстанавливаем состояние потока и выходим
                    commandGate.release();
                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    commandGate.release();
                    logger.error(e, e);
                    // Clearing the last status makes the next successful read go through the jam
                    // check, model detection and power-up again.
                    lastStatus = null;
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
        } finally {
            logger.debug("Stop thread");
            api.close();
        }
    }

    /**
     * Passes each status from the flasher straight to this driver's status listeners.
     */
    final class StatusForwarder extends LockedValidatorDriver {

        @Override
        public void handleStatus(ValidatorStatus status) {
            notifyStatus(status);
        }
    }

    /**
     * Queues a server-requested update as the pending callback; the update does not start here. A
     * call is ignored while another callback is pending or a flash is running. The configured
     * model detector is added first, ahead of the three that query the device.
     */
    @Override
    public void updateFirmware(File updateFolder, String model, MessageListener listener) {
        if (callback != null || lockedDriver.isFlashing()) {
            return;
        }
        logger.info("Create task for update");
        ModelDetectorRegistry modelDetector = new ModelDetectorRegistry();
        modelDetector.addDetector(new ConfiguredModelDetector(model));
        modelDetector.addDetector(new IdentificationModelDetector(api, logger));
        modelDetector.addDetector(new SmeModelDetector(api, logger));
        modelDetector.addDetector(new GxModelDetector(api, logger));
        ModelInfo info = modelDetector.detectModel();
        callback = new ServerUpdateThread(info, listener);
    }

    /**
     * Created by updateFirmware and held as the pending callback. The poll loop calls invoke
     * through cancelUpdate, and invoke hands this thread and its model info to the updater.
     */
    final class ServerUpdateThread extends Thread implements Callback {

        private final ModelInfo info;
        private final MessageListener listener;

        ServerUpdateThread(ModelInfo info, MessageListener listener) {
            super();
            this.info = info;
            this.listener = listener;
            this.setName("UpdateFromServer");
            this.setDaemon(true);
        }

        @Override
        public void invoke() {
            updater.runUpdate(info, this);
        }

        /**
         * Reports its result through the listener: success carries the elapsed seconds, failure
         * carries the message. Flashing is set first so that the poll loop stops polling once the
         * device is disabled.
         */
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            String header = "<unknown device>";
            try {
                logger.debug("Starting update task");
                lockedDriver.setFlashing(true);
                // The header uses the first two characters of the part number in lower case. It
                // stays "<unknown device>" if reading version info fails first.
                header = "ccnet " + api.getVersionInfo().getPartNumber().substring(0, 2).toLowerCase();
                lockedDriver.acquire();

                updater.performUpdate(info);

                updateJustDone = true;
                // The elapsed time is whole seconds from integer division: for example, 95,400 ms
                // is reported as "95 sec".
                listener.onSuccess(header + ": updating time: "
                        + (System.currentTimeMillis() - currentTime) / 1000 + " sec");
            } catch (IOException e) {
                logger.error(e, e);
                listener.onFailure(header + ": " + e.getMessage());
            } catch (UpdateFailureException e) {
                logger.info("Smart card isn't found. Don't create task for update");
                listener.onFailure("Smart card isn't found");
            } finally {
                // The finally block always clears flashing, so the poll loop resumes normal
                // polling whether the flash succeeded or failed.
                lockedDriver.release();
                lockedDriver.setFlashing(false);
            }
        }
    }

    /**
     * Started from detectModel when the device reports a failure state. It does the same flash as
     * the server update but reports to no listener.
     */
    final class EmergencyUpdateThread extends Thread {

        private final ModelInfo info;

        EmergencyUpdateThread(ModelInfo info) {
            super();
            this.info = info;
            this.setName("UpdateEmergency");
            this.setDaemon(true);
        }

        /**
         * Passes this thread and its model info to the updater, which decides when the thread
         * runs.
         */
        public void scheduleUpdate() {
            updater.runUpdate(info, this);
        }

        @Override
        public void run() {
            try {
                logger.debug("Starting emergency update");
                lockedDriver.setFlashing(true);
                lockedDriver.acquire();

                updater.performUpdate(info);

                // Makes the next status read trigger initOptions, so the refreshed firmware
                // details are read and Ok is reported.
                updateJustDone = true;
            } catch (IOException e) {
                logger.error(e, e);
            } catch (UpdateFailureException e) {
                logger.info("Smart card isn't found. Don't create task for update");
            } finally {
                lockedDriver.release();
                lockedDriver.setFlashing(false);
            }
        }
    }

    @Override
    public String toString() {
        return "CcnetDriver " + deviceInfo;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns 600 once a type-4 note has been stacked, and 0 otherwise.
     */
    @Override
    public int getState() {
        // a note of type 4 has been stacked since start
        if (typeFourSeen) {
            return 600;
        }
        return 0;
    }

    /**
     * Runs the device-querying detectors. A model in the FAILURE state schedules an emergency
     * flash instead of powering the device up. Unlike updateFirmware, no configured model is
     * consulted here.
     */
    private void detectModel() throws IOException {
        ModelDetectorRegistry modelDetector = new ModelDetectorRegistry();
        modelDetector.addDetector(new IdentificationModelDetector(api, logger));
        modelDetector.addDetector(new SmeModelDetector(api, logger));
        modelDetector.addDetector(new GxModelDetector(api, logger));

        ModelInfo info = modelDetector.detectModel();
        if (ModelInfo.State.FAILURE.equals(info.getState())) {
            logger.info("Device is failure try to perform update");
            EmergencyUpdateThread updateEmergency = new EmergencyUpdateThread(info);
            updateEmergency.scheduleUpdate();
        } else {
            api.powerUp();
        }
    }

    /**
     * Returns true when the device is already jammed in head or stack, or is returning a note.
     * Status 67 is reported as JammInHead, and both 68 and 24 are reported as JammInStack. An I/O
     * error counts as no jam, so start-up goes on.
     */
    private boolean checkJam() {
        try {
            CcnetStatus lastStatus = api.getStatus();
            if (lastStatus.getStatus() == 67
                    || lastStatus.getStatus() == 68
                    || lastStatus.getStatus() == 24) {
                logger.info("Jamm. Disable reset.");
                if (lastStatus.getStatus() == 67) {
                    notifyStatus(ValidatorStatus.JammInHead);
                } else {
                    notifyStatus(ValidatorStatus.JammInStack);
                }
                return true;
            }
            return false;
        } catch (IOException e) {
            logger.error("can't check jam", e);
            return false;
        }
    }

    /**
     * Rebuilds the note table from the device's bill records, keyed by note code; a repeated code
     * keeps the last record. It then reads part number, serial, model and firmware into deviceInfo
     * and looks up available firmware for that model.
     */
    private void initOptions() throws IOException {
        logger.debug("Init done. Set options");
        BillType[] records = api.getBillTable();
        logger.info("Bill table: ");
        Map<Integer, Denomination2> map = new HashMap<>();
        for (BillType bill : records) {
            logger.info("    " + bill.toString());
            map.put(bill.getCode(), new Denomination2(bill.getCurrency(),
                    bill.getValue()));
        }
        billTable.fill(map);

        CcnetInfo info = api.getInfo();
        logger.info("Part number: " + info.getPartNumber());
        logger.info("Serial number: " + info.getSerialNumber());
        deviceInfo.setModel(info.getModel());
        deviceInfo.setFirmware(info.getFirmware());

        logger.info("Searching available firmwares");
        updater.readUpdateInfo(deviceInfo);

        deviceInfo.setProto("CCNET");
        deviceInfo.setSerial(info.getSerialNumber());
        logger.debug("Part number: " + info.getPartNumber() + " Serial: " + info.getSerialNumber());

        // Right after a flash, Ok is reported so that listeners see the update finish. Otherwise
        // Init is reported.
        if (updateJustDone) {
            updateJustDone = false;
            notifyStatus(ValidatorStatus.Ok);
        } else {
            notifyStatus(ValidatorStatus.Init);
        }
    }

    /**
     * Runs on every poll, not only on changes. It enables a disabled unit when the driver should
     * be enabled, and disables an idle unit when it should not. After enabling, it also acquires
     * lockedDriver.
     */
    private void handleStatus(CcnetStatus currStatus) throws IOException {
        if (currStatus.getStatus() == 25 && enabled) {
            api.enable();
            lockedDriver.acquire();
        } else if (currStatus.getStatus() == 20 && !enabled) {
            api.disable();
        }
    }

    /**
     * Maps each new device status to an action. It powers up after a power-up state, handles
     * escrow and stacking, reports jams and stacker states, feeds insert and reject statistics,
     * and releases or locks the inherited commandGate. Unknown codes are only logged.
     */
    private void dispatchStatus(CcnetStatus currStatus) throws IOException, InterruptedException {
        CashUnit bill;
        switch (currStatus.getStatus()) {
            case 16:
            case 17:
            case 18:
                logger.info("Power up");
                api.powerUp();
                break;
            case 25:
                logger.info("Unit disable");
                commandGate.release();
                notifyStatus(ValidatorStatus.Ok);
                break;
            case 70:
                logger.info("Pause");
                break;
            case 23:
                logger.info("Stacking");
                break;
            // The substatus is the note code. The note is accepted only if it is in the table and
            // the cash storage permits it; otherwise it is rejected and commandGate is released.
            case 128: {
                logger.info("Escrow position, note id: " + currStatus.getSubStatus());
                if (cashStorage != null) {
                    bill = billTable.getUnit(currStatus.getSubStatus());
                    logger.info("Bill=" + bill);
                    if (bill != null && cashStorage.cashPermit(bill)) {
                        escrowPending = true;
                        api.accept();
                    } else {
                        api.reject();
                        logger.info("Stack cash is not permit");
                        commandGate.release();
                    }
                } else {
                    api.reject();
                    logger.error("CashStorage is null, Stack cash is not permit");
                    commandGate.release();
                }
            }
            break;
            // Credits the stacked note to cash storage and listeners. A type-4 note is credited
            // even without a preceding escrow accept, but every other type needs escrowPending.
            case 129: {
                bill = billTable.getUnit(currStatus.getSubStatus());
                logger.info("Added note id=" + currStatus.getSubStatus()
                        + ", " + bill);
                if (!typeFourSeen && bill != null && bill.getType() == 4) {
                    typeFourSeen = true;
                }
                if (bill == null || (!escrowPending && bill.getType() != 4)) {
                    logger.error("Flag CanStack is not set, Can't add bill");
                } else {
                    if (cashStorage != null) {
                        logger.info("Notify cash storage");
                        cashStorage.addCash(bill);
                        notifyListeners(bill);
                        logger.info("Bill stacked " + bill);
                        escrowPending = false;
                    } else {
                        logger.error("CashStorage is null, Can't add bill");
                    }
                }
                // Released whether or not the note was credited, so a refused note still frees the
                // gate.
                commandGate.release();
            }
            break;
            case 65:
                logger.info("Stack overflow");
                notifyStatus(ValidatorStatus.StackOverflow);
                commandGate.release();
                break;
            case 66:
                logger.info("Stack out");
                notifyStatus(ValidatorStatus.StackOut);
                break;
            case 24:
                logger.info("Returning");
                escrowPending = false;
                commandGate.release();
                break;
            case 26:
                logger.debug("Hold");
                break;
            case 19:
                logger.info("Init");
                commandGate.release();
                break;
            case 20:
                logger.info("Idle");
                commandGate.release();
                notifyStatus(ValidatorStatus.Ok);
                break;
            case 21:
                logger.info("Accepting");
                notifyStatistics(Event.Insert);
                // The gate stays locked while a note is being accepted. The states that follow
                // (stacked, returned, rejected, idle and others) release it.
                commandGate.lockNow();
                break;
            case 130:
                logger.debug("Bill returned");
                commandGate.release();
                break;
            case 67:
                logger.info("Bill jamm in head");
                notifyStatus(ValidatorStatus.JammInHead);
                commandGate.release();
                break;
            case 68:
                logger.info("Bill jamm in stack");
                notifyStatus(ValidatorStatus.JammInStack);
                commandGate.release();
                break;
            case 69:
                logger.info("Cheat?");
                notifyStatistics(Event.CommonReject);
                break;
            case 28: {
                handleReject(currStatus);
                logger.debug("отказ");
                commandGate.release();
                break;
            }
            case 71: {
                handleFailure(currStatus);
                commandGate.release();
                break;
            }
            case 27: 
                logger.info("Busy, sleep 100*" + currStatus.getSubStatus() + " ms");
                // Waits as long as the device asks: for example, a substatus of 5 gives 100 × 5 =
                // 500 ms. This blocks the poll loop for that time.
                ThreadUtil.sleep(100L * currStatus.getSubStatus());
                break;
            default:
                logger.debug(String.format("не обработано событие с кодом 0x%02x", currStatus.getStatus()));
                break;
        }
    }

    /**
     * Turns a failure substatus into a specific validator status. Firmware (34) and smart-stick
     * (155) failures are only logged here, because the poll loop treats them through
     * isFirmwareFailure.
     */
    private void handleFailure(CcnetStatus currStatus) {
        switch (currStatus.getSubStatus()) {
            case 34:
                logger.info("Fail: firmware");
                break;
            case 80:
                logger.info("Fail: stack motor");
                notifyStatus(ValidatorStatus.StackMotorError);
                break;
            case 81:
            case 82:
                logger.info("Fail: transport motor");
                notifyStatus(ValidatorStatus.TransportMotorError);
                break;
            case 83:
                logger.info("Fail: align motor");
                notifyStatus(ValidatorStatus.AlignMotorError);
                break;
            case 84:
                logger.info("Fail: init stack");
                notifyStatus(ValidatorStatus.InitStackError);
                break;
            case 85:
                logger.info("Fail: optic canal");
                notifyStatus(ValidatorStatus.OpticCanalError);
                break;
            case 86:
                logger.info("Fail: magnetic canal");
                notifyStatus(ValidatorStatus.MagneticCanalError);
                break;
            case 95:
                logger.info("Fail: capacitance canal");
                notifyStatus(ValidatorStatus.CapacitanceCanalError);
                break;

            case 155:
                logger.info("Fail: Smartstick failure");
                break;

            default:
                logger.info(String.format("Fail: Unsupported Fail reason code: 0x%02x", currStatus.getSubStatus()));
                break;
        }
    }

    /**
     * Records the reject reason as statistics: optic and transport errors get their own events,
     * and most others count as a common reject. Inhibit (104) and unknown codes record nothing.
     */
    private void handleReject(CcnetStatus currStatus) {
        switch (currStatus.getSubStatus()) {
            case 108:
                logger.debug("Reject: length error");
                notifyStatistics(Event.CommonReject);
                break;
            case 101:
                logger.info("Reject: identification error");
                notifyStatistics(Event.CommonReject);
                break;
            case 102:
                logger.info("Reject: verification error");
                notifyStatistics(Event.CommonReject);
                break;
            case 103:
                logger.info("Reject: optic error");
                notifyStatistics(Event.OpticErrorReject);
                break;
            case 98:
                logger.info("Reject: previos bill in head");
                notifyStatistics(Event.CommonReject);
                break;
            case 100:
                logger.info("Reject: transport error");
                notifyStatistics(Event.TransportErrorReject);
                break;
            case 104:
                logger.debug("Reject: inhibit error");
                break;
            case 97:
                logger.info("Reject: dielectric error");
                notifyStatistics(Event.CommonReject);
                break;
            case 99:
                logger.info("Reject: multiple factor error");
                notifyStatistics(Event.CommonReject);
                break;
            case 96:
                logger.info("Reject: insert error");
                notifyStatistics(Event.CommonReject);
                break;
            case 106:
                logger.info("Reject: operation error");
                notifyStatistics(Event.CommonReject);
                break;
            case 109:
                logger.info("Reject: UV");
                notifyStatistics(Event.CommonReject);
                break;
            case 146:
            case 147:
            case 148:
            case 149:
                logger.debug("Reject: barcode");
                notifyStatistics(Event.CommonReject);
                break;
            default:
                logger.warn(String.format("Reject: unsupported reject reason code: 0x%02x", currStatus.getSubStatus()));
                break;
        }
    }

    /**
     * Despite its name, this runs the pending update callback once the device is disabled (25) or
     * failed (71). It then clears the callback, so updateFirmware can queue another, and releases
     * lockedDriver for the flasher.
     */
    private void cancelUpdate(CcnetStatus status) {
        if (status.getStatus() == 25 || status.getStatus() == 71) {
            callback.invoke();
            callback = null;
            lockedDriver.release();
        }
    }

    /**
     * True only for a failure (71) whose substatus is firmware (34) or smart-stick (155).
     */
    private static boolean isFirmwareFailure(CcnetStatus status) {
        if (status.getStatus() == 71) {
            if (status.getSubStatus() == 34
                    || status.getSubStatus() == 155) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the driver is not enabled, a flash is running, and the last status is disabled or
     * a firmware failure. A null status always gives false, so a fresh start never waits here.
     */
    private boolean isUpdateWaiting(CcnetStatus status) {
        if (!enabled && lockedDriver.isFlashing()
                && status != null
                && (status.getStatus() == 25 || isFirmwareFailure(status))) {
            return true;
        }
        return false;
    }

    /**
     * True when the device leaves the Init state (19), when the first status read is disabled
     * (25), or whenever updateJustDone is set. For example, last 19 and current 25 gives true, so
     * the note table is reloaded.
     */
    private boolean shouldProcessChange(CcnetStatus lastStatus, CcnetStatus currStatus) {
        if ((lastStatus != null
                && !lastStatus.equals(currStatus)
                && lastStatus.getStatus() == 19)
                || (lastStatus == null
                && currStatus.getStatus() == 25)
                || updateJustDone) {
            return true;
        }
        return false;
    }
}
