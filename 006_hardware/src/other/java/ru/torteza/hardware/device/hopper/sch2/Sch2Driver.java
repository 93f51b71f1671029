/*
 * Pays out coins from ccTalk hoppers on one serial port through a request queue. payout and clear
 * run on caller threads under this object's monitor and only add Requests to the queue. run, on
 * the driver's own thread, initializes the bus, polls each hopper, and dispenses a queued batch
 * once the hopper at address 3 reports no coins remaining. init must load the cash-unit-to-hopper
 * map before payout or clear accept work. After a batch, results go to the batch's listener and
 * the queue is emptied, which lets new work in.
 */
package ru.torteza.hardware.device.hopper.sch2;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.MoneyUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.hardware.device.hopper.PayoutManager;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.algorithm.Denomination;
import ru.torteza.hardware.device.hopper.algorithm.GreedyAlgorithmCalculator;
import ru.torteza.hardware.device.hopper.algorithm.PayoutCalculator;
import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CorePlusApi;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.hardware.proto.cctalk.v2.payout.HopperApi;
import ru.torteza.hardware.proto.cctalk.v2.payout.HopperStatus;
import ru.torteza.hardware.proto.cctalk.v2.payout.PayoutApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.io.utils.SerialFmt;
import ru.torteza.system.util.PathUtils;

public class Sch2Driver extends BaseHopper {

    private SerialPort port;
    private CashBox box;
    private PayoutManager pm;
    private DeviceInfoListener infoListener;
    private HopperStateListener stateListener;
    private PayoutApi api;
    private PayoutCalculator pc;
    private Logger log;
    private boolean inited;
    /**
     * Maps each cash unit to its hopper address and is read from the coin file in init. It stays
     * null until the first successful load, and payout and clear refuse to run while it is null or
     * empty.
     */
    private Map<CashUnit, Integer> boxUnits;
    /**
     * Shared between caller threads and the run thread, and touched only under this object's
     * monitor. A non-empty queue means a batch is pending or being dispensed.
     */
    private List<Request> queue;
    /**
     * Supplies the random bytes pumped into a hopper before each cipher key request.
     */
    private Random rnd;
    /**
     * Holds the addresses from the last address poll in init; the run loop polls each of them on
     * every pass.
     */
    private byte[] addresses;

    public Sch2Driver(SerialPort port, CashBox coinBox,
            PayoutManager pm, DeviceInfoListener infoListener,
            HopperStateListener stateListener) {
        if (port == null) {
            throw new NullPointerException("Port is needed");
        }
        if (coinBox == null) {
            throw new NullPointerException("CashBox is needed");
        }
        if (pm == null) {
            throw new NullPointerException("PayoutManager is needed");
        }
        if (infoListener == null) {
            throw new NullPointerException("DeviceInfoListener is needed");
        }
        if (stateListener == null) {
            throw new NullPointerException("HopperStateListener is needed");
        }

        this.port = port;
        this.box = coinBox;
        this.pm = pm;
        this.infoListener = infoListener;
        this.stateListener = stateListener;
        log = Logger.getLogger("payout");
        api = new PayoutApi(port, log, 3);
        queue = new LinkedList<Request>();
        rnd = new SecureRandom();
        pc = new GreedyAlgorithmCalculator(0);
    }

    /**
     * Queues one request per loaded cash unit that the keeper holds a positive count of, aimed at
     * that unit's hopper, and returns at once; the coins move later in run. Units in the keeper
     * but absent from the coin map are ignored. If nothing qualifies, the queue stays empty and
     * the listener is never called.
     */
    @Override
    public synchronized void clear(DispenseListener listener, int destination, Keeper keeper)
            throws HopperException, IOException {
        if (boxUnits == null || boxUnits.isEmpty()) {
            throw new HopperException("Hopper not inited[boxUnits]");
        }
                
        // Only run empties the queue, after a batch finishes, so any entry here means earlier work
        // is still unfinished.
        if (!queue.isEmpty()) {
            throw new HopperException("Hopper is busy");
        }

        log.info("===============================================================");
        log.info("Clean: current box");
        for (CashUnit cu : boxUnits.keySet()) {
            Integer count = keeper.getCashUnits().get(cu);
            log.info("  " + cu + "->" + count);
            if (count != null && count > 0) {
                log.info("  Added request");
                queue.add(new Request(boxUnits.get(cu), count, cu, listener, false));
            }
        }
    }

    @Override
    public void add(MoneyUnit mu, int count) throws HopperException, IOException {
    }

    @Override
    public Keeper getKeeper() {
        return null;
    }

