/*
 * Drives a coin changer over a serial link: one loop in run() initialises the device and keeps its
 * coin mask in step with the enabled flag. Each pass then carries out a queued payout, reports
 * accepted coins, polls status and sleeps 100 ms. Setup data fills two shared maps, tube index to
 * cash unit and basic sum to tube index, which acceptance, masking and dispensing all read.
 * payout() only stores a request; dispensePending() plans it, empties tubes in steps of up to 15
 * coins and hands the filled Keeper to the request's listener. Any exception makes the loop
 * re-initialise.
 */
package ru.torteza.hardware.device.cashin.cctalk2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.BaseCashValidator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperListener;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.payout.Denomination2;
import ru.torteza.hardware.device.hopper.payout.GreedyPayout;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

/**
 * Coin acceptor on MDB
 */
public final class MdbCoinAcceptor extends BaseCashValidator implements Hopper {
    /**
     * Serial port
     */
    private final SerialPort port;

    /**
     * Device driver
     */
    private final MeiCf7900Driver driver;

    /**
     * Device info
     */
    private final DeviceInfo deviceInfo;

    /**
     * Map of cash unit tube numbers to cash
     */
    private final Map<Integer, CashUnit> tubeUnits;

    /**
     * Map of basic sums to tube numbers
     */
    private final Map<Integer, Integer> unitIds;

    /**
     * Currency scheme used in initDevice() to turn each tube's nominal into a cash unit.
     */
    private final CashSchemeRegistry currency;
    /**
     * Текущий запрос на выдачу монет
     */
    private volatile PayoutOperation pendingPayout;

    /**
     * Splits a requested sum into coin counts per denomination, using what the tubes currently
     * hold.
     */
    private final GreedyPayout payoutPlanner;

    /**
     * Монеты выданные.
     */
    private Keeper keeper;

    /**
     * Time of the last status request in ms; because it starts at zero, the first poll runs at
     * once.
     */
    private long lastPollTime;
    /**
     * Last status result that was logged, so pollStatus() reports only changes.
     */
    private MdbResult<DeviceStatus2> lastStatus;

