/*
 * Drives a bill validator over a serial port through MDBApi. The constructor loads a bill table
 * for one currency. run polls the device until its thread is interrupted, and enable and disable
 * send the matching commands and set the inherited flag. An inserted bill is handled within a
 * single poll pass: the driver checks it against cashStorage and sends stack or return. When
 * stacking, it polls once more for the result while holding the inherited mutex. enable and
 * disable take the same mutex around their commands. All other status codes are mapped to
 * validator statuses and events once per change.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BillTableResource;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;

public class Driver extends Validator {

    private final DeviceInfo info = new DeviceInfo(DeviceType.Ccnet);
    private final MDBApi api;
    /**
     * Maps the bill id reported with an insert status to its CashUnit; set once by billTableLoad
     * and only read in run.
     */
    private Map<Integer, CashUnit> billTable;

    public Driver(SerialPort port, String currency) {
        super("cashin");
        info.setVendor("CashCode");
        info.setPort(port.getName());
        log.debug("Create MDBDriver instance");
        // The protocol layer is given this driver's logger.
        this.api = new MDBApi(port, log);
        log.debug("MDBApi created succsessfully");
        // Throws IllegalArgumentException for an unsupported currency, so the constructor fails
        // before the currency is logged.
        billTableLoad(currency);
        log.info("Валюта купюроприемника: " + currency);
    }

    //Загружает таблицу номиналов купюр для валюты
    protected final void billTableLoad(String currency) {
        try {
            // Same lookup scheme as the Id003 driver but in the mdb package, so each protocol
            // needs its own table class per currency, e.g. BillTableResource_RUB here.
            BillTableResource resource = (BillTableResource) Class.forName("ru.torteza.hardware.device.cashin.validator.mdb.BillTableResource_" + currency).newInstance();
            billTable = resource.getBillTable();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Driver " + this.getClass().getName() + " doesn't support currency " + currency, ex);
        }
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        try {
            log.debug("Try to enable validator");
            // Takes the mutex that run holds while stacking and waiting for the result. An
            // interrupt while waiting sets the interrupt flag again and skips the command.
            mutex.lock();
            try {
                api.enable();
            } catch (IOException ex) {
                // A failed command is only logged. run sends enable again whenever it resets the
                // device while the flag is true.
                log.error("Ошибка при включении валидатора", ex);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        // The flag is set whether or not the command succeeded, because run reads it after each
        // reset.
        enable = true;
        mutex.unlock();
        log.debug("Validator enabled");
    }

    @Override
    public void disable() {
        try {
            log.debug("Try to disable validator");
            mutex.lock();
            try {
                api.disable();
            } catch (IOException ex) {
                // Works like enable: a failed disable command is only logged and the flag still
                // becomes false below.
                log.error("Ошибка при выключении валидатора", ex);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        enable = false;
        mutex.unlock();
        log.debug("Validator disabled");
    }

    @Override
    public void run() {
        log.debug("Start thread");
        try {
            // lastStatus is null at start and after any IOException, which triggers the reset
            // block below.
            MDBStatus lastStatus = null;
            MDBStatus currStatus = null;
            MDBStatus res;

            log.debug("Try to open serial port " + api.getSerialPort());
            api.open();
            log.debug("Port is open. Start pooling");

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    //Отправка команды общий сброс
                    if (lastStatus == null) {
                        log.info("Инициализирую валидатор");
                        api.reset();
                        if (enable) {
                            // After a reset the device is enabled again only if the flag is set,
                            // and Ok is reported before any status has been polled.
                            api.enable();
                        }
                        notifyStatus(ValidatorStatus.Ok);
                    }
                    // 200 ms between polls; an interrupt here ends the loop through the
                    // InterruptedException handler.
                    Thread.sleep(200);
                    currStatus = api.poll();

                    //Статус не получен - повторяем опрос
                    if (currStatus == null) {
                        if (lastStatus == null) {
                            // A placeholder status stops the reset from repeating while the device
                            // gives no answer; otherwise every silent poll would reset it again.
                            lastStatus = new MDBStatus();
                        }
                        continue;
                    }
                    log.debug("Current status = " + currStatus);
                    switch (currStatus.getStatusCode()) {
                        //Вставлена купюра: решаем, уложить её или вернуть
                        case 128:
                            // Code 128 is handled before the duplicate check, so every poll that
                            // reports it with sub-status 1 is processed. Other sub-statuses of 128
                            // go on to the change-driven switch, where the default only logs them.
                            if (currStatus.getSubstatus() != 1) {
                                break;
                            }

                            notifyEvent(Event.Insert);
                            notifyStatus(ValidatorStatus.Ok);

                            if (cashStorage != null) {
                                // A bill id missing from billTable gives null, which is treated
                                // like a refused bill and returned.
                                CashUnit bill = billTable.get(currStatus.getIdBill());
                                if (bill != null && cashStorage.cashPermit(bill)) {

                                    // The mutex is held across the stack command and the follow-up
                                    // poll; the finally block releases it even when either call
                                    // throws.
                                    mutex.lock();
                                    try {
                                        log.info("Даю команду на укладку");
                                        api.stackCash();

                                        log.info("Ожидаю статус приема");
                                        // The result comes from a direct poll, so this confirming
                                        // status never reaches the change-driven switch below.
                                        res = api.poll();
                                        log.info("Получен статус приема: " + res);

                                        if (res != null) {
                                            // Sub-status 0 counts the bill into storage and
                                            // notifies listeners; any other sub-status, or no
                                            // answer, leaves the bill uncounted.
                                            switch (res.getSubstatus()) {
                                                case 0:
                                                    log.info("Купюра принята");
                                                    cashStorage.addCash(bill);
                                                    notifyCash(bill);
                                                    break;
                                                default:
                                                    log.error("Ошибка при приеме купюры. Ожидался другой статус. Получен " + res);
                                                    break;
                                            }
                                        } else {
                                            log.error("Не получен ответ за 60 сек");
                                        }
                                    } catch (IOException ex) {
                                        throw ex;
                                    } finally {
                                        mutex.unlock();
                                    }
                                } else {
                                    log.error("Stack cash is not permit : " + bill);
                                    api.returnCash();
                                }
                            } else {
                                log.error("CashStorage is null, Stack cash is not permit");
                                api.returnCash();
                            }
                            break;
                    }

                    //Если получен дубль статуса не надо повторно обрабатывать
                    if (currStatus.equals(lastStatus)) {
                        // Duplicates are skipped without touching lastStatus, so each status below
                        // is reported once per change.
                        continue;
                    }

                    switch (currStatus.getStatusCode()) {
                        case 0: {
                            break;
                        }
                        case 1: {
                            log.debug("Defective Motor");
                            notifyStatus(ValidatorStatus.TransportMotorError);
                            break;
                        }
                        case 2: {
                            log.debug("Sensor Problem");
                            notifyStatus(ValidatorStatus.OpticCanalError);
                            break;
                        }
                        case 3: {
                            log.debug("Validator Busy");
                            break;
                        }
                        case 4: {
                            log.debug("ROM Checksum Error");
                            notifyStatus(ValidatorStatus.ConnectionError);
                            break;
                        }
                        case 5: {
                            log.debug("Validator Jammed");
                            notifyStatus(ValidatorStatus.JammInHead);
                            break;
                        }
                        case 6: {
                            log.debug("Validator was reset");
                            break;
                        }
                        case 7: {
                            log.debug("Bill Removed");
                            notifyEvent(Event.CommonReject);
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }
                        case 8: {
                            log.debug("Cash Box out of position");
                            notifyStatus(ValidatorStatus.StackOut);
                            break;
                        }
                        case 9: {
                            log.debug("Unit Disabled");
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }
                        case 10: {
                            log.debug("Invalid Escrow request");
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }
                        case 11: {
                            log.debug("Bill Rejected");
                            notifyEvent(Event.CommonReject);
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }
                        default: {
                            log.debug("Получено неизвестное состояние " + currStatus);
                            break;
                        }
                    }
                    // Only statuses that passed the duplicate check and were dispatched reach this
                    // line.
                    lastStatus = currStatus;
                } catch (InterruptedException ex) {
                    // Setting the flag again lets the while condition end the loop. No mutex
                    // release is needed here, since run holds the mutex only inside the stacking
                    // block's try-finally.
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    // Clear lastStatus so the next pass resets and re-enables.
                    log.error(ex, ex);
                    lastStatus = null;
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }

        } catch (IOException ex) {
            log.error(ex, ex);
        } finally {
            // Closes the port on every exit from run, including when open itself fails.
            api.close();
        }

        log.debug("Stop thread");
    }
}