    /**
     * Turns the requested sum into per-hopper requests. Counts on hand come from the cash box
     * keeper, limited to units in the coin map; the calculator picks how many of each to pay, and
     * the payout manager approves the plan against the payout and input sums. A refusal or an
     * empty plan is reported at once as zero progress and an empty Keeper; otherwise the requests
     * are queued for run.
     */
    @Override
    public synchronized void payout(PayoutOperation op)
            throws HopperException, IOException {
        if (boxUnits == null || boxUnits.isEmpty()) {
            throw new HopperException("Hopper not inited[boxUnits]");
        }
        
        if (!queue.isEmpty()) {
            throw new HopperException("Hopper is busy");
        }

        //Попытка провести выдачу проверяя наличие возможности выплаты в 
        //выдаваемом устройстве касса
        log.info("===============================================================");
        log.info("Box: " + box.getKeeper());
        Map<Denomination, Integer> presence = new HashMap<Denomination, Integer>();
        // Units with a missing or zero count are left out, so the calculator only sees coins that
        // are on hand.
        for (CashUnit cu : boxUnits.keySet()) {
            Integer count = box.getKeeper().getCashUnits().get(cu);
            if (count != null && count > 0) {
                // Each Denomination carries its CashUnit as its object, so the cast below can map
                // the plan back to hoppers.
                presence.put(new Denomination(1,
                        cu.getNominal().getBasicSum(), cu), count);
            }
        }
        log.info("Presence: " + presence);

        Map<Denomination, Integer> po = pc.calculate(presence, op.getSumPayout());
        log.info("Payout set: " + po);
        Map<CashUnit, Integer> units = new HashMap<CashUnit, Integer>();
        for (Denomination dn : po.keySet()) {
            units.put((CashUnit) dn.getObject(), po.get(dn));
        }
        log.info("Check the possibility of payout");
        if (pm.canGive(units, op.getSumPayout(), op
                .getSumInput())) {
            log.info("Payout allowed");
            log.info("Payout counts: " + po);
            if (po.isEmpty()) {
                op.getListener().onProcess(0);
                op.getListener().onResult(new Keeper());
            } else {
                for (Denomination dn : po.keySet()) {
                    log.info("  Added request");
                    CashUnit cu = (CashUnit) dn.getObject();
                    queue.add(new Request(boxUnits.get(cu), po.get(dn),
                            cu, op.getListener(), true));
                }
            }
        } else {
            log.info("Payout is not allowed");
            op.getListener().onProcess(0);
            op.getListener().onResult(new Keeper());
        }
    }

