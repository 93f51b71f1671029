/*
 * Drives a banknote validator over a serial port. The constructor records port and device details
 * and picks the bill table for the requested currency. run opens the port and polls the device
 * about every 150 ms until its thread is interrupted. Each poll reads a status code with a
 * substatus and keeps acceptance in line with the inherited enabled flag. When the status changes,
 * it credits notes to the inherited cashStorage, reports statuses, statistics and listeners, and
 * locks or releases the inherited commandGate. The locals bill and canStake carry a note from
 * escrow to the stacked report across polls.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import java.io.IOException;
import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.BillTableProvider;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;

final public class Id003Driver extends BaseCashValidator {

    // Используемое соединение
    private final Id003Validator connection;
    // Информация об основной информации устройства
    private final DeviceInfo deviceInfo = new DeviceInfo(DeviceType.Id003);
    /**
     * Bill table. Mapping: binary code to bill in current currency.
     */
    private Map<Integer, CashUnit> billTable;

    @Override
    final public String toString() {
        return "Id003Driver " + deviceInfo;
    }

    /**
     * Does not open the port; run does that. An unsupported currency makes the constructor throw
     * IllegalArgumentException from loadBillTable, after the connection object is already built.
     */
    public Id003Driver(SerialPort serialPort, String currency) {
        super("cashin");
        logger.info(serialPort.getName() + ": " + serialPort.getParams());
        deviceInfo.setVendor("CashCode");
        deviceInfo.setModel("ID003");
        deviceInfo.setPort(serialPort.getName());
        // Start creating devices
        logger.debug("Id003 instance");
        connection = new Id003Validator(serialPort);
        logger.debug("Id003 created succsessfully");
        loadBillTable(currency);
    }

    /**
     * Appends the currency to the package-qualified prefix and instantiates that class. For
     * example, "RUB" resolves BillTableResource_RUB. The lookup is case sensitive, so "rub" finds
     * no class. Class.newInstance needs a public no-argument constructor.
     */
    private void loadBillTable(String currency) {
        try {
            BillTableProvider resource = (BillTableProvider) Class.forName(
                    "ru.torteza.hardware.device.cashin.validator.id003.BillTableResource_" + currency).newInstance();
            // The shown providers return their own field, so the driver holds that map instance
            // rather than a copy.
            billTable = resource.getBillTable();
        } catch (Exception ex) {
            // Any failure ends up here, including a missing class, a failed construction, or a
            // class that is not a BillTableProvider. It is rethrown as IllegalArgumentException
            // with the cause attached.
            throw new IllegalArgumentException("Driver " + getClass().getName() + " doesn't support currency " + currency, ex);
        }
    }
    
    @Override
    final public void run() {
        logger.debug("Start thread");
        try {
            // These locals live across loop iterations. bill is set at escrow and credited at the
            // stacked report several polls later.
            CashUnit bill = null;
            boolean canStake = false;
            // Null means no status has been seen since start or since the last I/O error. It
            // triggers a ping and makes the next status count as a change.
            Id003Status lastStatus = null;
            logger.debug("Try to open serial port " + connection.getSerialPort());
            // An IOException here skips the polling loop entirely and lands in the outer catch.
            connection.open();
            logger.debug("Port is open. Start pooling");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // PoolThread- получает статус Id003
                    if (lastStatus == null) {
                        logger.debug("Last status is null. Send reset");
                        // Sent on every poll while lastStatus stays null, not just once.
                        connection.ping();
                    }
                    // Throws InterruptedException when the thread is interrupted during the wait,
                    // which the inner catch handles.
                    Thread.sleep(150);
                    Id003Status currStatus = connection.readStatus();
                    // Начало работы, устанавливаем ему набор банкнот по умолчанию и получаем данные от него
                    if (lastStatus != null && lastStatus.getStatus() == 0x1B && !lastStatus.equals(currStatus)) {
                        logger.debug("Init done. Set options");
                        Id003Info id003Info = connection.readDeviceInfo();
                        // Replaces the model set in the constructor with the reported interface
                        // type plus "/ID003".
                        deviceInfo.setModel(id003Info.getInterfaceType() + "/ID003");
                        deviceInfo.setFirmware(String.valueOf(id003Info.getSoftwareVersion()));
                        logger.info(id003Info);
                        String boot = connection.readInfoText();
                        logger.info("boot version=" + boot);
                        notifyStatus(ValidatorStatus.Init);
                        // The configs are sent only when the device came out of init in the 0x1A
                        // (disabled) state.
                        if (currStatus.getStatus() == 0x1A) {
                            logger.debug("Set enable bill types");
                            // Enable billType for each channel
                            connection.sendZeroConfig();
                            logger.debug("Set secure bill types");
                            // No secure bill type
                            connection.sendAltZeroConfig();
                        }
                    }
                    // Приводим режим приёма устройства в соответствие с флагом enabled
                    switch (currStatus.getStatus()) {
                        // This block runs on every poll, not only on a status change. In 0x11 with
                        // enabled false it calls enableAcceptance, and in 0x1A with enabled true
                        // it calls disableAcceptance. The call repeats each cycle until the device
                        // reports another status.
                        case 0x11:
                            if (!enabled) {
                                connection.enableAcceptance();
                            }
                            break;
                        case 0x1A:
                            if (enabled) {
                                connection.disableAcceptance();
                            }
                            break;
                    }
                    // The handling below runs only when the new status is not equal to the last
                    // one. lastStatus is updated only on that path, so a repeated status is
                    // ignored.
                    if (!currStatus.equals(lastStatus)) {
                        //Собственно работа с сообщениями устройства
                        switch (currStatus.getStatus()) {
                            case 0x11: // Ожидание и оно разрешено
                                logger.info("idle");
                                // Idle ends any pending operation, so the gate is released and
                                // status Ok is reported.
                                commandGate.release();
                                notifyStatus(ValidatorStatus.Ok);
                                break;
                            case 0x12:
                                logger.info("Accepting");
                                // Clears any note left from an earlier escrow and locks the gate
                                // until an outcome status releases it.
                                bill = null;
                                notifyStatistics(Event.Insert);
                                commandGate.lockNow();
                                break;
                            case 0x13:
                                logger.info("Escrow position");
                                if (cashStorage != null) {
                                    logger.info("code=" + currStatus.getSubStatus());
                                    // The substatus is the table key. For example, with the EUR
                                    // table, substatus 0x64 gives the 20 euro unit.
                                    bill = billTable.get(currStatus.getSubStatus());
                                    // A note is sent on only if its code is mapped and cashPermit
                                    // allows it. An unknown code or a refusal leads to sendReset
                                    // and releases the gate.
                                    if (bill != null && cashStorage.cashPermit(bill)) {
                                        canStake = true;
                                        connection.sendQuery();
                                    } else {
                                        connection.sendReset();
                                        logger.info("Stack cash is not permit");
                                        commandGate.release();
                                    }
                                } else {
                                    // Without a cash storage no note can be credited, so the note
                                    // is refused the same way.
                                    connection.sendReset();
                                    logger.info("CashStorage is null, Stack cash is not permit");
                                    commandGate.release();
                                }
                                break;
                            case 0x14:
                                logger.info("Stacking");
                                break;
                            case 0x15:
                                logger.info("Vend valid");
                                break;
                            case 0x16:
                                // Credits only a note that escrow approved. The gate is released
                                // on every branch, including the error ones.
                                if (canStake) {
                                    if (cashStorage != null) {
                                        if (bill != null) {
                                            cashStorage.addCash(bill);
                                            notifyListeners(bill);
                                            logger.info("Bill stacked " + bill);
                                            // Cleared so a later stacked report without a new
                                            // escrow approval does not credit the note again.
                                            canStake = false;
                                        } else {
                                            logger.error("Get unknown bill id=" + currStatus.getSubStatus() + ". Can't add bill");
                                        }
                                    } else {
                                        logger.error("CashStorage is null, Can't add bill");
                                    }
                                } else {
                                    logger.error("Flag CanStack is not set, Can't add bill");
                                }
                                commandGate.release();
                                break;
                            case 0x17: // Отказ в приеме
                                // Most reject reasons count as CommonReject. 0x75 counts as
                                // TransportErrorReject and 0x78 as OpticErrorReject. 0x79 is only
                                // logged, and unlisted substatuses are ignored. The gate is
                                // released after every reject.
                                switch (currStatus.getSubStatus()) {
                                    case 0x71:
                                        logger.info("Reject: insert error");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x72:
                                        logger.info("Reject: mag error");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x73:
                                        logger.info("Reject: previos bill in head");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x74:
                                        logger.info("Reject: multiple factor error");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x75:
                                        logger.info("Reject: transport error");
                                        notifyStatistics(Event.TransportErrorReject);
                                        break;
                                    case 0x76:
                                        logger.info("Reject: denominating assession error");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x77:
                                        logger.info("Reject: photo pattern error 1");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x78:
                                        logger.info("Reject: photo level error");
                                        notifyStatistics(Event.OpticErrorReject);
                                        break;
                                    case 0x79:
                                        logger.info("Reject: inhibit error");
                                        break;
                                    case 0x7A:
                                        logger.info("Reject: 0x7a");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x7B:
                                        logger.info("Reject: operation error");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x7C:
                                        logger.info("Reject: rejecting action by remaining of bill and such");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x7D:
                                        logger.info("Reject: length error");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    case 0x7E:
                                        logger.info("Reject: photo pattern error 2");
                                        notifyStatistics(Event.CommonReject);
                                        break;
                                    default:
                                        break;
                                }
                                commandGate.release();
                                break;
                            case 0x18: // Return
                                logger.info("Return");
                                // A returned note ends the operation, so the gate is released.
                                commandGate.release();
                                break;
                            case 0x19:
                                // Hold is only logged; the gate stays as it was.
                                logger.info("Hold");
                                break;
                            case 0x1A:
                                logger.info("unit disable");
                                // Disabled also counts as status Ok and frees the gate, like idle.
                                commandGate.release();
                                notifyStatus(ValidatorStatus.Ok);
                                break;
                            case 0x1B:
                                logger.info("init");
                                // Releases the gate. The init-done block at the top of the loop
                                // reads device info on the next status change away from 0x1B.
                                commandGate.release();
                                break;
                            case 0x40:
                            case 0x41:
                            case 0x42:
                                logger.info("Power up");
                                // Power-up states 0x40 to 0x42 all get a ping in reply.
                                connection.ping();
                                break;
                            case 0x43:
                                logger.info("Stask overflow");
                                // Reported and the gate released. Stack out (0x44) below reports
                                // without releasing.
                                notifyStatus(ValidatorStatus.StackOverflow);
                                commandGate.release();
                                break;
                            case 0x44:
                                logger.info("Stack out");
                                notifyStatus(ValidatorStatus.StackOut);
                                break;
                            case 0x45: // Ошибка регистрации(смятие или загиб банкноты при транспорировке)
                                logger.info("Bill jamm in head");
                                // Both jam states report their own status and release the gate.
                                notifyStatus(ValidatorStatus.JammInHead);
                                commandGate.release();
                                break;
                            case 0x46: // Ошибка заклинивания банкноты в стекере
                                logger.info("Bill jamm in stack");
                                notifyStatus(ValidatorStatus.JammInStack);
                                commandGate.release();
                                break;
                            case 0x47:
                                // Pause is only logged, with no status report or gate change.
                                logger.info("Pause");
                                break;
                            case 0x48:
                                logger.info("Cheat?");
                                // Counted as a common reject in statistics, but the gate is not
                                // released here.
                                notifyStatistics(Event.CommonReject);
                                break;
                            case 0x49:
                                // Several failure substatuses share InitStackError. An unlisted
                                // substatus produces no status report, but the gate is still
                                // released.
                                switch (currStatus.getSubStatus()) {
                                    case 0xA2:
                                        logger.info("Fail: stack motor");
                                        notifyStatus(ValidatorStatus.StackMotorError);
                                        break;
                                    case 0xA5:
                                    case 0xA6:
                                        logger.info("Fail: transport motor");
                                        notifyStatus(ValidatorStatus.TransportMotorError);
                                        break;
                                    case 0xAB:
                                        logger.info("Fail: init stack");
                                        notifyStatus(ValidatorStatus.InitStackError);
                                        break;
                                    case 0xAF:
                                        logger.info("fail: validator head remove");
                                        notifyStatus(ValidatorStatus.InitStackError);
                                        break;
                                    case 0xB0:
                                        logger.info("fail: boot rom  failure");
                                        notifyStatus(ValidatorStatus.InitStackError);
                                        break;
                                    case 0xB1:
                                        logger.info("fail: external rom  failure");
                                        notifyStatus(ValidatorStatus.InitStackError);
                                        break;
                                    case 0xB2:
                                        logger.info("fail: rom  failure");
                                        notifyStatus(ValidatorStatus.InitStackError);
                                        break;
                                    case 0xB3:
                                        logger.info("fail: external rom  write failure");
                                        notifyStatus(ValidatorStatus.InitStackError);
                                        break;
                                }
                                commandGate.release();
                                break;
                            default:
                                // An unhandled status is only logged; lastStatus is still updated
                                // below, so it is not logged again while repeated.
                                logger.error("не обработано событие с кодом "
                                        + String.format("0x%02x", currStatus.getSubStatus()));
                                break;
                        }
                        lastStatus = currStatus;
                    }
                } catch (InterruptedException ex) {
                    // The gate is released as on other outcomes, and the interrupt flag is set
                    // again so the loop condition stops the thread.
                    commandGate.release();
                    logger.error(ex.getMessage());
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    // On a read or write error the gate is released and ConnectionError is
                    // reported. Resetting lastStatus makes the next poll ping again and treats the
                    // next status as a change, so the loop keeps retrying.
                    commandGate.release();
                    logger.error(ex, ex);
                    notifyStatus(ValidatorStatus.ConnectionError);
                    lastStatus = null;
                }
            }
        } catch (IOException ex) {
            // Reached only when opening the port fails; the I/O errors inside the loop are caught
            // there.
            logger.error(ex, ex);
        } finally {
            connection.close();
        }
        logger.debug("Stop thread");
    }

    @Override
    final public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
