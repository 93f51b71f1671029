/*
 * Drives an MDB bill validator for cash-in. The constructor builds MdbApi and loads a bill table
 * for the currency by reflection. enable and disable switch bill acceptance under the commandGate
 * lock, and run is the polling loop. run opens the port, resets and re-enables the device whenever
 * lastStatus is null, and polls every 200 ms. It accepts or returns bills held in escrow, then
 * reports status changes to listeners. Bill events are handled on every poll, while other statuses
 * are reported only when the code changes, and an IOException in the loop clears lastStatus to
 * force reinitialisation.
 */
package ru.torteza.hardware.device.cashin.validator.mdb;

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

/**
 * Драйвер купюроприемника, подключенного по протоколу MDB. Для обмена с
 * устройством использует {@link MdbApi}.
 */
public final class MdbValidatorDriver extends BaseCashValidator
{
    private final DeviceInfo deviceInfo;
    private final MdbApi mdbApi;
    /**
     * Maps bill index to banknote unit, loaded from BillTableResource_ plus the currency code. A
     * bill whose index is missing here is returned to the customer.
     */
    private Map<Integer, CashUnit> billTable;


    /**
     * Создает экземпляр драйвера.
     */
	public MdbValidatorDriver(final SerialPort port, String currency) {
        super("cashin");

        /*
         * Инициализация устройства и api
         */
        deviceInfo = new DeviceInfo(DeviceType.Ccnet);
        deviceInfo.setVendor("CashCode");
        deviceInfo.setPort(port.getName());


        logger.debug("Create MDBDriver instance");
        mdbApi = new MdbApi(port, logger);
        logger.debug("MDBApi created succsessfully");

        loadBillTable(currency);
        logger.info("Валюта купюроприемника: "+currency);
	}

    /**
     * Builds the class name by appending the currency code, so "CRC" selects
     * BillTableResource_CRC, and creates it with its no-argument constructor. Any failure,
     * including an unknown currency or a class that does not implement BillTableProvider, ends up
     * as an IllegalArgumentException thrown from the driver constructor.
     */
    private void loadBillTable(String currency){
        try {
            final BillTableProvider resource = (BillTableProvider) Class.forName(
            		"ru.torteza.hardware.device.cashin.validator.mdb.BillTableResource_"+currency )
                    .newInstance();
            billTable = resource.getBillTable();
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Driver " + this.getClass().getName() + " doesn't support currency "+ currency,e);
        }
    }