    /**
     * Loops until interrupted. Each pass re-initializes when needed, logs status and register
     * changes per address, dispenses one batch when ready, then checks hopper state and sleeps 200
     * ms. Any error other than an interrupt tears the connection down and forces a fresh init on
     * the next pass.
     */
    @Override
    public void run() {
        log.info("Thread start");
        log.info("Port: " + port.getName());
        log.info("Params: " + port.getParams());
        log.info("Driver: ccTalk/Payout/SCH2");

        // This buffer is reused for every dispense and refilled with fresh random bytes each time.
        byte[] rng = new byte[8];
        // Store the last status and registers seen per address, so only changes are logged. Both
        // are cleared after an error, so the next good pass logs everything again.
        Map<Integer, byte[]> registers = new HashMap<Integer, byte[]>();
        Map<Integer, HopperStatus> states = new HashMap<Integer, HopperStatus>();
        int ioError = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (!inited) {
                        init();
                    }
                    for (int hId : addresses) {
                        HopperApi ha = api.getHopperApi(hId);
                        HopperStatus hs = ha.requestHopperStatus();
                        HopperStatus lastHs = states.get(hId);
                        if (lastHs == null || !lastHs.equals(hs)) {
                            log.info("Change status on hopper: " + hId);
                            log.info("  " + hs);
                            states.put(hId, hs);
                        }
                        byte[] reg = ha.testHopper();
                        byte[] lastReg = registers.get(hId);
                        if (lastReg == null || !Arrays.equals(reg, lastReg)) {
                            log.info("Change hopper registers: " + hId);
                            ha.printHopperRegisters(reg);
                            registers.put(hId, reg);
                        }
                    }
                    // The hopper at address 3 gates new work: a batch starts only when it reports
                    // zero coins remaining and the queue holds requests.
                    HopperStatus hs = api.getHopperApi(3).requestHopperStatus();
                    if (hs.getPayoutCoinsRemaining() == 0 && !queue.isEmpty()) {
                        List<Request> batch;
                        // The copy is taken under the monitor so the dispense loop can walk a
                        // stable list without holding the lock. Meanwhile payout and clear can
                        // still enter and report busy.
                        synchronized (this) {
                            batch = new LinkedList<Request>(queue);
                        }
                        // Tracks coins paid per cash unit across the whole batch, so progress
                        // reports are running totals over all requests, not per hopper.
                        Map<CashUnit, Integer> disp = new HashMap<CashUnit, Integer>();
                        try {
                            for (Request req : batch) {
                                log.info("Process request: " + req);
                                HopperApi ha = api.getHopperApi(req.getHopperId());
                                // Every request runs the same sequence: reset, enable, pump random
                                // bytes, fetch the cipher key, then dispense with that key. The
                                // key is requested after the pump and passed to the dispense
                                // command.
                                ha.resetDevice();
                                ha.enableHopper(true);

                                rnd.nextBytes(rng);
                                ha.pumpRNG(rng);
                                byte[] key = ha.requestCipherKey();
                                log.info("Dispence coins: " + req);
                                int eventId = ha.dispenseHopperCoins(key, req.getCount());
                                log.info("EventId: " + eventId);
                                HopperStatus ds = null;
                                // Polls every 500 ms while coins remain and reports the count paid
                                // so far. The status that ends the loop is recorded once more
                                // below, so the final count is not lost.
                                while ((ds = ha.requestHopperStatus()).
                                        getPayoutCoinsRemaining() > 0) {
                                    log.info("Status: " + ds);
                                    disp.put(req.getCashUnit(), ds.getCoinsPaid());
                                    onProcess(disp, req.getListener());
                                    Thread.sleep(500);
                                }
                                log.info("Status: " + ds);
                                disp.put(req.getCashUnit(), ds.getCoinsPaid());
                                onProcess(disp, req.getListener());
                                ha.enableHopper(false);
                            }
                        } catch(Exception ex) {
                            log.error("Error on process payout", ex);
                            if (ex instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            }
                        } finally {
                            // Runs on success and failure alike, reporting whatever was counted to
                            // the first request's listener. All requests in a batch come from one
                            // payout or clear call, since those only queue when the queue is
                            // empty, so they share that listener. The batch is never empty here
                            // because only this thread clears the queue.
                            onComplete(disp, batch.get(0).getListener(),
                                    batch.get(0).isSub());
                            synchronized (this) {
                                // Clearing the queue here is what lets later payout and clear
                                // calls be accepted.
                                queue.clear();
                            }
                        }
                    }
                    // A completed pass resets the count of consecutive errors.
                    ioError = 0;
                    processState();
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    throw ex;
                } catch (Exception ex) {
                    // Any other error closes the port, waits a second and forces init on the next
                    // pass.
                    log.error("I/O error", ex);
                    api.close();
                    Thread.sleep(1000);
                    inited = false;
                    registers.clear();
                    states.clear();
                    // The counter stops at 5, so onState(2) fires at most once per run of
                    // failures, on the third in a row. For example, five failures give counts 1,
                    // 2, 3, 4, 5, and only the third sends the notification.
                    if(ioError < 5) {
                        ioError++;
                    }
                    if(ioError == 3) {
                        stateListener.onState(2);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        log.info("Thread stop");
    }

    /**
     * Reads the first register byte of the hopper at address 3. If bit value 32 or 8 is set, it
     * reports state 3, resets the hopper and blocks the run loop for 10 seconds; otherwise it
     * reports state 0. It runs after every successful pass, whether or not a batch was dispensed.
     */
    private void processState() throws IOException, NakException,
            BusyException, InterruptedException {
        //TODO: Обработать не отключение хопепра, а определение что он спешно работает
        HopperApi ha = api.getHopperApi(3);
        byte[] data = ha.testHopper();
        int s0 = ByteUtils.toByte(data[0]);
        if ((s0 & 32) > 0) {
            stateListener.onState(3);
            ha.resetDevice();
            Thread.sleep(10000);
        } else if ((s0 & 8) > 0) {
            stateListener.onState(3);
            ha.resetDevice();
            Thread.sleep(10000);
        } else {
            stateListener.onState(0);
        }
    }

    /**
     * Adds up nominal times coins paid over every unit in the map and passes the basic sum to the
     * listener. With 3 coins of nominal 10 and 2 of nominal 5 recorded, the Sum is 40 before
     * getBasicSum.
     */
    private void onProcess(Map<CashUnit, Integer> dispenced,
            DispenseListener listener) {
        log.info("Payout process: " + dispenced);
        Sum s = new Sum();
        for(CashUnit cu : dispenced.keySet()) {
            s = s.add(cu.getNominal().mul(dispenced.get(cu)));
        }
        log.info("Notify sum: " + s);
        listener.onProcess(s.getBasicSum());
    }

    /**
     * Converts the paid counts into a Keeper and hands it to the listener. The coins are then
     * subtracted from the cash box only when the listener asks for it.
     */
    private void onComplete(Map<CashUnit, Integer> dispenced,
            DispenseListener listener, boolean sub) {
        log.info("Payout complete: " + dispenced);
        Keeper kp = new Keeper();
        for(CashUnit cu : dispenced.keySet()) {
            kp.addCash(cu, dispenced.get(cu));
        }
        listener.onResult(kp);
        if(listener.isNeedSub()) {
            box.sub(kp);
        }
        listener = null;
    }

    /**
     * Opens the port, finds the hoppers, reports device identity, puts each hopper in a known
     * state and loads the coin map. run calls it whenever inited is false.
     */
    synchronized private void init() throws IOException, InterruptedException,
            NakException, BusyException {
        api.open();
        addresses = api.addressPoll();
        // Retries the poll up to ten more times, a second apart, while it returns null or nothing.
        for (int i = 0; i < 10; i++) {
            if (addresses == null || addresses.length == 0) {
                Thread.sleep(1000);
                addresses = api.addressPoll();
            } else {
                break;
            }
        }

        // Only null aborts here; an empty array after the retries is accepted and leaves no
        // addresses to poll.
        if (addresses == null) {
            throw new IOException("Device go out");
        }

        DeviceInfo di = new DeviceInfo(DeviceType.SCH2Hopper);
        di.setPort(SerialFmt.format(port));
        log.info("Address poll: " + ByteUtils.bytesToHexSpaced(addresses));
        String productCode = api.requestProductCode();
        String manufacterId = api.requestManufacterId();
        String equipmentCategory = api.requestEquipmentCategoryId();
        String buildCode = api.requestBuildCode();
        log.info("Product code: " + productCode);
        log.info("Equipment category: " + equipmentCategory);
        log.info("Manufacter: " + manufacterId);
        log.info("Build code: " + buildCode);

        CorePlusApi cApi = api.getCorePlusApi();
        int serial = cApi.requestSerialNumber();
        String firmware = cApi.requestSoftwareRevision();
        log.info("Serial number: " + serial);
        log.info("Software revision: " + firmware);

        di.setVendor(manufacterId);
        di.setModel(productCode + "/" + equipmentCategory);
        di.setSerial(Integer.toString(serial));
        di.setFirmware(firmware);
        // Device info reaches the listener on every init that gets this far, so each reconnect
        // reports it again.
        infoListener.onDeviceInfo(di);

        // Set before per-hopper setup. If that setup throws, run's error handler clears the flag
        // and init is retried.
        inited = true;

        log.info("Current states:");
        // Each address is disabled, emergency-stopped, given the same variable set and reset, so
        // every hopper stays disabled until a request enables it.
        for (byte a : addresses) {
            log.info("Line " + a);
            HopperApi ha = api.getHopperApi(a);
            log.info("  Variable set: " + ha.requestVariableSet());
            ha.enableHopper(false);
            log.info("  Emergency stop: " + ha.emergencyStop());
            ha.modifyVarialbeSet(50, 0, 30, false);
            ha.resetDevice();
        }

        log.info("Load hopper coins");
        // Each line of the coin file needs three space-separated fields: a key for CashFactory, a
        // digits-only nominal and a digits-only hopper address. For example, fields K, 10 and 3
        // map the coin unit with nominal 10 from factory K to hopper 3. Lines of any other shape,
        // or whose nominal matches no coin unit, are skipped.
        try {
            List<String> lines = FileUtils.readLines(
                    new File(PathUtils.getAppHome() + "/resources/payout/hopper"));
            // The map is replaced only after the file has been read, so a read failure keeps the
            // previous map, or null on first start. A digits-only field too large for int makes
            // parseInt throw NumberFormatException; this catch does not take it, so it reaches
            // run's error handler.
            boxUnits = new HashMap<CashUnit, Integer>();
            for (String str : lines) {
                String paths[] = str.split(" ");
                if (paths.length != 3 || !paths[1].matches("^\\d+$") || 
                        !paths[2].matches("^\\d+$")) {
                    continue;
                }
                CashFactory cf = CashFactory.getInstance(paths[0]);
                CashUnit cu = cf
                        .getCoinUnitByNominal(new Sum(Integer.parseInt(paths[1])));
                if (cu != null) {
                    log.info("Added " + cu + "->" + paths[2]);
                    boxUnits.put(cu, Integer.parseInt(paths[2]));
                    log.info("  Current count: " + 
                            box.getKeeper().getCashUnits().get(cu));
                }
            }
            log.info("Final result: " + boxUnits);
        } catch (IOException ex) {
            log.error(ex);
        }
    }
    
    @Override
    public void flowDownCoins(Keeper target, DispenseListener listener) 
            throws HopperException, IOException {
    }

    @Override
    public boolean isFlowDownSupported() {
        return false;
    }
}
