/*
 * Drives a coin hopper over a serial link through an eSSP command layer. A background loop in
 * run() opens and initialises the device, then polls its event log, sleeping 200 ms between polls.
 * The synchronized entry points payout, payoutSum and startInput program payout or float levels
 * and then store a HopperListener in the shared listener field. Before each dispense a per-coin
 * level snapshot is saved in coinCounts. When the poll sees a completion event, completeDispense
 * re-reads the levels, turns the drops into a Keeper and hands it to that listener, then clears
 * the field. Two inner adapters chain large payouts into chunks and credit float results to the
 * flow-down box.
 */
package ru.torteza.hardware.device.hopper.payout2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.session.Session;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.HopperAdapter;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperListener;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.hardware.device.hopper.PayoutChecker;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.payout.Denomination2;
import ru.torteza.hardware.device.hopper.payout.LoggedPayout;
import ru.torteza.hardware.device.hopper.payout.PayoutStrategy;
import ru.torteza.hardware.proto.essp.Banknote;
import ru.torteza.hardware.proto.essp.CashBoxPayout;
import ru.torteza.hardware.proto.essp.DeviceSetup;
import ru.torteza.hardware.proto.essp.EsspLayer;
import ru.torteza.hardware.proto.essp.IncompleteSum;
import ru.torteza.hardware.proto.essp.Payout;
import ru.torteza.hardware.proto.essp.ProtocolCodec;
import ru.torteza.hardware.proto.essp.Result;
import ru.torteza.hardware.proto.essp.ResultMessages;
import ru.torteza.hardware.proto.essp.SmartPayoutDevice;
import ru.torteza.hardware.proto.essp.ValidatorCommands;
import ru.torteza.hardware.proto.essp.eSSPException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * run() is the polling thread body; the other public methods are called from caller threads and
 * meet the poll thread through the synchronized monitor and the volatile listener field.
 */
public final class SmartHopperDevice2 extends BaseHopper {

    /**
     * Every collaborator except stateListener is required, and a null one throws
     * NullPointerException naming it. The device is not opened here: run() opens it on its first
     * iteration.
     */
    public SmartHopperDevice2(SerialPort port, CashBox box,
            CashBox flowDownBox, PayoutChecker pm, DeviceInfoConsumer deviceInfoListener, HopperStateListener stateListener) {
        if (port == null) {
            throw new NullPointerException("Port is needed");
        }
        if (box == null) {
            throw new NullPointerException("CashBox is needed");
        }
        if (flowDownBox == null) {
            throw new NullPointerException("FlowDownBox is needed");
        }
        if (pm == null) {
            throw new NullPointerException("PayoutManager is needed");
        }

        if (deviceInfoListener == null) {
            throw new NullPointerException("DeviceInfoListener");
        }

        this.port = port;
        this.cashBox = box;
        this.flowDownBox = flowDownBox;
        this.payoutManager = pm;
        this.deviceInfoListener = deviceInfoListener;
        this.stateListener = stateListener;

        // The same "payout" logger is also used by both inner adapter classes.
        logger = Logger.getLogger("payout");

        // Only the plain protocol object exists after construction; the command layer
        // hopperProtocol is created by openDevice once the encrypted layer is set up.
        this.protocol = new SmartPayoutDevice(port, PROTOCOL_VERSION, logger);
        // Starting at true makes the first run() iteration send the enabled-branch command and
        // makes openDevice pass true to setCoinInhibit.
        this.enabled = true;

        payoutCalculator = new LoggedPayout(40);
    }