	@Override
    public final DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    @Override
    public final void enable(final Set<CashUnit> cashUnits, final Set<CashUnit> coinUnits) {
        try {
            logger.debug("Try to enable validator");
            // Holding commandGate keeps this command from landing between the polling thread's
            // escrow accept and its follow-up status read.
            commandGate.acquire();
            try {
                mdbApi.enable();
            } catch (IOException e) {
                logger.error("Ошибка при включении валидатора", e);
            }
        } catch (InterruptedException ignored) {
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
                mdbApi.disable();
            } catch (IOException e) {
                logger.error("Ошибка при выключении валидатора", e);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        enabled = false;
        commandGate.release();

        logger.debug("Validator disabled");
    }

    @Override
    public final void run() {
        logger.debug("Start thread");
        try {
            // null means the device needs reinitialising, and it also makes the first status read
            // count as a change.
            MdbStatus lastStatus = null;
            logger.debug("Try to open serial port " + mdbApi.getPort());
            // The port stays open for the whole loop; the finally block calls close when the loop
            // ends or this open fails.
            mdbApi.open();
            logger.debug("Port is open. Start pooling");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (lastStatus == null) {
                        logger.info("Инициализирую валидатор");
                        mdbApi.reset();
                        // Sends enable again only if an earlier enable call set the flag and no
                        // disable has cleared it since.
                        if(enabled) {
                    		mdbApi.enable();
                    	}
                        notifyStatus(ValidatorStatus.Ok);
                    }

                    // Sets the poll interval: 200 ms before each status read, so an interrupt here
                    // ends the loop through the InterruptedException handler.
                    Thread.sleep(200);
                    final MdbStatus currStatus = mdbApi.readStatus();
                    logger.debug("Current status = " + currStatus);

                    switch (currStatus.getStatusCode()) {
                        //Получены данные о купюре
                        case 128:
                            // Routing 1 is treated as a bill held in escrow; a bill event with any
                            // other routing is not acted on here.
                            if (currStatus.getBillRouting() == 1) {
                                notifyStatistics(Event.Insert);
                                notifyStatus(ValidatorStatus.Ok);
                                if (cashStorage != null) {
                                    CashUnit bill;
                                    // Accepts only when the index maps to a known banknote and
                                    // storage permits it; otherwise escrowReject returns the bill.
                                    // For example, index 2 in the CRC table resolves to the 5000
                                    // note.
                                    if ((bill = billTable.get(currStatus.getIdBill())) != null
                                            && cashStorage.cashPermit(bill)) {
                                        // The gate covers both the accept and the status read that
                                        // follows it, so enable or disable cannot send a command
                                        // between them.
                                        commandGate.acquire();
                                        try {
                                            logger.info("Даю команду на укладку");
                                            mdbApi.escrowAccept();
                                            logger.info("Ожидаю статус приема");
                                            // A single status read follows the accept, and routing
                                            // 0 counts as stacked: only then is the cash added and
                                            // listeners notified. A non-bill status also has
                                            // routing 0, so it is counted as accepted too.
                                            final MdbStatus res = mdbApi.readStatus();
                                            logger.info("Получен статус приема: " + res);
                                            switch (res.getBillRouting()) {
                                                case 0:
                                                    logger.info("Купюра принята");
                                                    cashStorage.addCash(bill);
                                                    notifyListeners(bill);
                                                    break;
                                                default:
                                                    logger.error("Ошибка при приеме купюры. Ожидался другой статус. Получен " + res);
                                                    break;
                                            }
                                        } finally{
                                            commandGate.release();
                                        }
                                    } else {
                                        logger.error("Stack cash is not permit : " + bill);
                                        mdbApi.escrowReject();
                                    }
                                } else {
                                    logger.error("CashStorage is null, Stack cash is not permit");
                                    mdbApi.escrowReject();
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Skips statuses whose code repeats. Because equality ignores index and
                    // routing, back-to-back bill events count as a repeat, but the bill handling
                    // above has already run for them.
                    if (currStatus.equals(lastStatus)) {
                        continue;
                    }
                    // Code 128 has no case here, so a changed bill event reaches the default
                    // branch and is logged as unknown.
                    switch (currStatus.getStatusCode()) {
                        case 0:
                            break;
                        case 1:
                            logger.debug("Defective Motor");
                            notifyStatus(ValidatorStatus.TransportMotorError);
                            break;
                        case 2:
                            logger.debug("Sensor Problem");
                            notifyStatus(ValidatorStatus.OpticCanalError);
                            break;
                        case 3:
                            logger.debug("Validator Busy");
                            break;
                        case 4:
                            logger.debug("ROM Checksum Error");
                            notifyStatus(ValidatorStatus.ConnectionError);
                            break;
                        case 5:
                            logger.debug("Validator Jammed");
                            notifyStatus(ValidatorStatus.JammInHead);
                            break;
                        case 6:
                            logger.debug("Validator was reset");
                            break;
                        case 7:
                            logger.debug("Bill Removed");
                            notifyStatistics(Event.CommonReject);
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        case 8:
                            logger.debug("Cash Box out of position");
                            notifyStatus(ValidatorStatus.StackOut);
                            break;
                        case 9:
                            logger.debug("Unit Disabled");
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        case 10:
                            logger.debug("Invalid Escrow request");
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        case 11:
                            logger.debug("Bill Rejected");
                            notifyStatistics(Event.CommonReject);
                            notifyStatus(ValidatorStatus.Ok);
                            break;
                        default:
                            logger.debug("Получено неизвестное состояние " + currStatus);
                            break;
                    }
                    // Updated only after the change switch and only when no exception occurred in
                    // this iteration.
                    lastStatus = currStatus;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the while condition ends the loop.
                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    logger.error(e, e);
                    // Forces a reset and re-enable on the next iteration; the port itself is not
                    // closed.
                    lastStatus = null;
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
        } catch (IOException e) {
            // Reached only when the initial open fails, since IOExceptions inside the loop are
            // caught there.
            logger.error(e, e);
        } finally {
            mdbApi.close();
        }
        logger.debug("Stop thread");
    }

}
