/*
 * Drives a bill validator over a serial port through Id003Api. The constructor records device
 * details and loads a bill table for one currency. run is a polling loop that keeps going until
 * its thread is interrupted. On each pass it resets the device when no status is known, polls,
 * does setup once initialisation ends, and brings the device's on/off state in line with the
 * inherited enable flag. It then reacts once to each new status. A bill is tracked across polls
 * from accepting through escrow to stacked, using the local bill and canStake values and the
 * inherited mutex. The mutex is locked when accepting begins and unlocked when a later status ends
 * that bill or reports an error.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;
import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;

public class Driver extends Validator {

    /**
     * Protocol layer over the serial port; in this class it is opened and closed only inside run.
     */
    private final Id003Api api;
    /**
     * Device description returned by getInfo; run overwrites its model and firmware once the
     * device leaves initialisation.
     */
    private final DeviceInfo info = new DeviceInfo(DeviceType.Id003);
    /**
     * Maps the sub-status code reported at escrow to the bill it stands for; filled by
     * billTableLoad from the constructor and only read afterwards.
     */
    private Map<Integer, CashUnit> billTable;

    public Driver(SerialPort port, String currency) {
        super("cashin");
        log.info(port.getName() + ": " + port.getParams());
        info.setVendor("CashCode");
        info.setModel("ID003");
        info.setPort(port.getName());
        log.debug("Id003 instance");
        this.api = new Id003Api(port);
        log.debug("Id003 created succsessfully");
        // Loaded last, so an unsupported currency makes the constructor throw
        // IllegalArgumentException and no driver instance is produced.
        billTableLoad(currency);
    }

    //Загружает таблицу номиналов купюр для валюты
    protected final void billTableLoad(String currency) {
        try {
            // The class name is a fixed package prefix plus the currency code, e.g. currency RUB
            // loads BillTableResource_RUB from this package. A null currency, a missing class, a
            // failed instantiation or a class that is not a BillTableResource all end in the catch
            // below.
            BillTableResource resource = (BillTableResource) Class.forName("ru.torteza.hardware.device.cashin.validator.id003.BillTableResource_" + currency).newInstance();
            billTable = resource.getBillTable();
        } catch (Exception ex) {
            // Wraps every failure, including one thrown by getBillTable, so callers see a single
            // exception type with the original kept as the cause.
            throw new IllegalArgumentException("Driver " + this.getClass().getName() + " doesn't support currency " + currency, ex);
        }
    }

    @Override
    public void run() {
        log.debug("Start thread");
        try {
            String str;
            // bill and canStake carry one bill from escrow to the stacked status across separate
            // polls; they live outside the loop for that reason.
            CashUnit bill = null;
            boolean canStake = false;
            // lastStatus is the last fully processed status; null means the device must be reset
            // on the next pass.
            Id003Status lastStatus = null;
            Id003Status currStatus = null;

            log.debug("Try to open serial port " + api.getPort());
            // If opening fails, the loop is skipped and the outer catch logs the error; the
            // finally block still closes the port.
            api.open();
            log.debug("Port is open. Start pooling");

            // Ends once the interrupt flag is set, which includes the InterruptedException handler
            // below setting it again.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    //Отправка команды общий сброс
                    if (lastStatus == null) {
                        // lastStatus is null on the first pass and after any IOException, so the
                        // device is reset both at start-up and after a connection error.
                        log.debug("Last status is null. Send reset");
                        api.reset();
                    }
                    // 150 ms pause between polls; an interrupt during the sleep throws
                    // InterruptedException and ends the loop.
                    Thread.sleep(150);
                    currStatus = api.poll();

                    //Предыдущий статус - инициализация, новый отличается: инициализация завершена
                    if (lastStatus != null
                            && lastStatus.getStatus() == 27
                            && !lastStatus.equals(currStatus)) {
                        // Fires once per initialisation. Status 27, logged below as init, stays in
                        // lastStatus while duplicates are skipped, so this block runs on the first
                        // poll that returns anything else.
                        log.debug("Init done. Set options");

                        Id003Info id003Info = api.identification();
                        // The reported interface type followed by /ID003 replaces the model set in
                        // the constructor; firmware becomes the software version as text.
                        info.setModel(id003Info.getInterfaceType() + "/ID003");
                        info.setFirmware(id003Info.getSoftwareVersion() + "");

                        log.info(id003Info);

                        str = api.getBootVersion();
                        log.info("boot version=" + str);

                        notifyStatus(ValidatorStatus.Init);

                        //Разрешаем работу автомата
                        if (currStatus.getStatus() == 26) {
                            // Bill types and security are set only when the device leaves
                            // initialisation in status 26, logged below as unit disable; other
                            // follow-up statuses skip this setup.
                            log.debug("Set enable bill types");
                            api.enableBillTypes();

                            log.debug("Set secure bill types");
                            api.secure();
                        }
                    }

                    //Приводим состояние автомата (вкл/выкл) в соответствие с флагом enable
                    switch (currStatus.getStatus()) {
                        // This alignment runs before the duplicate check, so it is repeated on
                        // every poll until the device state matches enable. In status 17 (logged
                        // as idle) a false flag sends disable; in status 26 (unit disable) a true
                        // flag sends enable.
                        case 17:
                            if (!enable) {
                                api.disable();
                            }
                            break;
                        case 26:
                            if (enable) {
                                api.enable();
                            }
                            break;
                    }

                    //Если получен дубль статуса не надо повторно обрабатывать
                    if (currStatus.equals(lastStatus)) {
                        // Skipping leaves lastStatus as it is, so a status repeated over many
                        // polls triggers its notifications and mutex calls only once.
                        continue;
                    }

                    switch (currStatus.getStatus()) {
                        case 17: {
                            log.info("idle");
                            // Idle releases the mutex too, so a bill cycle that ends without a
                            // stacked or reject status does not keep it locked.
                            mutex.unlock();
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }
                        case 18: {
                            log.info("Accepting");
                            // Clears any bill left from an earlier cycle. The mutex then stays
                            // locked until a later status in this switch unlocks it.
                            bill = null;
                            notifyEvent(Event.Insert);
                            mutex.lock();
                            break;
                        }
                        case 19: {
                            log.info("Escrow position");
                            if (cashStorage != null) {
                                log.info("code=" + currStatus.getSubStatus());
                                // The sub-status is the bill code; a code missing from billTable
                                // gives null, which is handled the same way as a refused bill.
                                bill = billTable.get(currStatus.getSubStatus());
                                if (bill != null && cashStorage.cashPermit(bill)) {
                                    // canStake records that this driver sent the stack command;
                                    // the stacked status requires it before counting the bill.
                                    canStake = true;
                                    api.stackCash();
                                } else {
                                    api.returnCash();
                                    log.info("Stack cash is not permit");
                                    // The bill is being returned, so its cycle ends here and the
                                    // mutex is released without waiting for another status.
                                    mutex.unlock();
                                }

                            } else {
                                api.returnCash();
                                log.info("CashStorage is null, Stack cash is not permit");
                                mutex.unlock();
                            }
                            break;
                        }
                        case 20: {
                            log.info("Stacking");
                            break;
                        }
                        case 21: {
                            log.info("Vend valid");
                            break;
                        }
                        case 22: {
                            // Example: escrow with a permitted code sets bill and canStake, and
                            // stackCash is sent. This status then adds the bill to storage,
                            // notifies listeners and clears canStake, so a later stacked status
                            // without a new escrow is not counted.
                            if (canStake) {
                                if (cashStorage != null) {
                                    if (bill != null) {
                                        cashStorage.addCash(bill);
                                        notifyCash(bill);
                                        log.info("Bill stacked " + bill);
                                        canStake = false;
                                    } else {
                                        log.error("Get unknown bill id=" + currStatus.getSubStatus() + ". Can't add bill");
                                    }
                                } else {
                                    log.error("CashStorage is null, Can't add bill");
                                }
                            } else {
                                log.error("Flag CanStack is not set, Can't add bill");
                            }
                            // Unlocked on every path, whether or not the bill was counted.
                            mutex.unlock();
                            break;
                        }
                        case 23: {
                            // The sub-status selects the statistics event. 0x75 and 0x78 have
                            // their own events, 0x79 is only logged, and the other listed codes
                            // count as a common reject. Unlisted codes raise no event.
                            switch (currStatus.getSubStatus()) {
                                case 0x71:
                                    log.info("Reject: insert error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x72:
                                    log.info("Reject: mag error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x73:
                                    log.info("Reject: previos bill in head");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x74:
                                    log.info("Reject: multiple factor error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x75:
                                    log.info("Reject: transport error");
                                    notifyEvent(Event.TransportErrorReject);
                                    break;
                                case 0x76:
                                    log.info("Reject: denominating assession error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x77:
                                    log.info("Reject: photo pattern error 1");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x78:
                                    log.info("Reject: photo level error");
                                    notifyEvent(Event.OpticErrorReject);
                                    break;
                                case 0x79:
                                    log.info("Reject: inhibit error");
                                    break;
                                case 0x7a:
                                    log.info("Reject: 0x7a");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x7b:
                                    log.info("Reject: operation error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x7c:
                                    log.info("Reject: rejecting action by remaining of bill and such");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x7d:
                                    log.info("Reject: length error");
                                    notifyEvent(Event.CommonReject);
                                    break;
                                case 0x7e:
                                    log.info("Reject: photo pattern error 2");
                                    notifyEvent(Event.CommonReject);
                                    break;
                            }
                            // Every reject sub-status, listed or not, releases the mutex.
                            mutex.unlock();
                            break;
                        }
                        case 24: {
                            log.info("Return");
                            mutex.unlock();
                            break;
                        }
                        case 25: {
                            log.info("Hold");
                            break;
                        }
                        case 26: {
                            log.info("unit disable");
                            mutex.unlock();
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }
                        case 27: {
                            log.info("init");
                            mutex.unlock();
                            break;
                        }
                        case 64:
                        case 65:
                        case 66: {
                            log.info("Power up");
                            // The three power-up codes get an immediate reset. lastStatus still
                            // becomes this status, so the reset at the top of the loop is not sent
                            // as well.
                            api.reset();
                            break;
                        }
                        case 67: {
                            log.info("Stask overflow");
                            notifyStatus(ValidatorStatus.StackOverflow);
                            mutex.unlock();
                            break;
                        }
                        case 68: {
                            log.info("Stack out");
                            notifyStatus(ValidatorStatus.StackOut);
                            break;
                        }
                        case 69: {
                            log.info("Bill jamm in head");
                            notifyStatus(ValidatorStatus.JammInHead);
                            mutex.unlock();
                            break;
                        }
                        case 70: {
                            log.info("Bill jamm in stack");
                            notifyStatus(ValidatorStatus.JammInStack);
                            mutex.unlock();
                            break;
                        }
                        case 71: {
                            log.info("Pause");
                            break;
                        }
                        case 72: {
                            log.info("Cheat?");
                            notifyEvent(Event.CommonReject);
                            break;
                        }
                        case 73: {
                            switch (currStatus.getSubStatus()) {
                                case 0xa2:
                                    log.info("Fail: stack motor");
                                    notifyStatus(ValidatorStatus.StackMotorError);
                                    break;
                                case 0xa5:
                                case 0xa6:
                                    log.info("Fail: transport motor");
                                    notifyStatus(ValidatorStatus.TransportMotorError);
                                    break;
                                case 0xab:
                                    log.info("Fail: init stack");
                                    notifyStatus(ValidatorStatus.InitStackError);
                                    break;
                                case 0xaf:
                                    log.info("fail: validator head remove");
                                    notifyStatus(ValidatorStatus.InitStackError);
                                    break;
                                case 0xb0:
                                    log.info("fail: boot rom  failure");
                                    notifyStatus(ValidatorStatus.InitStackError);
                                    break;
                                case 0xb1:
                                    log.info("fail: external rom  failure");
                                    notifyStatus(ValidatorStatus.InitStackError);
                                    break;
                                case 0xb2:
                                    log.info("fail: rom  failure");
                                    notifyStatus(ValidatorStatus.InitStackError);
                                    break;
                                case 0xb3:
                                    log.info("fail: external rom  write failure");
                                    notifyStatus(ValidatorStatus.InitStackError);
                                    break;
                            }
                            // Each failure sub-status, listed or not, releases the mutex. Unlisted
                            // ones send no status notification.
                            mutex.unlock();
                            break;
                        }
                        default: {
                            log.error("не обработано событие с кодом " + String.format("0x%02x", currStatus.getSubStatus()));
                            break;
                        }
                    }
                    // Set only after a full dispatch. An InterruptedException leaves the previous
                    // value, and an IOException clears it in its handler.
                    lastStatus = currStatus;

                } catch (InterruptedException ex) {
                    // Releases the mutex in case a bill was in progress, then sets the interrupt
                    // flag again so the while condition ends the loop.
                    mutex.unlock();
                    log.error(ex.getMessage());
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    mutex.unlock();
                    log.error(ex, ex);
                    notifyStatus(ValidatorStatus.ConnectionError);
                    // Clearing lastStatus makes the next pass send a reset; polling continues
                    // rather than ending the thread.
                    lastStatus = null;
                }
            }

        } catch (IOException ex) {
            log.error(ex, ex);
        } finally {
            // Closes the port on every exit from run, including a failed open or an unchecked
            // exception.
            api.close();
        }

        log.debug("Stop thread");
    }

    @Override
    public String toString() {
        return "Id003Driver " + info;
    }

    @Override
    public DeviceInfo getInfo() {
        // Returns the field itself, so callers see the model and firmware that run sets after
        // initialisation.
        return info;
    }
}