    /**
     * For each unit in keeper with a positive count, reads the device's coin level and, if it is
     * short, sends the shortfall through setCoinLevel. For example, level 3 with a need of 5 sends
     * 2. Then, when dest is 1, it requests those counts through setPayoutPositions; for any other
     * dest it sends setPayoutLevels with every count set to 0.
     */
    @Override
    public final synchronized void payoutSum(HopperListener listener, int dest, Keeper keeper) throws HopperException, IOException {

        DeviceSetup currSetup;

        // A null setup means no open device, so the listener is reset and the call returns without
        // throwing.
        if ((currSetup = ihopperSetup) == null) {
            logger.info("No connection to hopper");
            listener.reset();
            return;
        }

        logger.info("Box: " + keeper);

        logger.info("Clear hopper through top slot");

        List<Payout> pos = new LinkedList<Payout>();
        logger.info("Add units");
        for (CashUnit cu: keeper.getCashUnits().keySet()) {
            Banknote coin = new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode());

            int needs;

            // Units with a count of zero or less are neither level-adjusted nor added to the
            // payout list.
            if ((needs = keeper.getCashUnits().get(cu)) > 0) {
                Result<Integer> pr;
                if ((pr = hopperProtocol.getCoinLevel(coin)).isSuccess()) {

                    if (needs > pr.getData()) {
                        logger.info("Add " + coin + "->" + (needs - pr.getData()));
                        int res;
                        // 0xf0 is the value every command result in this class is compared against
                        // as success.
                        if ((res = hopperProtocol.setCoinLevel(coin, (needs - pr.getData()))) != 0xf0) {
                            throw new HopperException("Error on set options: " + ResultMessages.getErrorMessage(res));
                        }
                    }

                } else {
                    throw new HopperException("Error on get coin amount: " + ResultMessages.getResultMessage(pr));
                }

                // Every positive unit is listed, whether or not its level needed raising.
                pos.add(new Payout(new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode()), needs));

            }

        }

        // The snapshot that completeDispense compares against, taken after the levels are adjusted.
        refreshCoinCounts();

        int res;

        {
            // The mask is set to 0x7 before each payout or float command; openDevice leaves it at
            // 0x5.
            if ((res = hopperProtocol.setChannelMask(0x7)) != 0xf0) {
                throw new HopperException("Error on set opetion: " + ResultMessages.getErrorMessage(res));
            }
        }

        Result<Integer> result;
        if (dest == 1) {
            result = hopperProtocol.setPayoutPositions(88, pos);
        } else {
            List<Payout> pos2 = new LinkedList<Payout>();
            for (Payout po : pos) {
                pos2.add(new Payout(po.getBanknote(), 0));
            }
            result = hopperProtocol.setPayoutLevels(88, pos2);
        }

        // On failure the listener field is left untouched, so the caller gets no callback from the
        // poll thread for this request.
        if (!result.isSuccess()) {
            throw new HopperException("Error: " + ResultMessages.getResultMessage(result) + ", cause: " + ResultMessages.getPayoutCauseText(result.getData()));
        }

        // Assigned only after the device accepted the command, so the poll thread reports events
        // only for an accepted request.
        this.listener = listener;

    }

    @Override
    public final synchronized void halt() {

    }

    /**
     * Always throws; this class reads contents from cashBox instead.
     */
    @Override
    public final Keeper getKeeper() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds a plan from cashBox presence and the requested sum, converts it to cash-unit counts
     * and asks the PayoutChecker. If payout is refused, the operation's listener gets
     * onDispensed(0) and an empty Keeper, and no device command is sent.
     */
    @Override
    public final synchronized void payout(final PayoutOperation payoutOperation) throws HopperException, IOException {

        Map<Denomination2, Integer> presence = new HashMap<Denomination2, Integer>();

        for (CashUnit cu : cashBox.getKeeper().getCashUnits().keySet()) {
            Integer count;
            if ((count = cashBox.getKeeper().getCashUnits().get(cu)) != null && count > 0) {
                // The CashUnit rides along as the denomination's object, so the plan can be mapped
                // back to units below.
                presence.put(new Denomination2(1, cu.getNominal().getBasicSum(), cu), count);
            }
        }

        Map<Denomination2, Integer> po = payoutCalculator.computePayout(presence, payoutOperation.getSumPayout());

        Map<CashUnit, Integer> units = new HashMap<CashUnit, Integer>();

        for (Denomination2 dn : po.keySet()) {
            units.put((CashUnit) dn.getObject(), po.get(dn));
        }

        logger.info("Check the possibility of payout");

        if (payoutManager.canPayout(units, payoutOperation.getSumPayout(), payoutOperation.getSumInput())) {
            logger.info("Payout allowed");
            if (SystemProperties.isSmartHopperSplit()) {
                // In split mode the first chunk is capped at 1000. For example, 2500 becomes 1000
                // now, and PayoutCollector then requests 1000 and 500 after each completion.
                int sum = Math.min(payoutOperation.getSumPayout(), 1000);
                startPayout(new PayoutOperation(sum, payoutOperation.getSumInput(), new PayoutCollector(payoutOperation)));
            } else {
                startPayout(payoutOperation);
            }
        } else {
            logger.info("Payout is not allowed");
            payoutOperation.getListener().onDispensed(0);
            payoutOperation.getListener().attachKeeper(new Keeper());
        }

    }

    /**
     * Recomputes the plan against the current box contents, raises short coin levels, snapshots
     * the levels and then requests the positions. It is called by payout and by
     * PayoutCollector.attachKeeper. The second caller runs on the poll thread inside
     * completeDispense, which already holds this monitor, so the re-entrant lock lets the call
     * proceed.
     */
    private synchronized void startPayout(final PayoutOperation payoutOperation) throws HopperException, IOException {

        logger.info("--------");
        logger.info("Payout, sum=" + payoutOperation.getSumPayout());

        {
            int status;
            // Reads the hopper status before each payout; the result is only logged.
            logger.info("Event ack: " + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));
        }

        DeviceSetup currSetup;
        // The setup check comes after the status read, so that read is sent even when there is no
        // connection.
        if ((currSetup = ihopperSetup) == null) {
            logger.info("No connection to hopper");
            payoutOperation.getListener().reset();
            return;
        }

        logger.info("Box: " + cashBox.getKeeper());

        Map<Denomination2, Integer> presence = new HashMap<Denomination2, Integer>();
        for (CashUnit cu: cashBox.getKeeper().getCashUnits().keySet()) {
            Integer count;
            if ((count = cashBox.getKeeper().getCashUnits().get(cu)) != null && count > 0) {
                presence.put(new Denomination2(1, cu.getNominal().getBasicSum(), cu), count);
            }
        }

        logger.info("Presence: " + presence);

        Map<Denomination2, Integer> po = this.payoutCalculator.computePayout(presence, payoutOperation.getSumPayout());

        logger.info("Payout set: " + po);

        List<Payout> pos = new LinkedList<Payout>();
        Map<CashUnit, Integer> units = new HashMap<CashUnit, Integer>();
        // Each planned denomination produces both a units entry for the listener and a Payout
        // entry for the device command, with the same count.
        for (Denomination2 dn : po.keySet()) {
            units.put((CashUnit) dn.getObject(), po.get(dn));
            pos.add(new Payout(new Banknote(dn.getNominal(), currSetup.getMainCountryCode()), po.get(dn)));
        }

        logger.info("Add units");
        for (CashUnit cu: units.keySet()) {
            Banknote coin = new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode());

            int needs = units.get(cu);

            Result<Integer> pr;
            if ((pr = hopperProtocol.getCoinLevel(coin)).isSuccess()) {

                // Same shortfall rule as payoutSum: level 3 with 5 planned sends 2, and a level
                // already high enough sends nothing.
                if (needs > pr.getData()) {
                    logger.info("Add " + coin + "->" + (needs - pr.getData()));
                    int res;
                    if ((res = hopperProtocol.setCoinLevel(coin, (needs - pr.getData()))) != 0xf0) {
                        throw new HopperException("Error on set options: " + ResultMessages.getErrorMessage(res));
                    } else {
                        logger.info("Successfully added");
                    }
                }

            } else {
                throw new HopperException("Error on get coin amount: " + ResultMessages.getResultMessage(pr));
            }

        }

        // Taken after levels are raised. If it were taken before, a level raised from 3 to 5 that
        // then pays 4 would end at 1, and the recorded difference would be 2 instead of 4.
        refreshCoinCounts();

        logger.info("Payout counts: " + po);

        int res;
        {
            if ((res = hopperProtocol.setChannelMask(0x7)) != 0xf0) {
                throw new HopperException("Error on set options: " + ResultMessages.getErrorMessage(res));
            }
        }

        {
            int enableResult;
            // protocol.disable() is sent here, as run() does in its enabled branch; its result is
            // only logged.
            logger.info("Enable device before payout, result: " + ResultMessages.getErrorMessage(enableResult = protocol.disable()));
        }

        Result<Integer> result;

        logger.info("coins=" + pos);
        if (!(result = hopperProtocol.setPayoutPositions(88, pos)).isSuccess()) {
            throw new HopperException("Error: " + ResultMessages.getResultMessage(result) + ", cause: " + ResultMessages.getPayoutCauseText(result.getData()));
        }

        // The listener is set before onUnitsChanged. In split mode that callback lets
        // PayoutCollector record the planned units and add them to the session's change.
        listener = payoutOperation.getListener();

        listener.onUnitsChanged(units);

    }

    /**
     * Loops until interrupted. It opens the device when no setup is held, resends the enable state
     * when it changed or after a reconnect, polls, sleeps, and clears errorCount after a clean
     * iteration.
     */
    @Override
    public final void run() {
        logger.info("Thread start");

        Boolean lastEnable = null;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (ihopperSetup == null) {
                        openDevice();
                    }

                    // lastEnable is null at start and after an I/O error, which forces the command
                    // to be sent again.
                    if (lastEnable == null || lastEnable.booleanValue() != enabled) {
                        lastEnable = enabled;
                        if (enabled) {
                            int enableResult;
                            // The enabled branch sends protocol.disable() and the other branch
                            // sends protocol.getSyncStatus(); both results are only logged.
                            logger.info("Enable device, result: " + ResultMessages.getErrorMessage(enableResult = protocol.disable()));
                        } else {
                            int disableResult;
                            logger.info("Disable device, result: " + ResultMessages.getErrorMessage(disableResult = protocol.getSyncStatus()));
                        }
                    }

                    pollDevice();

                    Thread.sleep(200);

                    // Reached only when open, poll and sleep all succeed, so errorCount counts
                    // consecutive failed iterations.
                    errorCount = 0;
                } catch (IOException ex) {
                    // A pending operation is reset and the setup cleared, so the next iteration
                    // reopens the port and re-runs the whole init sequence.
                    abort();
                    logger.error("I/O Error", ex);
                    port.close();
                    ihopperSetup = null;
                    lastEnable = null;
                    errorCount++;
                    // Compared with == rather than >=, so status 2 is reported once per failure
                    // run, not on the 4th or later errors.
                    if (errorCount == 3) {
                        reportStatus(2);
                    }
                    Thread.sleep(500);
                } catch (eSSPException ex) {
                    logger.error("Essp error", ex);
                    port.close();
                    ihopperSetup = null;
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the while condition ends the loop.
                Thread.currentThread().interrupt();
            }
        }

        logger.info("Thread stop");

    }

    /**
     * Fetches the event log and walks it byte by byte. Each multi-coin event has a count byte at
     * idx+1 followed by 7 bytes per coin, and idx is advanced by 7*count+1 so the loop increment
     * lands on the next code. With count 2, the next code is 16 bytes after this one. Status is
     * reported at the end of every poll, even when the fetch failed.
     */
    private synchronized void pollDevice() throws IOException {

        boolean jamm = false;
        Result<byte[]> res;
        if ((res = hopperProtocol.getEventLog()).getError() == 0xf0) {
            byte[] data;
            // A buffer byte-identical to the previously processed one is skipped entirely,
            // including any completion events in it.
            if ((data = res.getData()) != null && data.length > 0 && (!Arrays.equals(data, lastData))) {

                lastData = data;

                int idx;
                for (idx = 0; idx < data.length; idx++) {
                    // Masking with 0xff makes the byte unsigned so codes above 127 match their
                    // cases.
                    switch (data[idx] & 0xff) {
                        case 129:
                            logger.info("Lid open"); //Дверца открыта
                            break;
                        case 130:
                            logger.info("Lid closed");//Дверца закрыта  
                            break;
                        case 131:
                            logger.info("Calibration fail, cause: "
                                    + ResultMessages.getCalibrationText(data[++idx]));//Ошибка калибровки
                            // getPayoutLevels is sent here and its result only logged;
                            // completeDispense then closes any pending operation.
                            logger.info("Do calibration, result: " + hopperProtocol.getPayoutLevels());
                            completeDispense();
                            break;
                        case 178:
                            logger.info("Low payout level");//Низкий уровень выплат
                            break;
                        case 179:
                            List<Banknote> coins = ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL);
                            logger.info("Smart empting " + coins);//Smart выплата
                            // Progress reports only the nominal of the first parsed coin.
                            notifyDispensed(coins.get(0).getNominal());
                            idx += 7 * data[idx + 1] + 1;
                            break;
                        case 180:
                            logger.info("Smart empted " + ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL));

                            idx += 7 * data[idx + 1] + 1;

                            {
                                int status;
                                // The status read after the event is logged as a confirmation
                                // before the dispense is completed.
                                logger.info("Confirm, result" + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));//Подтверждение
                            }
                            completeDispense();
                            break;
                        case 194: //Выдача
                            logger.info("Empting");
                            // Progress with sum 0 is passed on to the listener, if one is set.
                            notifyDispensed(0);
                            break;
                        case 195:
                            logger.info("Emptied");//Выдача монет завершена
                            completeDispense();
                            break;
                        case 196:
                            // Turns the status reported at the end of this poll into 3 instead of
                            // 0.
                            jamm = true;
                            logger.info("Coin mechanism jammed");//    Монетник заклинило
                            break;
                        case 197:
                            logger.info("Coin mechanism return active");//    Монетник в режиме возврата   
                            break;
                        case 210:
                            coins = ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL);
                            logger.info("Dispened " + coins);//     Сообщение о выданных монетах, каждая монета по 7 байт

                            idx = idx + 7 * data[idx + 1] + 1;

                            {
                                int status;
                                logger.info("Confirm, result: " + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));//Подтверждение
                            }
                            completeDispense();
                            break;
                        case 213:
                            logger.info("Jammes " + ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL)); //     Заклинило   
                            idx = idx + 7 * data[idx + 1] + 1;
                            break;
                        case 214:
                            logger.info("Halted " + ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL)); // Остановлено
                            idx = idx + 7 * data[idx + 1] + 1;
                            completeDispense();
                            break;
                        case 215:
                            // Parsed once for the progress callback and again for the log message.
                            coins = ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL);

                            logger.info("Floating " + ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL));//     каждая монета по 7 байт
                            idx += 7 * data[idx + 1] + 1;

                            notifyDispensed(coins.get(0).getNominal());
                            break;
                        case 216:
                            logger.info("Floated " + ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL));//    каждая монета по 7 байт
                            idx += 7 * data[idx + 1] + 1;
                            {
                                int status;
                                logger.info("Confirm, result: " + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));//Подтверждение
                            }
                            completeDispense();
                            break;
                        case 217:
                            coins = ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL);
                            logger.info("Timeout " + coins);//Таймаут выдачи
                            idx += 7 * data[idx + 1] + 1;

                            {
                                int status;
                                logger.info("Confirm, result: " + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));//Подтверждение
                            }
                            completeDispense();
                            break;
                        case 218:
                            coins = ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL);
                            logger.info("Dispensing " + coins);//Поштучная выдача
                            idx += 7 * data[idx + 1] + 1;
                            notifyDispensed(coins.get(0).getNominal());
                            break;
                        case 220:
                            // Code 220 and code 221 log and acknowledge but do not call
                            // completeDispense, so the current listener stays attached.
                            logger.info("Incomplete float " + ProtocolCodec.parsePayouts(data, idx) );//Not enough coins to complete
                            // The payout entries in this event are 11 bytes each rather than 7.
                            // For a count of 1, idx moves 12 bytes past the code, counting the
                            // loop increment.
                            idx += 11 * data[idx + 1] + 1;
                            {
                                int status;
                                logger.info("Confirm, result: " + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));//Подтверждение
                            }
                            break;
                        case 221:
                            // Same layout and 11-byte stride as code 220.
                            List<IncompleteSum> sums = ProtocolCodec.parsePayouts(data, idx);
                            logger.info("Incomplete payout " + sums );//Not enough coins to complete  
                            idx += 11 * data[idx + 1] + 1;
                            {
                                int status;
                                logger.info("Confirm, result: " + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));//Подтверждение
                            }
                            break;
                        case 222:
                            // Only logged and skipped, with no acknowledgement and no effect on
                            // the listener.
                            logger.info("Cashbox paid " + ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL));//Удерживаемые монеты загрузились в кассету
                            idx += 7 * data[idx + 1] + 1;
                            break;
                        case 223:
                            // Fixed layout: a 4-byte big-endian value at idx+1 and 3 characters at
                            // idx+5. Adding 7 plus the loop increment moves 8 bytes to the next
                            // code.
                            logger.info("Coin creadit " + new Banknote(ProtocolCodec.readBigEndian(data, idx + 1, 4), new String(data, idx + 5, 3))); //Поступление монет
                            idx += 7;
                            break;
                        case 230:
                            logger.info("Fraud attempt detected " + ProtocolCodec.parseCoins(data, idx, HOST_PROTOCOL));//Обнаружена попытка мошенничества
                            idx += 7 * data[idx + 1] + 1;

                            {
                                int status;
                                logger.info("Confirm, result: " + ResultMessages.getErrorMessage(status = hopperProtocol.getHopperStatus()));//Подтверждение
                            }
                            // Treated as a completion, so the listener receives the level
                            // differences observed so far.
                            completeDispense();
                            break;
                        case 232:
                            logger.info("Slave disable");
                            break;
                        case 241:
                            logger.info("Slave reset");
                            break;
                        default:
                            // The whole buffer is logged, but idx moves only one byte, so any
                            // payload of an unknown event is read as further codes.
                            logger.info("Unknown code, seq=" + ByteUtils.bytesToHexSpaced(data));
                    }
                }
            }
        } else {
            // Failures are logged at debug level only; jamm stays false, so status 0 is still
            // reported.
            logger.debug("Poll error: " + ResultMessages.getResultMessage(res));
        }

        reportStatus(jamm ? 3 : 0);
    }

    /**
     * Replaces coinCounts with a new map before checking the setup, so with no connection the
     * snapshot is empty. Only successful level reads are stored. The total, for example 5 coins of
     * nominal 10 plus 2 of 50 making 150, is only logged.
     */
    private void refreshCoinCounts() throws IOException {
        logger.info("Box content:");
        int total = 0;
        coinCounts = new HashMap<Banknote, Integer>();

        DeviceSetup currSetup;
        if ((currSetup = ihopperSetup) == null) {
            logger.info("No connection to hopper");
            return;
        }

        for (Banknote coin : currSetup.getBanknotes()) {
            Result<Integer> res = hopperProtocol.getCoinLevel(coin);
            logger.info("    " + coin.getNominal() + " " + coin.getCountry() + ": " + describeResult(res));
            if (res.isSuccess()) {
                total += coin.getNominal() * res.getData();
                coinCounts.put(coin, res.getData());
            }
        }

        logger.info("--------");
        logger.info("    Total: " + total);

    }

    /**
     * Opens the port, sends protocol.enable() three times, sets the host protocol, builds the
     * encrypted layer and command object, sets the protocol again and reads the setup. It then
     * configures each coin, takes the first snapshot and publishes the device info. A failed setup
     * read throws IOException, which run() handles like any I/O error.
     */
    private synchronized void openDevice() throws IOException, eSSPException {

        logger.info("Try to open port");
        port.open();
        logger.info("Port is open");
        // Cleared first so the entry points report no connection until a new setup has been read.
        ihopperSetup = null;

        logger.info("Init device");

        {
            int syncResult1;
            logger.info("Sync=" + ResultMessages.getErrorMessage(syncResult1 = protocol.enable()));
        }

        {
            int syncResult2;
            logger.info("Sync=" + ResultMessages.getErrorMessage(syncResult2 = protocol.enable()));
        }

        {
            int syncResult3;
            logger.info("Sync=" + ResultMessages.getErrorMessage(syncResult3 = protocol.enable()));
        }

        {
            int protocolResult1;
            logger.info("Set host protocol to " + HOST_PROTOCOL + ": " + ResultMessages.getErrorMessage(protocolResult1 = protocol.enableProtocol(HOST_PROTOCOL)));
        }

        logger.info("Create encrypted layer");

        // The encrypted layer is built with the key constant of SmartPayoutDevice; hopperProtocol
        // sends every command after this through that layer.
        EsspLayer layer = protocol.initCryptoLayer(SmartPayoutDevice.defaultKey);

        // A new command object is built on every open, replacing the one from any earlier
        // connection.
        hopperProtocol = new ValidatorCommands(layer, PROTOCOL_VERSION, 0, logger);

        {
            int protocolResult2;
            logger.info("Set host protocol to " + HOST_PROTOCOL + ": " + ResultMessages.getErrorMessage(protocolResult2 = protocol.enableProtocol(HOST_PROTOCOL)));
        }

        logger.info("Get device setup");

        Result<DeviceSetup> setupResult;
        if ((setupResult = hopperProtocol.getSetup()).getError() == 0xf0) {
            // Stored before the remaining configuration; if a later step throws IOException, run()
            // clears it again.
            this.ihopperSetup = setupResult.getData();
            logger.info("    Unit type: " + ResultMessages.getUnitTypeName(ihopperSetup.getUnitType()));
            logger.info("    Firmware: " + ihopperSetup.getFirmware());
            logger.info("    Main country code: " + ihopperSetup.getMainCountryCode());
            logger.info("    Proto: " + ihopperSetup.getProtocol());

            logger.info("    Coins:");
            for (Banknote coin: ihopperSetup.getBanknotes()) {
                logger.info("        " + coin.getNominal() + ", " + coin.getCountry());
            }

            logger.info("Set coin options: ");
            for (Banknote coin : ihopperSetup.getBanknotes()) {
                logger.info("    " + coin.getNominal() + " " + coin.getCountry());
                {
                    int routeResult;
                    logger.info("        Set routuing to payout: " + ResultMessages.getErrorMessage(routeResult = hopperProtocol.setCoinRoute(0, coin)));
                }
                {
                    int inhibitResult;
                    // The current enabled flag is passed as the inhibit argument for each coin.
                    logger.info("        Unset inhibit: " + ResultMessages.getErrorMessage(inhibitResult = hopperProtocol.setCoinInhibit(coin, enabled)));
                }
            }

            // Gives completeDispense a baseline even before the first payout command.
            refreshCoinCounts();

            logger.info("Get minimum payout: " + describeResult(hopperProtocol.getCurrencyCount(ihopperSetup.getMainCountryCode())));

            {
                int calibrateResult;
                logger.info("Set auto calibration: " + ResultMessages.getErrorMessage(calibrateResult = hopperProtocol.setDispenseMode(0)));
            }

            {
                int haltResult;
                // sync() is sent here and logged as a halt; only its result is logged.
                logger.info("Halt payout: " + ResultMessages.getErrorMessage(haltResult = hopperProtocol.sync()));
            }

            {
                int globalInhibitResult;
                logger.info("Unset global inhibit: " + ResultMessages.getErrorMessage(globalInhibitResult = hopperProtocol.setPayoutEnabled(true)));
            }
            {
                Result<Integer> channelOptions;
                if ((channelOptions = hopperProtocol.getChannelOptions()).isSuccess()) {
                    logger.info("Options: " + ByteUtils.intToHexByte(channelOptions.getData()));
                }
            }

            {
                int maskResult;
                // Left at 0x5 after open; each payout or float command raises it to 0x7 first.
                logger.info("Set options: " + ResultMessages.getErrorMessage(maskResult = hopperProtocol.setChannelMask(0x5)));
            }

            // Published on every successful open, so the consumer receives it again after each
            // reconnect.
            DeviceInfo di = new DeviceInfo(DeviceType.SmartHopper);
            di.setPort(port.getName() + " " + port.getParams());
            di.setVendor("ITL");
            di.setModel(ResultMessages.getUnitTypeName(ihopperSetup.getUnitType()));
            di.setFirmware(ihopperSetup.getFirmware());
            di.setInfo(ihopperSetup.getMainCountryCode());
            di.setProto(Integer.toString(ihopperSetup.getProtocol()));
            deviceInfoListener.accept(di);

        } else {
            throw new IOException("Error: " + ResultMessages.getErrorMessage(setupResult.getError()));
        }

    }

    private static String errorText(int error) {
        return ResultMessages.getErrorMessage(error);
    }

    /**
     * Non-success returns the error text. Success with data returns the number. Success with null
     * data falls through to the error text for 0xf0.
     */
    private static String describeResult(Result<Integer> res) {
        if (res.getError() != 0xf0) {
            return ResultMessages.getErrorMessage(res.getError());
        } else {
            if (res.getData() != null) {
                return res.getData().toString();
            }
        }

        return ResultMessages.getErrorMessage(res.getError());
    }

    /**
     * With no listener the progress is dropped, so events outside a pending command reach nobody.
     */
    private void notifyDispensed(int sum) {
        if (listener != null) {
            listener.onDispensed(sum);
        }
    }

    /**
     * Logs the device's channel status, then, if a listener is pending, compares the old and new
     * snapshots. Each setup coin whose count fell is mapped to a CashUnit and added once per coin;
     * for example, 5 before and 2 after adds 3. Coins missing from either snapshot, whose count
     * rose or with no mapping are ignored.
     */
    private void completeDispense() throws IOException {
        logger.info("Request payout data: ");

        Result<CashBoxPayout> rpo;

        if ((rpo = hopperProtocol.getChannelStatus()).isSuccess()) {
            for (Payout po: rpo.getData().getPayouts()) {
                logger.info("  " + po.getBanknote() + "->" + po.getCount());
            }
            logger.info("Unvalidate coins: " + rpo.getData().getUnvalidateCount());
        } else {
            logger.error(ResultMessages.getResultMessage(rpo));
        }

        if (listener == null) {
            return;
        }

        // Keeps the old map, because refreshCoinCounts replaces the field with a new one.
        Map<Banknote, Integer> first = coinCounts;
        refreshCoinCounts();

        Keeper keeper = new Keeper();
        for (Banknote coin: ihopperSetup.getBanknotes()) {
            Integer before = first.get(coin);
            Integer after = coinCounts.get(coin);
            int diff;
            if (before != null && after != null && (diff = before - after) > 0) {
                logger.info("Dispensed " + diff + "->" + coin);
                CashUnit cu;
                if ((cu = CashSchemeRegistry.forConfiguredCurrency().findCoin(new Sum(coin.getNominal()))) != null) {
                    for (int j = 0; j < diff; j++) {
                        keeper.addCash(cu);
                    }
                } else {
                    logger.info("Mapping not found: " + coin);
                }
            }
        }

        // The box is debited only when the listener reports ready; the keeper is delivered either
        // way.
        if (listener.isReady()) {
            cashBox.removeKeeper(keeper);
        }

        HopperListener tdl = listener;
        // Cleared before attachKeeper, because PayoutCollector may start the next chunk from
        // inside that call. Clearing afterwards would wipe the new chunk's listener.
        listener = null;
        tdl.attachKeeper(keeper);
    }

    /**
     * Builds float levels. A target unit that is also in the box gets min(target, box): target 3
     * with box 8 requests level 3. A box unit not in the target gets its full box count. Box
     * levels are re-sent to the device, a snapshot is taken, and setPayoutLevels is requested. The
     * caller's listener is wrapped so the result is credited to the flow-down box.
     */
    @Override
    public final synchronized void startInput(final Keeper target, HopperListener listener) throws IOException, HopperException {

        logger.info("Start flowdown with target " + target);

        DeviceSetup currSetup;
        if ((currSetup = ihopperSetup) == null) {
            logger.info("No connection to hopper");
            listener.reset();
            return;
        }

        List<Payout> pos = new LinkedList<Payout>();

        for (CashUnit cu: target.getCashUnits().keySet()) {
            Integer targetCount = target.getCashUnits().get(cu);
            Integer boxCount = this.cashBox.getKeeper().getCashUnits().get(cu);
            // Target units missing from the box, or with null counts, get no entry.
            if (targetCount != null && boxCount != null) {
                pos.add(new Payout(new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode()), Math.min(targetCount, boxCount)));
            }
        }

        for (CashUnit cu: cashBox.getKeeper().getCashUnits().keySet()) {
            if (!target.getCashUnits().containsKey(cu)) {
                pos.add(new Payout(new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode()), cashBox.getKeeper().getCashUnits().get(cu)));
            }
        }

        for (CashUnit cu: this.cashBox.getKeeper().getCashUnits().keySet()) {

            Banknote coin = new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode());

            int res;

            // Each box unit gets setCoinLevel with 0 and then with its box count. A failure of
            // either throws before any payout command is sent.
            if ((res = hopperProtocol.setCoinLevel(coin, 0)) != 0xf0) {
                throw new HopperException("Error on set options: " + ResultMessages.getErrorMessage(res));
            }

            if ((res = hopperProtocol.setCoinLevel(coin, cashBox.getKeeper().getCashUnits().get(cu))) != 0xf0) {
                throw new HopperException("Error on set options: " + ResultMessages.getErrorMessage(res));
            }

        }

        refreshCoinCounts();

        int res;
        {
            if ((res = hopperProtocol.setChannelMask(0x7)) != 0xf0) {
                throw new HopperException("Error on set options: " + ResultMessages.getErrorMessage(res));
            }
        }

        Result<Integer> result;

        if (!(result = hopperProtocol.setPayoutLevels(88, pos)).isSuccess()) {
            throw new HopperException("Error: " + ResultMessages.getResultMessage(result) + ", cause: " + ResultMessages.getPayoutCauseText(result.getData()));
        }

        // The wrapper receives completion from the poll thread and adds the resulting keeper to
        // flowDownBox before forwarding it.
        this.listener = new DispenseForwarder(listener);

    }

    /**
     * Returns true unconditionally, whatever the listener or connection state.
     */
    @Override
    public final boolean isBusy() {
        return true;
    }

    /**
     * stateListener is optional. Values sent here are 0 after a normal poll, 3 when a jam event
     * was seen and 2 after the third consecutive I/O error.
     */
    private void reportStatus(int status) {
        if (stateListener != null) {
            stateListener.onStateChanged(status);
        }
    }

    /**
     * Used on I/O errors: the pending listener is reset and detached, so later events cannot
     * complete it.
     */
    private void abort() {
        if (this.listener != null) {
            this.listener.reset();
            this.listener = null;
        }
    }

    /**
     * Passed to both the raw protocol and the encrypted command object.
     */
    private static final int PROTOCOL_VERSION = 0x10;
    /**
     * Used both to set the device protocol and to parse coin entries in events.
     */
    private static final int HOST_PROTOCOL = 6;
    private SerialPort port;

    private CashBox cashBox;
    private CashBox flowDownBox;
    private PayoutChecker payoutManager;

    private DeviceInfoConsumer deviceInfoListener;
    private PayoutStrategy payoutCalculator;

    /**
     * Null means no usable connection; every entry point checks it first. Set by openDevice,
     * cleared by run() on errors.
     */
    private DeviceSetup ihopperSetup;
    private Logger logger;
    private SmartPayoutDevice protocol;
    private ValidatorCommands hopperProtocol;
    /**
     * Read by run() to choose the enable or disable command and by openDevice as the coin inhibit
     * argument.
     */
    private boolean enabled;

    private int errorCount;
    /**
     * Last processed event buffer, used to skip repeated polls returning identical bytes.
     */
    private byte[] lastData = null;

    /**
     * Volatile because command methods set it on caller threads while the poll thread reads and
     * clears it.
     */
    private volatile HopperListener listener;

    /**
     * Level snapshot per coin; completeDispense compares a fresh read against it.
     */
    private Map<Banknote, Integer> coinCounts;
    private HopperStateListener stateListener;

    /**
     * Wraps the caller's listener during a float started by startInput.
     */
    final class DispenseForwarder extends HopperAdapter {

        public DispenseForwarder(HopperListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onDispensed(int sumDispensed) {
            logger.info("Dispensed " + sumDispensed);
            listener.onDispensed(sumDispensed);
        }

        @Override
        public final void attachKeeper(Keeper keeper) {
            // Every unit in the result is added to flowDownBox before the caller sees the keeper.
            logger.info("Dispense result " + keeper);
            for (CashUnit cu: keeper.getCashUnits().keySet()) {
                flowDownBox.addCash(cu, keeper.getCashUnits().get(cu));
            }

            listener.attachKeeper(keeper);

        }

        @Override
        public final void reset() {
            listener.reset();
        }
        private final HopperListener listener;

    }

    /**
     * Turns one large payout into successive chunks of at most 1000. It accumulates each chunk's
     * keeper in collected and reports progress and the final result to the original operation's
     * listener.
     */
    final class PayoutCollector extends HopperAdapter {

        private final PayoutOperation operation;
        private final Keeper collected;
        private Map<CashUnit, Integer> units;

        public PayoutCollector(PayoutOperation operation) {
            this.operation = operation;
            collected = new Keeper();

        }

        @Override
        public final void onDispensed(int sumDispensed) {
            // Progress is cumulative. With 1000 already collected and the current chunk reporting
            // 50, the listener sees 1050.
            operation.getListener().onDispensed(collected.getSum().getBasicSum() + sumDispensed);
        }

        @Override
        public final void attachKeeper(Keeper keeper) {
            logger.info("Dispense result " + keeper);

            for (Map.Entry<CashUnit, Integer> e: keeper.getCashUnits().entrySet()) {
                collected.addCash(e.getKey(), e.getValue());
            }

            logger.info("Dispensed total " + collected);

            // A chunk that paid nothing ends the chain. Without this check, the same unmet chunk
            // would be requested again on every completion.
            if (keeper.getSum().isEmpty()) {
                logger.info("Dispense not possible " + collected);
                operation.getListener().attachKeeper(collected);
                return;
            }

            if (operation.getSumPayout() > collected.getSum().getBasicSum()) {
                try {
                    int sum = Math.min(operation.getSumPayout() - collected.getSum().getBasicSum(), 1000);
                    // Passing this keeps the collector as listener for the next chunk. The call
                    // runs on the poll thread inside completeDispense.
                    startPayout(new PayoutOperation(sum, operation.getSumInput(), this));
                    return;
                } catch (Exception ex) {
                    // If starting the next chunk fails, the error is logged and the partial total
                    // is delivered below.
                    logger.error(ex, ex);
                }
            }

            operation.getListener().attachKeeper(collected);

        }

        @Override
        public final void onUnitsChanged(Map<CashUnit, Integer> units) {
            // Kept so reset can count the last planned chunk.
            this.units = units;

            for (Map.Entry<CashUnit, Integer> e: units.entrySet()) {
                CashUnit cu = e.getKey();
                Integer count = e.getValue();
                // The planned units are added to the session's change and flushed before any coin
                // is confirmed.
                Session.getInstance().getPack().getChange().addCash(cu, count);
            }

            Session.getInstance().flush();
        }

        @Override
        public final void reset() {
            Map<CashUnit, Integer> units;
            // On reset the last planned units are counted as collected, and the total is then
            // delivered as the final result.
            if ((units = this.units) != null) {
                for (Map.Entry<CashUnit, Integer> e: units.entrySet()) {
                    collected.addCash(e.getKey(), e.getValue());
                }
            }

            operation.getListener().attachKeeper(collected);
        }

    }

}
