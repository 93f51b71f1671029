/*
 * Runs the coin changer as a polling thread that accepts coins into the cash storage and pays out
 * change on request. run first calls enable, which opens, inits, resets and enables the device and
 * builds the coin tables from its setup reply. Each tick then polls, queues the activities,
 * handles the oldest one, runs any pending payout and, once more than five seconds have passed, a
 * diagnostic. payout only stores a request in an atomic slot; the run thread dispenses it and
 * reports to the request's listener. An I/O error re-runs enable on the next tick and ends a
 * pending payout with its partial result or an error.
 */
package ru.torteza.hardware.device.cashin.coin.nriC2;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.MoneyUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.algorithm.Denomination;
import ru.torteza.hardware.device.hopper.algorithm.GreedyAlgorithmCalculator;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

//dispense - команда на выдачу сдачи.

public class Driver extends Validator implements IHopper {
    /**
     * Length of one loop tick, and also the pause before each dispense command and between busy
     * polls.
     */
    private static final long SLEEP_TIME = 500L;
    private static final long DIAGNOSTIC_INTERVAL = 5000L;
    /**
     * Poll attempts allowed after each dispense batch before the changer is taken as stuck.
     */
    private static final int COUNT_POLL_AFTER_DISPENSE = 25;
    private static final int COUNT_POLL_AFTER_RESET = 10;
    private final SerialPort port;
    private final CurenzaApi api;
    private final DeviceInfo info;
    /**
     * Maps coin-type index 0..15 to its cash unit; cleared and rebuilt on every enable.
     */
    private final Map<Integer, CashUnit> billTable;
    /**
     * Reverse lookup from nominal in basic units to coin-type index. If two types share a nominal,
     * the higher index wins because later puts overwrite.
     */
    private final Map<Integer, Integer> billTableMap;
    private final CashFactory cf;
    /**
     * Holds at most one pending payout; set by payout on the caller's thread and cleared by the
     * run thread.
     */
    private final AtomicReference<PayoutOperation> payoutOperation;
    private final GreedyAlgorithmCalculator pc;
    /**
     * Coins dispensed so far for the current payout; null when none is in progress.
     */
    private Keeper payoutKeeper;
    /**
     * Starts at 0, so the first tick runs a diagnostic at once.
     */
    private long lastDiagnostic;
    /**
     * Activities waiting to be handled, filled by every poll in this class and drained one per
     * tick in run.
     */
    private final LinkedList<Activity> activities = new LinkedList<>();

