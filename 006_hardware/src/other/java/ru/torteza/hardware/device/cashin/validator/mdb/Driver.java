/*
 * Runs a bill validator on a worker thread. The constructor wires an MDBApi to the serial port and
 * loads the bill table for the currency. enable and disable switch bill acceptance while holding
 * mutex, which the polling loop also takes while a bill is stacked. run polls every 200 ms. Escrow
 * statuses are resolved on every poll, either by stacking a permitted bill or by returning it.
 * Other status codes become validator statuses only when they differ from the previous poll. An
 * I/O error clears the remembered status, so the next pass resets the device and enables it again.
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

    /**
     * Built once and returned by getInfo; the constructor fills in the vendor and the port name.
     */
    private final DeviceInfo info = new DeviceInfo(DeviceType.Ccnet);

    /**
     * All device traffic goes through this object; run opens it and closes it again when the
     * thread ends.
     */
    private final MDBApi api;

    /**
     * Bill id to cash unit, used when a bill sits in escrow; a missing id counts as not permitted.
     */
    private Map<Integer, CashUnit> billTable;

    /**
     * Any failure, whether the class is missing, cannot be instantiated or is the wrong type,
     * becomes an IllegalArgumentException naming the currency. For example, "CRC" loads
     * BillTableResource_CRC.
     */
    protected final void billTableLoad(String currency) {
        try {
            BillTableResource tableResources = (BillTableResource) Class.forName("ru.torteza.hardware.device.cashin.validator.mdb.BillTableResource_" + currency).newInstance();
            billTable = tableResources.getBillTable();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Driver " + getClass().getName() + " doesn't support currency " + currency, ex);
        }
    }

    /**
     * An unsupported currency makes the constructor throw, so no Driver is built without a bill
     * table.
     */
    public Driver(SerialPort port, String currency) {

        super("cashin");

        info.setVendor("CashCode");
        info.setPort(port.getName());

         {
            log.debug("Create MDBDriver instance");
            this.api = new MDBApi(port, log);
            log.debug("MDBApi created succsessfully");
            billTableLoad(currency);
            log.info("Валюта купюроприемника: " + currency);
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
            // Held so that this command cannot interleave with the stack-and-poll sequence in run.
            mutex.lock();
            try {
                api.enable();
            } catch (IOException ex) {
                log.error("Ошибка при включении валидатора", ex);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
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
            // A null lastStatus means the device still needs a reset. It starts null and goes back
            // to null after every I/O error.
            MDBStatus lastStatus = null;
            MDBStatus currStatus = null;

            log.debug("Try to open serial port " + api.getSerialPort());
            api.open();
            log.debug("Port is open. Start pooling");

            while (!Thread.currentThread().isInterrupted()) {
                try {

                    if (lastStatus == null) {
                        log.info("Инициализирую валидатор");
                        api.reset();
                        // A reset loses the accepted-bill mask, so it is sent again when
                        // acceptance was requested.
                        if (enable) {
                            api.enable();
                        }
                        notifyStatus(ValidatorStatus.Ok);
                    }

                    Thread.sleep(200);//мс

                    currStatus = api.poll();

                    // Setting lastStatus to an empty status keeps the reset block above from
                    // running again on each silent poll.
                    if (currStatus == null) {
                        if (lastStatus == null) {
                            lastStatus = new MDBStatus();
                        }
                        continue;
                    }
                    log.debug("Current status = " + currStatus);

                    // This escrow handling runs before the duplicate check below, so every poll
                    // that reports a bill in escrow is acted on.
                    switch (currStatus.getStatusCode()) {
                        case 0x80:
                            switch (currStatus.getSubstatus()) {
                                // Substatus 0x01 means a bill waits in escrow; it is stacked only
                                // if the table knows its id and cashStorage permits it, and
                                // otherwise it is returned.
                                case 0x01: {
                                    notifyEvent(Event.Insert);
                                    notifyStatus(ValidatorStatus.Ok);
                                    if (cashStorage != null) {
                                        CashUnit bill = billTable.get(currStatus.getIdBill());
                                        if (bill != null && cashStorage.cashPermit(bill)) {
                                            // Holding mutex across the stack command and its
                                            // follow-up poll keeps enable and disable from sending
                                            // commands in between.
                                            mutex.lock();
                                            try {
                                                log.info("Даю команду на укладку");
                                                api.stackCash();
                                                log.info("Ожидаю статус приема");
                                                // Only this single poll decides the outcome;
                                                // substatus 0 counts the bill into storage and
                                                // notifies listeners.
                                                MDBStatus res = api.poll();
                                                log.info("Получен статус приема: " + res);
                                                if (res != null) {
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
                                                // Rethrown so that the outer handler resets the
                                                // device state; the finally block releases mutex
                                                // first.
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
                                case 0x04:
                                default:
                                    break;
                            }
                            break;
                    }

                    // Past this point only changes are reported, so a status repeated across polls
                    // notifies listeners once.
                    if (currStatus.equals(lastStatus)) //предыдущий статус равен текущему выходим
                    {
                        continue;
                    }

                    switch (currStatus.getStatusCode()) {
                        case 0x00: {
                            break;
                        }
                        case 0x01: {
                            log.debug("Defective Motor");
                            notifyStatus(ValidatorStatus.TransportMotorError);
                            break;
                        }
                        case 0x02: {
                            log.debug("Sensor Problem");
                            notifyStatus(ValidatorStatus.OpticCanalError);
                            break;
                        }
                        case 0x03: {
                            log.debug("Validator Busy");
                            break;
                        }
                        case 0x04: {
                            log.debug("ROM Checksum Error");
                            notifyStatus(ValidatorStatus.ConnectionError);
                            break;
                        }
                        case 0x05: {
                            log.debug("Validator Jammed");
                            notifyStatus(ValidatorStatus.JammInHead);
                            break;
                        }
                        case 0x06: {
                            log.debug("Validator was reset");
                            break;
                        }
                        case 0x07: {
                            log.debug("Bill Removed");
                            notifyEvent(Event.CommonReject);
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }

                        case 0x08: {
                            log.debug("Cash Box out of position");
                            notifyStatus(ValidatorStatus.StackOut);
                            break;
                        }

                        case 0x09: {
                            log.debug("Unit Disabled");
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }

                        case 0x0A: {
                            log.debug("Invalid Escrow request");
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }

                        case 0x0B: {
                            log.debug("Bill Rejected");
                            notifyEvent(Event.CommonReject);
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        }

                        default: {
                            log.debug("Получено неизвестное состояние " + currStatus);
                        }
                    }

                    // Updated only after a status has been handled, so the next identical poll is
                    // skipped by the check above.
                    lastStatus = currStatus;

                } catch (InterruptedException ex) {
                    // Restoring the interrupt flag makes the while condition end the loop.
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    log.error(ex, ex);
                    // Forces the reset-and-enable block on the next pass after the connection
                    // error has been reported.
                    lastStatus = null;
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
        } catch (IOException ex) {
            log.error(ex, ex);
        } finally {
            api.close();
        }
        log.debug("Stop thread");
    }
}
