/*
 * Drives an ICT004 bill acceptor from run: it opens the port, puts the device through reset,
 * stack-enable and disable, and then polls for status bytes about every 100 ms. A bill-inserted
 * status whose code is in the currency's bill table is offered to the cash storage. If storage
 * permits it, the bill is stacked and credited only after the device confirms with 0x10; otherwise
 * it is rejected. Error statuses become validator status notifications, but only when they differ
 * from the previous status. enable and disable take the same commandGate as the stacking step.
 */
package ru.torteza.hardware.device.cashin.validator.ict004;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;

public final class Ict004Validator extends BaseCashValidator {

    /**
     * Created in the constructor around the given port and never replaced.
     */
    private final Ict004Connection connection;
    private final DeviceInfo deviceInfo = new DeviceInfo(DeviceType.Ict004);

    /**
     * Maps bill codes to cash units and is filled once from the currency's provider; lookups use
     * the sub-status byte of a 0x81 status.
     */
    private Map<Integer, CashUnit> billTable;

    /**
     * The currency string selects the bill table class, so an unsupported currency makes the
     * constructor throw before the validator can run.
     */
    public Ict004Validator(SerialPort conn, String currency) {
        super("cashin");
        deviceInfo.setVendor("ICT");
        deviceInfo.setModel("ICT004");
        deviceInfo.setPort(conn.getName());
        this.connection = new Ict004Connection(conn);
        loadBillTable(currency);
    }
    
    private void loadBillTable(String currency){

        try {

            // bill tables are looked up by currency code
            String cs = "ru.torteza.hardware.device.cashin.validator.ict004.BillTableResource_" + currency;

            // Needs a public no-argument constructor on the provider; any failure in loading,
            // creating or casting is wrapped into the IllegalArgumentException below with its
            // cause kept.
            BillTableProvider resource = (BillTableProvider) Class.forName(cs).newInstance();
            billTable = resource.getBillTable();

        } catch (Exception ex) {
            throw new IllegalArgumentException("Driver " + getClass().getName() + " not support currency " + currency, ex);
        }

    }
    