    public Driver(SerialPort port, String currency) {
        super("coin");
        this.port = port;
        info = new DeviceInfo(DeviceType.CurrenzaC2);
        info.setPort(port.getName());
        api = new CurenzaApi(port, log);
        billTable = new HashMap<>();
        billTableMap = new HashMap<>();
        cf = CashFactory.getInstance(currency);
        pc = new GreedyAlgorithmCalculator(16 + 4);
        payoutOperation = new AtomicReference<>();
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        try {
            log.info("Start thread");
            log.info("Device type: " + DeviceType.CurrenzaC2);
            log.info("Serial params: " + port.getParams());
            boolean inited = false;
            // Loops until interrupted; the inner catch keeps a failed tick from ending the thread.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // enable runs on the first tick and again after every error, because the catch
                    // resets inited.
                    if (!inited) {
                        enable();
                        inited = true;
                        notifyStatus(ValidatorStatus.Init);
                    }

                    List<Activity> polledActivities = api.poll();
                    if (polledActivities != null) {
                        this.activities.addAll(polledActivities);
                    }
                    if (!this.activities.isEmpty()) {
                        // Only the oldest activity is handled per 500 ms tick, so a burst of
                        // activities drains over several ticks.
                        processPoll(this.activities.removeFirst());
                    }
                    processPayout();
                    processDiagnostic();
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag so the loop condition ends the thread.
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                    log.info("I/O error", ex);
                    inited = false;
                    api.close();
                    // Takes the pending payout out of the slot so a new request can start. Its
                    // listener gets onResult with the coins paid before the failure, or onError if
                    // none were.
                    PayoutOperation po = payoutOperation.getAndSet(null);
                    if (po != null) {
                        if (payoutKeeper != null && !payoutKeeper.getSum().isEmpty()) {
                            po.getListener().onResult(payoutKeeper);
                        } else {
                            po.getListener().onError();
                        }
                        payoutKeeper = null;
                    }
                    // Pauses a second before the next tick tries enable again.
                    ThreadUtil.sleep(1000L);
                    notifyStatus(ValidatorStatus.ConnectionError);
                }
            }
            log.info("Disable coin acceptor");
        } finally {
            try {
                // Runs however the loop ends, leaving every coin type disabled and the port
                // closed; a failure here is only logged.
                enable = false;
                api.disable();
                api.close();
            } catch (IOException ex) {
                log.error("Error on set disable", ex);
            }
            log.info("Stop thread");
        }
    }


    private void enable() throws IOException {
        try {
            //открыть порт, проверить что устройство инициализировано, проинициализировать
            log.info("Try to open device on port: " + port.getName());
            api.open();
            // Allows up to four init attempts as i counts from 3 down to 0; the exception is
            // thrown only after the last one fails.
            for (int i = 3; i >= 0; i--) {
                if (api.mdbInit()) break;
                if (i == 0)
                    throw new IOException("Не удалось проинициализировать устройство");
            }
            //сбросить в ноль параметры
            log.info("Try to reset device");
            api.reset();

            //Ожидать получения статуса о произведении сброса параметров
            int attempts = 10;
            log.info("Wait reset activity");
            // Polls up to 10 times at 500 ms for the reset activity and keeps every polled
            // activity in the queue. attempts drops below 0 only when all 10 polls run without it,
            // since a break on the tenth leaves it at 0.
            while (attempts-- > 0) {
                ThreadUtil.sleep(500L);
                List<Activity> polledActivities = api.poll();
                if (polledActivities == null) {
                    continue;
                }
                this.activities.addAll(polledActivities);
                if (polledActivities.contains(Activity.CHANGER_WAS_RESET_ACTIVITY)) {
                    break;
                }
            }
            if (attempts < 0) {
                log.error("No reset status polled after 10 attempts");
                throw new IOException("Coin acceptor not reset after 10 poll");
            }
            log.info("Reset status polled");

            //включить монетники
            log.info("Enable device");
            api.enable();
            //Получить информацию об устройстве
            Info nriInfo = api.info();
            info.setPort(port.getName());
            if (nriInfo != null) {
                info.setVendor(nriInfo.getCompany());
                info.setModel(nriInfo.getModel());
                info.setSerial(nriInfo.getSerial());
                info.setFirmware(nriInfo.getSoftware());
            }
            //получить табел с номиналами монет 
            log.info("Get coin description:");
            billTable.clear();
            billTableMap.clear();
            ThreadUtil.sleep(300L);
            Status status = api.setup();
            log.info("Coin acceptor status: " + status);
            // Each of the 16 types gets nominal = credit / scaling factor, so credit 10 with
            // factor 5 gives 2.0. Both tables take the same Sum, so index and nominal stay in
            // step.
            for (int j = 0; j < 16; j++) {
                Sum s = new Sum(1. * status.getCoinTypeCredit(j) / status.getCoinScalingFactor());
                billTable.put(j, cf.getCoinUnitByNominal(s));
                billTableMap.put(s.getBasicSum(), j);
            }
            log.info("Coin table: " + billTable);
        } catch (IOException ex) {
            log.error("I/O error", ex);
            // Rethrown so run's catch closes the port and retries on a later tick.
            throw ex;
        }
    }


    private void processPoll(Activity activity) throws IOException {
        if (activity == null) return;
        // Activity types 32, 64 and 128 carry data and are handled by type. Anything else is a
        // status code; most of these only log, the rest raise a status or a reject event.
        switch (activity.getActivityType()) {
            case 32: {
                log.info("Number of slugs since the last activity: " + activity.getNumberOfSlugs());
                return;
            }
            case 64: {
                processCoinDeposited(activity);
                return;
            }
            case 128: {
                log.info("Number of coins dispensed: " + activity.getNumberOfCoinsDispenced());
                return;
            }
            default: {
                switch (activity.getStatus()) {
                    case 0x01:
                        log.info("Escrow request");
                        notifyStatus(ValidatorStatus.Ok);
                        return;
                    case 0x02:
                        log.debug("Changer Payout Busy");
                        return;
                    case 0x03:
                        log.info("No Credit");
                        return;
                    case 0x04:
                        log.info("Defective Tube Sensor");
                        return;
                    case 0x05:
                        log.info("Double Arrival");
                        notifyEvent(Event.CommonReject);
                        return;
                    case 0x06:
                        log.info("Acceptor Unplugged");
                        notifyStatus(ValidatorStatus.StackOut);
                        return;
                    case 0x07:
                        log.info("Tube Jam");
                        notifyStatus(ValidatorStatus.JammInStack);
                        return;
                    case 0x08:
                        log.info("ROM Checksum Error");
                        notifyStatus(ValidatorStatus.ConnectionError);
                        return;
                    case 0x09:
                        log.info("Coin Routing Error");
                        return;
                    case 0x0A:
                        log.debug("Changer Busy");
                        return;
                    case 0x0B:
                        log.info("Changer was Reset");
                        return;
                    case 0x0C:
                        log.info("Coin Jam");
                        notifyStatus(ValidatorStatus.JammInStack);
                        return;
                    case 0x0D:
                        log.info("Possible Credited Coin Removal");
                        return;
                    default:
                        log.debug("Получено неизвестное состояние: " + activity.getStatus());
                        return;
                }
            }
        }
    }

    private void processCoinDeposited(Activity activity) throws IOException {
        if (activity.getActivityType() != 64) return;
        // A coin routed anywhere but 0 or 1 is reported as rejected without a dispense.
        if (activity.getCoinRouting() != 0 && activity.getCoinRouting() != 1) {
            notifyEvent(Event.CommonReject);
            return;
        }

        // With no cash storage attached, the coin is paid back out through dispense and rejected.
        if (cashStorage == null) {
            log.info("Cash storage is null. Return coin");
            api.dispense(activity);
            notifyEvent(Event.CommonReject);
            return;
        }

        CashUnit coin = billTable.get(activity.getCoinType());

        // Unknown coin types and coins the storage refuses are paid back the same way; only a
        // permitted coin is added and announced.
        if (coin == null || !cashStorage.cashPermit(coin)) {
            log.info("Coin not permitted. Return coin");
            api.dispense(activity);
            notifyEvent(Event.CommonReject);
            return;
        }

        log.info("Coin accepted: " + coin);
        cashStorage.addCash(coin);
        notifyCash(coin);
    }

    private void processPayout() throws IOException {
        PayoutOperation po = payoutOperation.get();
        if (po == null) return;
        log.info("Begin payout: " + po);
        Map<Denomination, Integer> presence = new HashMap<>();
        // Builds the stock for the calculator: each known coin type with its tube count, keyed by
        // its nominal.
        TubeStatus status = api.tubeStatus();
        log.info("Tube status: " + status);
        for (int i = 0; i < 16; i++) {
            CashUnit cu = billTable.get(i);
            if (cu != null) presence.put(new Denomination(1, cu.getNominal().getBasicSum()), status.getCoinCount(i));
        }
        log.info("Presence: " + presence);
        // The calculator picks how many coins of each nominal make up the requested sum from that
        // stock.
        Map<Denomination, Integer> payoutSet = pc.calculate(presence, po.getSumPayout());
        log.info("Payout set: " + payoutSet);
        payoutKeeper = new Keeper();
        for (Map.Entry<Denomination, Integer> e : payoutSet.entrySet()) {
            // The nominal is mapped back to a coin-type index; a nominal with no index is logged
            // and skipped, so the result can fall short of the request.
            Integer idx = billTableMap.get(e.getKey().getNominal());
            if (idx != null) {
                for (int i = 0; i < e.getValue(); ) {
                    ThreadUtil.sleep(SLEEP_TIME);
                    // Sends at most 15 coins per command, because dispense packs the count into
                    // four bits; 20 coins go out as 15 then 5.
                    int number = Math.min(15, e.getValue() - i);
                    log.info("Dispense " + number + " coin(s) of type " + idx);
                    api.dispense(idx, number);
                    i += number;
                    log.info("Wait while coin acceptor is busy");
                    int attempts = COUNT_POLL_AFTER_DISPENSE;
                    // Polls until a reply without the payout-busy activity, up to 25 times at 500
                    // ms, queueing that reply's other activities for run. Only the first busy
                    // entry is removed from each reply.
                    while (attempts-- > 0) {
                        ThreadUtil.sleep(SLEEP_TIME);
                        List<Activity> polledActivities = null;
                        try {
                            polledActivities = api.poll();
                        } catch (IOException ex) {
                            // a failed poll counts as one more attempt
                        }
                        if (polledActivities == null) {
                            continue;
                        }
                        boolean busy = polledActivities.remove(Activity.CHANGER_PAYOUT_BUSY_ACTIVITY);
                        this.activities.addAll(polledActivities);
                        if (!busy) {
                            break;
                        }
                    }
                    // Running out of attempts throws, and run turns that into a partial result or
                    // an error for the listener.
                    if (attempts < 0) {
                        log.error("Coin acceptor still busy after " + COUNT_POLL_AFTER_DISPENSE + " poll");
                        throw new IOException("Coin acceptor still busy after " + COUNT_POLL_AFTER_DISPENSE + " poll");
                    }
                    // Coins are counted only after the busy wait ends, and the running total in
                    // basic units is reported after each batch.
                    for (int k = 0; k < number; k++) {
                        payoutKeeper.addCash(billTable.get(idx));
                    }
                    po.getListener().onProcess(payoutKeeper.getSum().getBasicSum());

                }
            } else log.error("Unknown idx for " + e.getKey());
        }
        log.info("Dispensed " + payoutKeeper);
        // On success the listener gets the keeper and the slot is cleared, so payout accepts a new
        // request.
        po.getListener().onResult(payoutKeeper);
        payoutKeeper = null;
        payoutOperation.set(null);
    }

    private void processDiagnostic() throws IOException {
        if (System.currentTimeMillis() - lastDiagnostic > DIAGNOSTIC_INTERVAL) {
            // The time is stamped before the request, so a failing diagnostic is not repeated
            // until another interval passes. Statuses other than 3 raise nothing.
            lastDiagnostic = System.currentTimeMillis();
            DiagnosticStatus status = api.diagnostic();
            // Status 3 is reported as Ok, except sub status 2, which is StackOut.
            if (status.getStatus() == 3 && status.getSubStatus() != 2) {
                notifyStatus(ValidatorStatus.Ok);
                return;
            }
            if (status.getStatus() == 3 &&
                    status.getSubStatus() == 2) {
                notifyStatus(ValidatorStatus.StackOut);
            }
        }
    }

    @Override
    public void clear(DispenseListener dl, int i, Keeper keeper) throws HopperException, IOException {
        //команда о выгрузке
        log.info("Ручное опустошение");

    }

    @Override
    public void add(MoneyUnit mu, int i) throws HopperException, IOException {
    }

    @Override
    public Keeper getKeeper() {
        return null;
    }

    @Override
    public void payout(PayoutOperation po) throws HopperException, IOException {
        // A null operation or listener is ignored. compareAndSet accepts the request only when the
        // slot is empty, and the run thread starts it on its next tick; otherwise the new
        // request's listener gets onError.
        if (po == null || po.getListener() == null) return;
        if (!payoutOperation.compareAndSet(null, po)) {
            log.error("Other payout operation in process");
            po.getListener().onError();
        }
    }

    @Override
    public boolean isFlowDownSupported() {
        return false;
    }


    @Override
    public void flowDownCoins(Keeper keeper, DispenseListener dl) throws HopperException, IOException {

    }
}