    public MdbCoinAcceptor(SerialPort serial, String currencyCode) {
        super("coin");
        this.port = serial;
        this.deviceInfo = new DeviceInfo(DeviceType.MeiCF7000);
        this.deviceInfo.setPort(port.getName());
        driver = new MeiCf7900Driver(port, logger);
        tubeUnits = new HashMap<>();
        unitIds = new HashMap<>();
        this.currency = CashSchemeRegistry.forCurrency(currencyCode);
        this.payoutPlanner = new GreedyPayout(20);
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public final void run() {
        logger.info("Start thread");
        logger.info("Device type: " + DeviceType.MeiCF7000);
        logger.info("Serial params: " + port.getParams());
        // inited forces initDevice() on the first pass and after every error. lastEnable set to
        // null forces the mask to be sent again after (re)initialisation, even if enabled did not
        // change.
        boolean inited = false;
        Boolean lastEnable = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!inited) {
                    initDevice();
                    inited = true;
                    notifyStatus(ValidatorStatus.Init);
                }
                if (lastEnable == null || lastEnable != enabled) {
                    lastEnable = enabled;
                    if (enabled) {
                        logger.info("Enable coin acceptor, modify inhibit status");
                        applyChannelMask();
                        logger.info("Success");
                    } else {
                        logger.info("Disable coin acceptor");
                        applyChannelMask();
                        logger.info("Process channels done");
                    }
                }
                // Order per pass: a queued payout is finished first, then one acceptance event is
                // read, then status is polled.
                dispensePending();
                AcceptStatus event = driver.readEvent();
                processAcceptStatus(event);

                pollStatus();
                ThreadUtil.sleep(100);
            } catch (Exception ex) {
                logger.info("I/O error", ex);
                inited = false;
                lastEnable = null;
                driver.close();
                PayoutOperation po;
                if ((po = pendingPayout) != null) {
                    // A payout cut off part way is settled here so it never stays pending across a
                    // reconnect. If nothing was dispensed the listener is reset; otherwise it gets
                    // the partial Keeper.
                    if (keeper == null || keeper.getSum().isEmpty()) {
                        pendingPayout.getListener().reset();
                    } else {
                        pendingPayout.getListener().attachKeeper(keeper);
                    }
                    pendingPayout = null;
                    keeper = null;
                }
                ThreadUtil.sleep(1000);
                notifyStatus(ValidatorStatus.ConnectionError);
            }
        }
        // After interruption, enabled is cleared before the mask is built, so every channel bit is
        // zero.
        logger.info("Disable coin acceptor");
        try {
            enabled = false;
            applyChannelMask();
        } catch (IOException ex) {
            logger.error("Error on set disable", ex);
        }
        logger.info("Stop thread");
    }

    /**
     * Reads identity and setup and rebuilds the tube maps from scratch. Errors are logged and
     * rethrown so run() treats them as a lost connection.
     */
    private void initDevice() throws IOException {
        try {
            logger.info("Try to open port " + port.getName());
            driver.open();
            logger.info("Disable channels");
            logger.info("Reset result: " + driver.readStatus());

            logger.info("Disable bill types: " + driver.enableCoins(0, 0));
            MdbResult<MdbInfo> mdbInfoResult = driver.getIdentity();
            logger.info("Info: " + mdbInfoResult);
            deviceInfo.setPort(port.getName());
            MdbInfo mdbInfo;
            if ((mdbInfo = mdbInfoResult.getData()) != null) {
                deviceInfo.setVendor(mdbInfo.getManufacturer());
                deviceInfo.setModel(mdbInfo.getModel());
                deviceInfo.setSerial(mdbInfo.getSerial());
                deviceInfo.setFirmware(mdbInfo.getSoftware());
                deviceInfo.setInfo("Features: " + ByteUtils.intToHexByte(mdbInfo.getFeatures()));
            }
            logger.info("Get coin description:");
            // Clearing first stops tubes from an earlier setup surviving a reconnect.
            tubeUnits.clear();
            unitIds.clear();
            MdbResult<DeviceSetup> res = driver.getSetup();
            logger.info("Setup: " + res);
            DeviceSetup setup;
            if ((setup = res.getData()) != null) {
                // Each of the 16 setup slots with a positive nominal becomes a tube; zero slots
                // are left out of both maps. If two slots share a nominal, unitIds keeps the later
                // index.
                for (int idx = 0; idx < 16; idx++) {
                    int nominal;
                    if ((nominal = setup.getNominals()[idx]) > 0) {
                        Sum sum = new Sum(nominal);
                        // findCoin's result is stored as is. If it is null, masking leaves that
                        // tube disabled, acceptance logs an error and dispensing skips the tube.
                        tubeUnits.put(idx, currency.findCoin(sum));
                        unitIds.put(sum.getBasicSum(), idx);
                    }
                }
            }
            logger.info("Coin table: " + tubeUnits);
        } catch (IOException ex) {
            logger.error("I/O error", ex);
            throw ex;
        }
    }

    /**
     * Builds a mask with bit n set for tube n when the acceptor is enabled and storage permits
     * that unit. For example, permitted tubes 0 and 3 give 0x01 | 0x08 = 9; tubes absent from
     * tubeUnits keep bit zero.
     */
    private void applyChannelMask() throws IOException {
        logger.info("Modify channels");
        int res = 0;
        for (Integer unitId : tubeUnits.keySet()) {
            CashUnit cu = tubeUnits.get(unitId);
            CashUnit unit = cu;
            if (enabled && isCashPermitted(unit)) {
                res |= 0x01 << unitId;
                logger.info("Enable channel: " + unitId);
            } else {
                logger.info("Disable channel: " + unitId);
            }
        }
        logger.info("Result mask: " + res);
        final int cmdRes = driver.enableCoins(res, 0xFFFF);
        logger.info("Operation result: " + cmdRes);
    }

    /**
     * False when no storage is attached or the tube has no unit.
     */
    private boolean isCashPermitted(CashUnit cu) {
        return cashStorage != null && cu != null && cashStorage.cashPermit(cu);
    }

    /**
     * Only the two routing events count as an accepted coin; any other event, or no event, is
     * ignored.
     */
    private void processAcceptStatus(AcceptStatus st) {
        if (st == null) {
            return;
        }

        // 80 - coin routed to a tube, 64 - coin routed to the storage
        if (st.getEventType() == 80 || st.getEventType() == 64) {
            logger.info("Coin add to " + (st.getEventType() == 80 ? "tube" : "storage"));
            final CashUnit cu;
            if ((cu = tubeUnits.get(st.getChannelId())) != null) {
                logger.info("Get coin: " + cu);
                // Listeners are told of the coin even when no storage records it.
                notifyListeners(cu);
                if (cashStorage != null) {
                    cashStorage.addCash(cu);
                } else {
                    logger.info("\u0421oin is not taken into account");
                }
            } else {
                logger.error("Coin is not found by id=" + st.getChannelId());
            }
        }
    }

    /**
     * Does nothing until payout() has queued a request. Tube counts are read fresh from the device
     * each time, so the plan matches what is really loaded.
     */
    private void dispensePending() throws IOException {
        // Получаем свежий статус по заначке
        if (pendingPayout != null) {
            Map<Denomination2, Integer> presence = new HashMap<>();
            MdbResult<List<TubeStatus>> st = driver.getCoinTypes();
            logger.info("Tube status: " + st);
            List<TubeStatus> ts;
            if ((ts = st.getData()) != null) {
                // The status list is read by tube index for every tube that has a unit.
                for (int idx = 0; idx < 16; idx++) {
                    CashUnit cu;
                    if ((cu = tubeUnits.get(idx)) != null) {
                        presence.put(
                                new Denomination2(1, cu.getNominal().getBasicSum()),
                                ts.get(idx).getCount()
                        );
                    }
                }
            }
            logger.info("Presence: " + presence);
            // Denominations are keyed by basic sum, the same key unitIds uses, so each planned
            // entry maps back to its tube below.
            final Map<Denomination2, Integer> po = payoutPlanner.computePayout(presence, this.pendingPayout.getSumPayout());
            logger.info("Payout set: " + po);
            // The Keeper must exist before any dispensing, because TubeDispenseListener adds to it
            // as coins leave.
            keeper = new Keeper();
            for (Map.Entry<Denomination2, Integer> e : po.entrySet()) {
                Integer idx;
                if ((idx = unitIds.get(e.getKey().getNominal())) != null) {
                    dispenseCoins(idx, e.getValue(), new TubeDispenseListener(tubeUnits.get(idx)));
                } else {
                    logger.error("Unknown idx for " + e.getKey());
                }
            }
            logger.info("Dispensed " + keeper);
            // The listener gets the Keeper even if fewer coins left than planned. Clearing both
            // fields lets payout() accept the next request.
            this.pendingPayout.getListener().attachKeeper(keeper);
            keeper = null;
            this.pendingPayout = null;
        }
    }

    /**
     * Counts above 15 are dispensed in portions of at most 15; for example, 40 goes as 15, 15, 10.
     * A portion that returns fewer coins than asked stops the rest.
     */
    private void dispenseCoins(int tubeId, int require, DispenseListener ds) throws IOException {
        if (require <= 15) {
            dispenseFromTube(tubeId, require, ds);
            return;
        }
        logger.info("Start portioned dispensing");
        while (require > 0) {
            int step = require > 15 ? 15 : require;
            logger.info("Dispense step: " + step);
            int res = dispenseFromTube(tubeId, step, ds);
            logger.info("Dispensed: " + res);
            require -= step;
            if (res != step) {
                logger.info("Dispensed count is not equals with required, break procedure");
                break;
            }
        }
        logger.info("Done");
    }

    /**
     * Asks one tube for 1 to 15 coins and watches its count fall, reporting each drop to ds.
     * Returns the total seen, or 0 without dispensing when the tube already reads empty.
     */
    private int dispenseFromTube(int tubeId, int require, DispenseListener ds) throws IOException {
        if (tubeId < 0 || tubeId > 15) {
            throw new IllegalArgumentException("TubeId must be in range 0..15, but has value =" + tubeId);
        }
        if (require <= 0 || require > 15) {
            throw new IllegalArgumentException("Count must be in range 1..15, but has value =" + require);
        }
        logger.info("Process tube=" + tubeId + ", count=" + require);
        TubeStatus last = driver.getCoinTypes().getData().get(tubeId);
        logger.info("    Tube status: " + last);
        if (last.getCount() > 0) {
            logger.info("    Try to dispense");
            final int disp = driver.dispense(tubeId, require);
            logger.info("    Dispense result: " + disp);

            // Up to 100 rounds. A round counts as idle when the credit counter is missing or not
            // 514, and two idle rounds in total, not necessarily in a row, end the wait.
            int countIdle = 0;
            int totalCount = 0;
            for (int idx = 0; idx < 100; idx++) {
                MdbResult<Integer> poll = driver.getCreditCounter();
                // 514 means the device is still dispensing
                if (poll.getData() == null || poll.getData() != 514) {
                    countIdle++;
                }
                TubeStatus curr;
                // A change in tube status becomes the fall in count since the previous status. For
                // example, counts of 10, then 8, then 5 report 2 and then 3, 5 in total; a change
                // that does not lower the count reports nothing.
                if (!(curr = driver.getCoinTypes().getData().get(tubeId)).equals(last)) {
                    logger.info("    Tube status: " + curr);
                    int diff = last.getCount() - curr.getCount();
                    logger.info("    Dispensed: " + diff);
                    if (diff > 0) {
                        totalCount += diff;
                        ds.onDispensed(diff);
                    }
                    last = curr;
                }
                if (countIdle >= 2) {
                    break;
                }
            }
            // The total can be below require when the wait ends before the count stops falling.
            return totalCount;
        } else {
            logger.error("Tube is empty, skip payout");
        }
        return 0;
    }

    @Override
    public final void payoutSum(
            HopperListener listener, int destination, Keeper move) throws HopperException, IOException {
        logger.info("Ручное опустошение");
    }

    @Override
    public final void halt() throws HopperException, IOException {
    }

    @Override
    public final Keeper getKeeper() {
        return null;
    }

    /**
     * Only records the request for the polling loop. A request without a listener is dropped, and
     * a second request while one is pending is refused by resetting its own listener.
     */
    @Override
    public final void payout(PayoutOperation po) throws HopperException, IOException {
        if (po.getListener() == null) {
            return;
        }
        if (pendingPayout != null) {
            logger.error("Other payout operation in process");
            po.getListener().reset();
            return;
        }
        // pendingPayout is volatile, so the thread in run() sees this write on its next
        // dispensePending().
        pendingPayout = po;
    }

    @Override
    public final void startInput(Keeper target, HopperListener listener) throws HopperException, IOException {
        // Not implemented
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    /**
     * Status is polled only while disabled, and at most once every 2000 ms.
     */
    private void pollStatus() throws IOException {
        if (!enabled) {
            if (System.currentTimeMillis() - lastPollTime > 2000) {
                lastPollTime = System.currentTimeMillis();
                MdbResult<DeviceStatus2> res;
                // MdbResult equality compares code and data, so an unchanged status is neither
                // logged nor reported again.
                if (!(res = driver.getStatus()).equals(lastStatus)) {
                    logger.info("Status: " + res);
                    DeviceStatus2 st;
                    if ((st = res.getData()) != null) {
                        // This main and sub code pair is reported as StackOut and any other status
                        // with data as Ok. A result without data only updates lastStatus.
                        if (st.getMainCode() == 0x15 && st.getSubCode() == 0x02) {
                            notifyStatus(ValidatorStatus.StackOut);
                        } else {
                            notifyStatus(ValidatorStatus.Ok);
                        }
                    }
                    lastStatus = res;
                }
            }
        }
    }

    /**
     * Реализация интерфейса для прослушивания события выдачи монет.
     */
    final class TubeDispenseListener implements DispenseListener {
        /**
         * Нота, которая выдается из текущей заначки
         */
        private final CashUnit unit;
        /**
         * Enclosing acceptor whose keeper and pending payout receive each report.
         */
        private MdbCoinAcceptor owner;

        /**
         * Конструктор класса, что нота берется из определённой заначки
         *
         * @param cashUnit Нота, которая выдается из текущей заначки
         */
        public TubeDispenseListener(final CashUnit cashUnit) {
            super();
            owner = MdbCoinAcceptor.this;
            this.unit = cashUnit;
        }

        /**
         * Уведомить о выдаче заданного количества единиц из текущей заначки.
         *
         * @param dispensed количество единиц
         */
        @Override
        public final void onDispensed(final int dispensed) {
            // keeper and pendingPayout are both non-null only inside dispensePending(), the one
            // place these listeners are created. The listener gets the running basic sum of the
            // whole payout, not just this tube, because all tubes add to one Keeper.
            owner.keeper.addCash(unit, dispensed);
            owner.pendingPayout.getListener().onDispensed(owner.keeper.getSum().getBasicSum());
        }
    }
}