    @Override
    public final void enable(Set<CashUnit> bills, Set<CashUnit> coins) {
        try {
            logger.debug("Try to enable validator");
            commandGate.acquire();
            try {
                // An I/O failure is only logged, and the enabled flag below is set either way.
                connection.sendEnable();
            } catch (IOException e) {
                logger.error("Ошибка при включении валидатора", e);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so that code further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        enabled = true;
        commandGate.release();
        logger.debug("Validator enabled");
    }

    @Override
    public final void disable() {
        try {
            logger.debug("Try to disable validator");
            commandGate.acquire();
            try {
                // As in enable, a failed send is only logged, and the flag below is still cleared.
                connection.sendDisable();
            } catch (IOException e) {
                logger.error("Ошибка при выключении валидатора", e);
            }

        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        enabled = false;
        commandGate.release();
        logger.debug("Validator disabled");


    }

    @Override
    public final void run() {
        logger.debug("Start");
        // Null means the device needs initialising; it is set back to null after each I/O error,
        // so the reset sequence runs again after a reopen.
        IctStatus lastStatus = null;
        notifyStatus(ValidatorStatus.Init);
        notifyStatus(ValidatorStatus.Ok);


        try {
            connection.open();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (lastStatus == null) {
                        logger.info("Инициализирую валидатор");
                        // Runs reset, then stack-enable, then disable, each a single byte with no
                        // reply read here; any replies are picked up by the polls that follow.
                        connection.sendReset();
                        connection.sendStackEnable();
                        connection.sendDisable();
                        notifyStatus(ValidatorStatus.Ok);
                    }
                    
                   
                    // The pause paces the loop because pollStatus returns at once when nothing is
                    // waiting; an interrupt during the sleep ends the loop through the
                    // InterruptedException handler.
                    Thread.sleep(100);
                    IctStatus currStatus = connection.pollStatus();
                    if (currStatus == null) {
                        if (lastStatus == null) {
                            // A placeholder keeps the reset sequence from repeating while the
                            // device stays silent, and it differs from any real status, so the
                            // first real status is handled.
                            lastStatus = new IctStatus(0, 0);
                        }
                        continue;
                    }

                    logger.debug("Current status = " + currStatus);

                    // This first switch runs on every status, repeated or not, because each 0x81
                    // is a fresh bill that needs a stack or reject decision.
                    switch (currStatus.getStatus()) {
                        case 0x80:
                            logger.debug("Power supply on");
                            switch (currStatus.getSubStatus()) {
                                // Only sub-status 0x8F is acted on: stack-enable is sent again and
                                // Init is reported.
                                case 0x8F:
                                    logger.debug("Оповещаю купюроприемник готовностью ПО");
                                    connection.sendStackEnable();
                                    notifyStatus(ValidatorStatus.Init);
                                    break;
                                default:
                                    logger.debug("Неверный субстатус у состояния 0x80");
                                    break;
                            }
                            break;
                        // bill inserted
                        case 0x81:
                            notifyStatistics(Event.Insert);
                            notifyStatus(ValidatorStatus.Ok);
                            if (cashStorage != null) {

                                CashUnit bill;
                                // The sub-status is the bill code; for example 0x42 is 66, the 100
                                // ruble note in the RUB table or the 1000 tenge note in the KZT
                                // table. A code with no entry goes to the reject branch.
                                if ((bill = billTable.get(currStatus.getSubStatus())) != null) {
                                   
                                    if (cashStorage.cashPermit(bill)) {
                                        // идем на закладку
                                        // The gate is held from the stack command until its
                                        // result arrives, so enable or disable cannot slip in
                                        // between.
                                        commandGate.acquire();
                                        try {

                                            logger.info("Даю команду на укладку");
                                            connection.sendStack();
                                            logger.info("Ожидаю статус приема");
                                            // Can block this loop for about sixty seconds while
                                            // the gate is held.
                                            IctStatus res = connection.awaitStatus();
                                            logger.info("Получен статус приема: " + res);
                                            if (res != null) {
                                                switch (res.getStatus()) {
                                                    case 0x10:
                                                        logger.info("Купюра принята");
                                                        // Only 0x10 credits the bill to storage and
                                                        // listeners; 0x11, any other byte or no reply
                                                        // credits nothing.
                                                        cashStorage.addCash(bill);
                                                        notifyListeners(bill);
                                                        break;
                                                    case 0x11:
                                                        logger.info("Ошибка при приеме купюры");
                                                        break;
                                                    default:
                                                        logger.error("Ожидался другой статус. Получен " + res);
                                                }
                                            } else {
                                                logger.error("Не получен ответ за 60 сек");
                                            }
                                        } catch (IOException e) {
                                            // Rethrown so that the outer handler reopens the port;
                                            // the finally block releases the gate first.
                                            throw e;
                                        } finally {
                                            commandGate.release();
                                        }
                                    } else {
                                        logger.error("Stack cash is not permit");
                                        // A reject is sent when storage refuses the bill, when its
                                        // code is not in the table, or when no storage is set.
                                        connection.sendReject();
                                    }
                                } else {
                                    logger.error("Stack cash is not permit");
                                    connection.sendReject();
                                }

                            } else {
                                logger.error("CashStorage is null, Stack cash is not permit");
                                connection.sendReject();
                            }
                            break;
                    }

                    // A repeated 0x81 has already gone through the bill handling above; only the
                    // notifications below are skipped for repeats.
                    if (currStatus.equals(lastStatus))
                        continue;
                    
                    
                    
                    // Maps error bytes to validator statuses; some codes are only logged, and
                    // 0x3E, 0x80, 0x81 and 0x5E are known and pass silently.
                    switch (currStatus.getStatus()) {
                            case 0x20:
                                logger.debug("Response motor failure");
                                notifyStatus(ValidatorStatus.StackMotorError);
                                break;
                            case 0x21:
                                logger.debug("Response checkSum error");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                            case 0x22:
                                logger.debug("Response bill jam");
                                notifyStatus(ValidatorStatus.JammInHead);
                                break;
                            case 0x23:
                                logger.debug("Response bill remove");
                                break;
                            case 0x24:
                                logger.debug("Response stacker open");
                                // A stacker-open status is reported as StackOut and then at once
                                // as Init.
                                notifyStatus(ValidatorStatus.StackOut);
                                logger.debug("Response stacker init");
                                notifyStatus(ValidatorStatus.Init);
                                break;
                            case 0x25:
                                logger.debug("Response sensor problem");
                                notifyStatus(ValidatorStatus.OpticCanalError);
                                break;
                            case 0x26:
                                logger.debug("Communication failure, disable bill acceptor to inhibit status");
                                break;
                            case 0x27:
                                logger.debug("Response bill fish");
                                break;
                            case 0x28:
                                logger.debug("Response stacker problem");
                                notifyStatus(ValidatorStatus.InitStackError);
                                break;
                            case 0x29:
                                logger.debug("Response bill reject");
                                // A reject counts as both an insertion and a common reject in the
                                // statistics.
                                notifyStatistics(Event.Insert);
                                notifyStatistics(Event.CommonReject);
                                break;
                            case 0x2A:
                                logger.debug("Response invalid command");
                                break;
                            case 0x2E:
                                logger.debug("Response reserved");
                                break;
                            case 0x2F:
                                logger.debug("Response when error status is exclusion");
                                break;
                            case 0x3E:
                            case 0x81:
                            case 0x80:
                            case 0x5E:
                                break;
                            default:
                                logger.debug("Получено неизвестное состояние " + currStatus);
                                break;
                    }


                    // Only changed statuses reach this line, so lastStatus holds the most recent
                    // status handled here.
                    lastStatus = currStatus;

                } catch (IOException e) {
                    logger.error(e, e);
                    // Closes and reopens the port and clears lastStatus so that the next pass
                    // reinitialises the device; if the reopen itself throws, the outer handler
                    // ends run.
                    connection.close();
                    connection.open();
                    lastStatus = null;
                } catch (InterruptedException ex) {
                    // Setting the flag ends the while loop at its next check.
                    Thread.currentThread().interrupt();
                }
            }

        } catch (IOException e) {
            logger.error(e, e);

        } finally {
            // Closes the port whichever way the loop ends.
            connection.close();
        }

        logger.debug("Stop");
    }

    @Override
    public final String toString() {
        return "ICT004";
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
