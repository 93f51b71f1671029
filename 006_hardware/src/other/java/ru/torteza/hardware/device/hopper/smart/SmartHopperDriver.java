/*
 * Drives a coin hopper over an encrypted SSP link. A background loop (run) opens and initialises
 * the device, keeps its enable state applied and polls it every 200 ms. The synchronized
 * operations (payout, clear, flowDownCoins) adjust the device's coin counters, issue a payout or
 * float command and store the caller's DispenseListener in dl. Poll events report progress through
 * notifySum and completion through notifyFinish, which diffs a per-coin count snapshot taken
 * before the command against a fresh read and hands the resulting Keeper to that listener. The
 * setup field doubles as the connection flag: while it is null, the loop re-initialises and the
 * operations report an error at once.
 */
package ru.torteza.hardware.device.hopper.smart;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.session.Session;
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
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.hardware.device.hopper.PayoutManager;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.algorithm.Denomination;
import ru.torteza.hardware.device.hopper.algorithm.GreedyAlgorithmCalculatorMX;
import ru.torteza.hardware.device.hopper.algorithm.PayoutCalculator;
import ru.torteza.hardware.proto.essp.Banknote;
import ru.torteza.hardware.proto.essp.CashBoxPayout;
import ru.torteza.hardware.proto.essp.HopperSetup;
import ru.torteza.hardware.proto.essp.IncompleteSum;
import ru.torteza.hardware.proto.essp.Payout;
import ru.torteza.hardware.proto.essp.Result;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.hardware.proto.essp.SSPUtils;
import ru.torteza.hardware.proto.essp.SmartHopperApi;
import ru.torteza.hardware.proto.essp.eSSPException;
import ru.torteza.hardware.proto.essp.eSSPLayer;
import ru.torteza.hardware.proto.essp.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class SmartHopperDriver extends BaseHopper {

    /**
     * Protocol version sent by setHostProtocol during init and also passed to SSPUtils when coin
     * lists are parsed out of poll events, so both must agree.
     */
    private static final int PROTO = 6;
    private SerialPort port;
    private CashBox box, flowDownBox;
    private PayoutManager pm;
    private DeviceInfoListener deviceInfoListener;
    private PayoutCalculator pc;
    /**
     * Null until initDevice reads the device setup, and reset to null by run on any I/O or eSSP
     * error; every public operation checks it before talking to the device.
     */
    private HopperSetup setup;
    private Logger log;
    private SSPApi api;
    private SmartHopperApi eApi;
    private boolean enable;
    /**
     * Consecutive failed loop passes; reset after each successful poll and sleep, so it only grows
     * while errors follow each other.
     */
    private int ioErrorCount;
    /**
     * Payload of the previous poll; an identical payload is ignored so the same events are not
     * handled twice.
     */
    private byte[] lastData = null;
    /**
     * Listener of the operation in progress, written by the synchronized operations and read by
     * the poll thread, hence volatile; it is cleared once a finish or error has been delivered.
     */
    private volatile DispenseListener dl;
    /**
     * Per-coin counts from the latest printContent call; notifyFinish keeps the previous map as
     * the "before" state of a dispense.
     */
    private Map<Banknote, Integer> counts;

    private HopperStateListener stateListener;

    public SmartHopperDriver(SerialPort port, CashBox box,
            CashBox flowDownBox, PayoutManager pm, DeviceInfoListener deviceInfoListener,
            HopperStateListener stateListener) {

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
        this.box = box;
        this.flowDownBox = flowDownBox;
        this.pm = pm;
        this.deviceInfoListener = deviceInfoListener;
        this.stateListener = stateListener;
        log = Logger.getLogger("payout");
        api = new SSPApi(port, 0x10, log);
        enable=true;
        pc = new GreedyAlgorithmCalculatorMX(40);
    }

    /**
     * Empties the hopper for the coins listed in keeper: dest 1 pays out exactly those counts, any
     * other dest floats every listed denomination down to zero. The result arrives later through
     * poll and notifyFinish, not from this call.
     */
    @Override
    public synchronized void clear(DispenseListener listener, int dest, Keeper keeper) throws HopperException, IOException {
        if (listener == null) {
            throw new HopperException("Listener is not set");
        }
        // Setup is read once into a local so that a reset of the field by the poll thread's error
        // handling cannot turn it null halfway through the method.
        HopperSetup currSetup = setup;
        if (currSetup == null) {
            log.info("No connection to hopper");
            listener.onError();
            return;
        }
        log.info("Box: " + keeper);
        log.info("Clear hopper through top slot");
        List<Payout> pos = new LinkedList<>();

        log.info("Add units");
        Map<CashUnit, Integer> units = keeper.getCashUnits();
        // Raises the device's stored count of each coin to at least the requested number, so the
        // device accepts a payout of that many even if its own counter is lower.
        for (CashUnit cu : units.keySet()) {
            Banknote coin = new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode());
            int needs = units.get(cu);
            if (needs > 0) {
                Result<Integer> pr = eApi.getCoinAmount(coin);
                if (!pr.isOk()) {
                    throw new HopperException("Error on get coin amount: " + m.get(pr));
                }
                // For example, needs 12 and the device reports 9: setCoinAmount is called with 3,
                // which the code treats as adding to the stored count.
                if (needs > pr.getData()) {
                    log.info("Add " + coin + "->" + (needs - pr.getData()));
                    int i = eApi.setCoinAmount(coin, needs - pr.getData());
                    if (i != 0xF0) {
                        throw new HopperException("Error on set options: " + m.get(i));
                    }
                }
                // Units with a zero or negative requested count are left out of the command
                // entirely.
                pos.add(new Payout(new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode()), needs));
            }
        }

        // Refreshes counts, the "before" snapshot that notifyFinish compares against.
        printContent();

        // Sets bits 0, 1 and 2 (value 7); the same value is sent before every payout and float in
        // this class, while initDevice sends bits 0 and 2 only.
        int res = eApi.setOptions(1 | 1 << 1 | 1 << 2);
        if (res != 0xF0) {
            throw new HopperException("Error on set opetion: " + m.get(res));
        }

        Result<Integer> result;
        // Only dest 1 leads to a payout of the listed counts; every other value floats instead.
        if (dest == 1) {
            result = eApi.payoutByDenomination(88, pos);
        } else {
            // A float target of zero for every listed denomination asks the device to remove all
            // of those coins.
            List<Payout> pos2 = new LinkedList<>();
            for (Payout po : pos) {
                pos2.add(new Payout(po.getCoin(), 0));
            }

            result = eApi.floatByDenomination(88, pos2);
        }

        if (!result.isOk()) {
            throw new HopperException("Error: " + m.get(result) + ", cause: " + m.getPayoutCause(result.getData()));
        }
        // The listener is stored only once the command has been accepted; if any step throws, no
        // listener is registered and later poll events report to nobody.
        dl = listener;
    }

    @Override
    public synchronized void add(MoneyUnit mu, int count) {

    }

    @Override
    public Keeper getKeeper() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Plans the coins for the whole sum only to let the PayoutManager approve or refuse it; the
     * actual dispensing is done by _payout, either in one go or in steps of at most 1000 chained
     * through SplitPayoutListener.
     */
    @Override
    public synchronized void payout(PayoutOperation payoutOperation) throws HopperException, IOException {
        Map<Denomination, Integer> presence = new HashMap<>();
        for (CashUnit cu : box.getKeeper().getCashUnits().keySet()) {
            Integer count = box.getKeeper().getCashUnits().get(cu);
            if (count != null && count > 0) {
                presence.put(new Denomination(1, cu.getNominal().getBasicSum(), cu), count);
            }
        }
        // The plan maps each denomination built from the box contents to a count; it is converted
        // back to cash units because canGive works on units.
        Map<Denomination, Integer> po = pc.calculate(presence, payoutOperation.getSumPayout());
        Map<CashUnit, Integer> units = new HashMap<>();

        for (Denomination dn : po.keySet()) {
            units.put((CashUnit) dn.getObject(), po.get(dn));
        }
        log.info("Check the possibility of payout");
        if (pm.canGive(units, payoutOperation.getSumPayout(), payoutOperation.getSumInput())) {
            log.info("Payout allowed");
            if (SystemProp.isSmartHopperSplit()) {
                // pay out in portions of at most 1000 per step
                int sum = Math.min(payoutOperation.getSumPayout(), 10 * 100);
                // For example, a payout of 2500 starts with a step of min(2500, 1000) = 1000;
                // SplitPayoutListener requests the remaining steps of 1000 and 500 as each one
                // finishes.
                _payout(new PayoutOperation(sum,
                        payoutOperation.getSumInput(),
                        new SplitPayoutListener(payoutOperation)));
            } else {
                _payout(payoutOperation);
            }
        } else {
            // A refused payout is reported as a finished dispense of nothing: progress 0 and an
            // empty Keeper.
            log.info("Payout is not allowed");
            payoutOperation.getListener().onProcess(0);
            payoutOperation.getListener().onResult(new Keeper());
        }
    }

    /**
     * Performs one payout step: plans coins from the current box contents, brings the device
     * counters up to the plan, snapshots counts, sends the payout command and registers the
     * listener.
     */
    private synchronized void _payout(PayoutOperation payoutOperation) throws HopperException, IOException {
        log.info("--------");
        log.info("Payout, sum=" + payoutOperation.getSumPayout());
        // Acknowledges any pending device event before the new command; the reply is only logged.
        log.info("Event ack: " + asStr(eApi.eventAsk()));
        HopperSetup currSetup = setup;
        if (currSetup == null) {
            log.info("No connection to hopper");
            payoutOperation.getListener().onError();
            return;
        }
        log.info("Box: " + box.getKeeper());

        // Presence is rebuilt from the box on every call, so in split mode each step plans against
        // the contents left after the previous step (box.sub in notifyFinish reduces them when the
        // listener asks for it).
        Map<Denomination, Integer> presence = new HashMap<>();
        for (CashUnit cu : box.getKeeper().getCashUnits().keySet()) {
            Integer count = box.getKeeper().getCashUnits().get(cu);
            if (count != null && count > 0) {
                presence.put(new Denomination(1, cu.getNominal().getBasicSum(), cu), count);
            }
        }
        log.info("Presence: " + presence);
        Map<Denomination, Integer> po = pc.calculate(presence, payoutOperation.getSumPayout());
        log.info("Payout set: " + po);
        List<Payout> pos = new LinkedList<>();
        Map<CashUnit, Integer> units = new HashMap<>();

        for (Denomination dn : po.keySet()) {
            units.put((CashUnit) dn.getObject(), po.get(dn));
            // Each planned denomination becomes one payout entry with the main country code from
            // the device setup.
            pos.add(new Payout(new Banknote(dn.getNominal(), currSetup.getMainCountryCode()), po.get(dn)));
        }

        log.info("Add units");
        // Same raising of the device counters as in clear, so the device's own count never blocks
        // the planned number of coins.
        for (CashUnit cu : units.keySet()) {
            Banknote coin = new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode());
            int needs = units.get(cu);
            Result<Integer> pr = eApi.getCoinAmount(coin);
            if (!pr.isOk()) {
                throw new HopperException("Error on get coin amount: " + m.get(pr));
            }
            if (needs > pr.getData()) {
                log.info("Add " + coin + "->" + (needs - pr.getData()));
                int i = eApi.setCoinAmount(coin, needs - pr.getData());
                if (i != 0xF0) {
                    throw new HopperException("Error on set options: " + m.get(i));
                }
                log.info("Successfully added");
            }
        }
        // Refreshes counts, the "before" snapshot that notifyFinish compares against.
        printContent();

        log.info("Payout counts: " + po);

        int res = eApi.setOptions(1 | 1 << 1 | 1 << 2);
        if (res != 0xF0) {
            throw new HopperException("Error on set options: " + m.get(res));
        }
        // The device is enabled again just before paying, whatever the current enable field says;
        // the reply is only logged.
        log.info("Enable device before payout, result: " + asStr(api.enable()));
        log.info("coins=" + pos);
        Result<Integer> result = eApi.payoutByDenomination(88, pos);
        if (!result.isOk()) {
            throw new HopperException("Error: " + m.get(result) + ", cause: " + m.getPayoutCause(result.getData()));
        }
        // onPayoutNominals reports the planned units as soon as the command is accepted, before
        // any coin is counted as dispensed.
        dl = payoutOperation.getListener();
        dl.onPayoutNominals(units);
    }

    /**
     * Device loop: connects when setup is null, pushes the enable state when it changes, polls,
     * and on errors closes the port so the next pass starts a fresh initialisation. It runs until
     * the thread is interrupted.
     */
    @Override
    public void run() {
        log.info("Thread start");
        // Null forces the enable or disable command to be sent on the first pass and again after
        // every reconnect.
        Boolean lastEnable=null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (setup == null) {
                        initDevice();
                    }
                    if (lastEnable == null || lastEnable != enable) {
                        lastEnable = enable;
                        if (enable) {
                            log.info("Enable device, result: " + asStr(api.enable()));
                        } else {
                            log.info("Disable device, result: " + asStr(api.disable()));
                        }
                    }
                    poll();
                    // The error counter is reset only after a full successful pass including the
                    // sleep.
                    Thread.sleep(200);
                    ioErrorCount = 0;
                } catch (IOException ex) {
                    notifyError();
                    log.error("I/O Error", ex);
                    port.close();
                    setup = null;
                    lastEnable = null;
                    ioErrorCount++;
                    // Equality means state 2 is reported once, on the third consecutive failure,
                    // and not on every later one of the same streak.
                    if (ioErrorCount == 3) {
                        processState(2);
                    }
                    Thread.sleep(500);
                } catch (eSSPException ex) {
                    log.error("Essp error", ex);
                    port.close();
                    setup = null;
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Thread stop");
    }

    /**
     * Reads one batch of device events and dispatches each: progress events call notifySum,
     * completion events call notifyFinish, and some events are acknowledged with eventAsk. It
     * finally reports state 3 if a jam was seen, otherwise 0.
     */
    private synchronized void poll() throws IOException {
        // Is set only by the jam event of the current batch, so state 0 is reported again on the
        // next poll without a jam.
        boolean jamm = false;
        Result<byte[]> res = eApi.pollWithAck();
        if (res.getError() == 0xF0) {
            byte[] data = res.getData();
            // Empty, missing or repeated payloads are skipped, but processState still runs at the
            // end.
            if (data != null && data.length > 0 && !Arrays.equals(data, lastData)) {
                lastData = data;
                // Events are packed back to back: a code byte, then for coin-list events a count
                // byte and 7 bytes per entry, so each case advances i past its own data and the
                // loop's i++ moves onto the next code.
                for (int i = 0; i < data.length; i++) {
                    switch (data[i] & 0xFF) {
                        case 0x81:
                            log.info("Lid open");
                            break;
                        case 0x82:
                            log.info("Lid closed");
                            break;
                        case 0xB2:
                            log.info("Low payout level");
                            break;
                        // Progress is reported as the nominal field of the first parsed entry.
                        case 0xB3: {
                            List<Banknote> coins = SSPUtils.convertToCoins(data, i, PROTO);
                            log.info("Smart empting " + coins);
                            notifySum(coins.get(0).getNominal());
                            // For example, with code at index 4 and count byte 2, i becomes 4 + 14
                            // + 1 = 19 and the loop moves to 20, which is the first byte after the
                            // code, the count and two 7-byte entries.
                            i += 7 * data[i + 1] + 1;
                            break;
                        }
                        // Completion events end the listener's operation through notifyFinish
                        // after acknowledging the event.
                        case 0xB4:
                            log.info("Smart empted " + SSPUtils.convertToCoins(data, i, PROTO));
                            i += 7 * data[i + 1] + 1;
                            log.info("Confirm, result" + asStr(eApi.eventAsk()));
                            notifyFinish();
                            break;
                        // This event carries no coin data, so progress 0 is reported and i is not
                        // advanced.
                        case 0xC2:
                            log.info("Empting");
                            notifySum(0);
                            break;
                        case 0xC3:
                            log.info("Emptied");
                            notifyFinish();
                            break;
                        case 0xC4:
                            jamm = true;
                            log.info("Coin mechanism jammed");
                            break;
                        case 0xC5:
                            log.info("Coin mechanism return active");
                            break;
                        case 0xD2: {
                            List<Banknote> coins = SSPUtils.convertToCoins(data, i, PROTO);
                            log.info("Dispened " + coins);
                            i += 7 * data[i + 1] + 1;
                            log.info("Confirm, result: " + asStr(eApi.eventAsk()));
                            notifyFinish();
                            break;
                        }
                        case 0xD5:
                            log.info("Jammes " + SSPUtils.convertToCoins(data, i, PROTO));
                            i += 7 * data[i + 1] + 1;
                            break;
                        case 0xD6:
                            log.info("Halted " + SSPUtils.convertToCoins(data, i, PROTO));
                            i += 7 * data[i + 1] + 1;
                            notifyFinish();
                            break;
                        case 0xD7: {
                            List<Banknote> coins = SSPUtils.convertToCoins(data, i, PROTO);
                            log.info("Floating " + SSPUtils.convertToCoins(data, i, PROTO));
                            i += 7 * data[i + 1] + 1;
                            notifySum(coins.get(0).getNominal());
                            break;
                        }
                        case 0xD8:
                            log.info("Floated " + SSPUtils.convertToCoins(data, i, PROTO));
                            i += 7 * data[i + 1] + 1;
                            log.info("Confirm, result: " + asStr(eApi.eventAsk()));
                            notifyFinish();
                            break;
                        case 0xD9: {
                            List<Banknote> coins = SSPUtils.convertToCoins(data, i, PROTO);
                            log.info("Timeout " + coins);
                            i += 7 * data[i + 1] + 1;
                            log.info("Confirm, result: " + asStr(eApi.eventAsk()));
                            notifyFinish();
                            break;
                        }
                        case 0xDA: {
                            List<Banknote> coins = SSPUtils.convertToCoins(data, i, PROTO);
                            log.info("Dispensing " + coins);
                            i += 7 * data[i + 1] + 1;
                            notifySum(coins.get(0).getNominal());
                            break;
                        }
                        // Incomplete float and payout entries take 11 bytes each instead of 7.
                        case 0xDC:
                            log.info("Incomplete float " + SSPUtils.convertToSums(data, i));
                            // For example, a count of 2 advances i by 2 * 11 + 1 = 23, past the
                            // count byte and two entries.
                            i += 11 * data[i + 1] + 1;
                            log.info("Confirm, result: " + asStr(eApi.eventAsk()));
                            break;
                        case 0xDD: {
                            List<IncompleteSum> sums = SSPUtils.convertToSums(data, i);
                            log.info("Incomplete payout " + sums);
                            i += 11 * data[i + 1] + 1;
                            log.info("Confirm, result: " + asStr(eApi.eventAsk()));
                            break;
                        }
                        case 0xDE:
                            log.info("Cashbox paid " + SSPUtils.convertToCoins(data, i, PROTO));
                            i += 7 * data[i + 1] + 1;
                            break;
                        // A single coin entry without a count byte: the 7 bytes after the code are
                        // skipped.
                        case 0xDF:
                            log.info("Coin creadit " + SSPUtils.convertToCoin(data, i));
                            i += 7;
                            break;
                        case 0xE6:
                            log.info("Fraud attempt detected " + SSPUtils.convertToCoins(data, i, PROTO));
                            i += 7 * data[i + 1] + 1;
                            log.info("Confirm, result: " + asStr(eApi.eventAsk()));
                            notifyFinish();
                            break;
                        case 0xE8:
                            log.info("Slave disable");
                            break;
                        case 0xF1:
                            log.info("Slave reset");
                            break;
                        // The byte after the code is read as the failure cause and skipped; a
                        // calibration is started at once and the operation is finished.
                        case 0x83:
                            log.info("Calibration fail, cause: " + m.getCalibrationCause(data[i + 1]));
                            log.info("Do calibration, result: " + eApi.runCalibration());
                            i++;
                            notifyFinish();
                            break;
                        // An unknown code does not advance i, so its following bytes are read as
                        // further event codes.
                        default:
                            log.info("Unknown code, seq=" + ByteUtils.bytesToHexSpaced(data));
                    }

                }
            }
        } else {
            log.debug("Poll error: " + m.get(res));
        }
        // Reported after every poll, including failed or repeated ones.
        processState(jamm ? 3 : 0);
    }

    /**
     * Reads the device's count for every coin in the setup into a new counts map and logs the
     * total value.
     */
    private void printContent() throws IOException {
        log.info("Box content:");
        int total = 0;
        // The map is replaced even when setup is null, leaving counts empty; notifyFinish then
        // finds no "before" values and reports no coins.
        counts = new HashMap<>();
        HopperSetup currSetup = setup;
        if (currSetup == null) {
            log.info("No connection to hopper");
            return;
        }
        for (Banknote c : currSetup.getCoins()) {
            Result<Integer> res = eApi.getCoinAmount(c);
            log.info("    " + c.getNominal() + " " + c.getCountry() + ": " + asStr(res));
            if (res.isOk()) {
                // For example, 3 coins of nominal 10 and 2 of nominal 50 give a total of 30 + 100
                // = 130; coins whose read fails are left out of both the total and counts.
                total += c.getNominal() * res.getData();
                counts.put(c, res.getData());
            }
        }
        log.info("--------");
        log.info("    Total: " + total);
    }

    /**
     * Opens the port and builds the encrypted session in a fixed order: three syncs, host
     * protocol, encrypted layer, host protocol again, then the device setup. It then configures
     * every coin and reports device information; any failure leaves setup null so the loop
     * retries.
     */
    private synchronized void initDevice() throws IOException, eSSPException {
        log.info("Try to open port");
        port.open();
        log.info("Port is open");
        // Clearing setup first keeps operations refused until the setup read below succeeds.
        setup = null;
        log.info("Init device");
        log.info("Sync=" + asStr(api.sync()));
        log.info("Sync=" + asStr(api.sync()));
        log.info("Sync=" + asStr(api.sync()));
        log.info("Set host protocol to " + PROTO + ": " + asStr(api.setHostProtocol(PROTO)));
        log.info("Create encrypted layer");
        // eApi is replaced on every initialisation, so all encrypted calls after a reconnect use
        // the new layer.
        eSSPLayer layer = api.createEncryptedLayer(SSPApi.ITL_KEY);
        eApi = new SmartHopperApi(layer, 0x10, 0, log);
        log.info("Set host protocol to " + PROTO + ": " + asStr(api.setHostProtocol(PROTO)));
        log.info("Get device setup");
        Result<HopperSetup> ds = eApi.getDeviceSetup();
        // setup is stored before the coin configuration so that printContent, called below, can
        // read it.
        if (ds.getError() == 0xF0) {
            setup = ds.getData();
            log.info("    Unit type: " + m.getUnitName(setup.getUnitType()));
            log.info("    Firmware: " + setup.getFirmvare());
            log.info("    Main country code: " + setup.getMainCountryCode());
            log.info("    Proto: " + setup.getProto());
            log.info("    Coins:");
            for (Banknote c : setup.getCoins()) {
                log.info("        " + c.getNominal() + ", " + c.getCountry());
            }

            log.info("Set coin options: ");
            // Every coin gets the same routing value and an inhibit flag taken from the enable
            // field.
            for (Banknote c : setup.getCoins()) {
                log.info("    " + c.getNominal() + " " + c.getCountry());
                log.info("        Set routuing to payout: "
                        + asStr(eApi.setRouting(0, c)));
                log.info("        Unset inhibit: " + asStr(eApi.setCoinMechInhibits(c, enable)));
            }
            printContent();
            log.info("Get minimum payout: " + asStr(eApi.getMinimumPayout(setup.getMainCountryCode())));
            log.info("Set auto calibration: " + asStr(eApi.setCommandCalibration(0)));
            log.info("Halt payout: " + asStr(eApi.haltPayout()));
            
            log.info("Unset global inhibit: "
                    + asStr(eApi.setGlobalInhibit(true)));
            Result<Integer> ro = eApi.getOptions();
            if (ro.isOk()) {
                log.info("Options: " + ByteUtils.intToHexByte(ro.getData()));
            }
            
            log.info("Set options: "+asStr(eApi.setOptions(1|1<<2)));

            // Device information is published only after a successful setup read, once per
            // initialisation.
            DeviceInfo di = new DeviceInfo(DeviceType.SmartHopper);
            di.setPort(port.getName() + " " + port.getParams());
            di.setVendor("ITL");
            di.setModel(m.getUnitName(setup.getUnitType()));
            di.setFirmware(setup.getFirmvare());
            di.setInfo(setup.getMainCountryCode());
            di.setProto(Integer.toString(setup.getProto()));
            deviceInfoListener.onDeviceInfo(di);

        } else {
            // A failed setup read becomes an IOException, so run treats it like a link failure: it
            // closes the port, counts the error and retries.
            throw new IOException("Error: " + m.get(ds.getError()));
        }
    }

    private String asStr(int error) {
        return m.get(error);
    }

    /**
     * Renders a reply as its error text when the call failed, otherwise as its data; a success
     * without data falls back to the error text of the success code.
     */
    private String asStr(Result<Integer> res) {
        if (res.getError() != 0xF0) {
            return m.get(res.getError());
        }
        if (res.getData() != null) {
            return res.getData().toString();
        }
        return m.get(res.getError());
    }

    /**
     * Forwards progress to the current listener, if any; with no operation in progress, events are
     * only logged.
     */
    private void notifySum(int sum) {
        if (dl != null) {
            dl.onProcess(sum);
        }
    }

    /**
     * Logs the device's payout data, then, if an operation is in progress, works out which coins
     * left the hopper by comparing the counts snapshot from before the command with a fresh read,
     * and delivers them to the listener as a Keeper.
     */
    private void notifyFinish() throws IOException {
        log.info("Request payout data: ");
        Result<CashBoxPayout> rpo = eApi.cashboxPayoutData();
        if (rpo.isOk()) {
            for (Payout po : rpo.getData().getPayouts()) {
                log.info("  " + po.getCoin() + "->" + po.getCount());
            }
            log.info("Unvalidate coins: " + rpo.getData().getUnvalidateCount());
        } else {
            log.error(m.get(rpo));
        }

        // The payout data is logged even when no listener is waiting.
        if (dl == null) {
            return;
        }
        // The old map must be kept here because printContent below replaces counts with the
        // "after" values.
        Map<Banknote, Integer> first = counts;
        printContent();
        Keeper keeper = new Keeper();

        for (Banknote c : setup.getCoins()) {
            Integer before = first.get(c);
            Integer after = counts.get(c);
            if (before == null || after == null) {
                log.info("No count for " + c);
                continue;
            }
            // For example, 10 of a coin before and 7 after gives diff 3, so three units of that
            // nominal are added to the Keeper; a rise in count is ignored.
            int diff = before - after;
            if (diff > 0) {
                log.info("Dispensed " + diff + "->" + c);

                // Device coins are mapped back to cash units by nominal; a coin with no matching
                // unit is logged and left out of the result.
                CashUnit cu = CashFactory.getDefaultInstance().getCoinUnitByNominal(new Sum(c.getNominal()));
                if (cu != null) {
                    for (int i = 0; i < diff; i++) {
                        keeper.addCash(cu);
                    }
                } else {
                    log.info("Mapping not found: " + c);
                }
            }
        }

        // Only listeners that ask for it have the dispensed coins subtracted from the box.
        if (dl.isNeedSub()) {
            box.sub(keeper);
        }
        // dl is cleared before the callback, because a SplitPayoutListener may start the next step
        // from onResult, and that step stores its own listener in dl, which must not be wiped
        // afterwards.
        DispenseListener tdl = dl;
        dl = null;
        tdl.onResult(keeper);
    }

    /**
     * Floats the hopper down to the target: each unit in target is floated to min(target, box
     * count), and every unit that is in the box but not in target is floated to its box count.
     * Dispensed coins are credited to flowDownBox.
     */
    @Override
    public synchronized void flowDownCoins(Keeper target, DispenseListener listener) throws IOException, HopperException {
        log.info("Start flowdown with target " + target);
        HopperSetup currSetup = setup;
        if (currSetup == null) {
            log.info("No connection to hopper");
            listener.onError();
            return;
        }
        List<Payout> pos = new LinkedList<>();

        // Units of the target that are not in the box are skipped.
        for (CashUnit cu : target.getCashUnits().keySet()) {
            Integer t = target.getCashUnits().get(cu);
            Integer c = box.getKeeper().getCashUnits().get(cu);
            if (t != null && c != null) {
                pos.add(new Payout(new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode()),
                        Math.min(t, c)));
            }
        }
        // Units absent from the target get their full box count as the float level.
        for (CashUnit cu : box.getKeeper().getCashUnits().keySet()) {
            if (!target.getCashUnits().containsKey(cu)) {
                pos.add(new Payout(new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode()),
                        box.getKeeper().getCashUnits().get(cu)));
            }
        }

        // Each device counter is set to zero and then to the box count, making the device's stored
        // count equal to the box keeper before the float.
        for (CashUnit cu : box.getKeeper().getCashUnits().keySet()) {
            Banknote coin = new Banknote(cu.getNominal().getBasicSum(), currSetup.getMainCountryCode());
            int i = eApi.setCoinAmount(coin, 0);
            if (i != 0xF0) {
                throw new HopperException("Error on set options: " + m.get(i));
            }
            i = eApi.setCoinAmount(coin, box.getKeeper().getCashUnits().get(cu));
            if (i != 0xF0) {
                throw new HopperException("Error on set options: " + m.get(i));
            }
        }
        printContent();
        int res = eApi.setOptions(1 | 1 << 1 | 1 << 2);
        if (res != 0xF0) {
            throw new HopperException("Error on set options: " + m.get(res));
        }

        // The same fixed value as in clear is passed with the float command.
        Result<Integer> result = eApi.floatByDenomination(88, pos);
        if (!result.isOk()) {
            throw new HopperException("Error: " + m.get(result) + ", cause: " + m.getPayoutCause(result.getData()));
        }
        // Wrapping the caller's listener makes the result also reach flowDownBox.
        dl = new FlowDownDispenseListener(listener);
    }

    @Override
    public boolean isFlowDownSupported() {
        return true;
    }

    /**
     * Status values sent from this class: 0 after a normal poll, 3 after a jam, 2 on the third
     * consecutive I/O error.
     */
    private void processState(int status) {
        if (stateListener != null) {
            stateListener.onState(status);
        }
    }

    /**
     * Ends the running operation with an error and drops the listener, so later poll events are
     * not delivered to it.
     */
    private void notifyError() {
        if (dl != null) {
            dl.onError();
            dl = null;
        }
    }

    /**
     * Passes progress and errors through unchanged and, on success, adds every dispensed unit to
     * flowDownBox before informing the wrapped listener.
     */
    private class FlowDownDispenseListener extends DispenseAdapter {

        private final DispenseListener dl;

        public FlowDownDispenseListener(DispenseListener dl) {
            this.dl = dl;
        }

        @Override
        public void onProcess(int sumDispensed) {
            log.info("Dispensed " + sumDispensed);
            dl.onProcess(sumDispensed);
        }

        @Override
        public void onResult(Keeper keeper) {
            log.info("Dispense result " + keeper);
            for (CashUnit cu : keeper.getCashUnits().keySet()) {
                flowDownBox.addCash(cu, keeper.getCashUnits().get(cu));
            }
            dl.onResult(keeper);
        }

        @Override
        public void onError() {
            dl.onError();
        }

    }

    /**
     * Chains payout steps of at most 1000 until the requested sum is reached or a step dispenses
     * nothing, accumulating all steps in one Keeper and reporting progress as a running total to
     * the original listener.
     */
    private class SplitPayoutListener extends DispenseAdapter {

        private final PayoutOperation operation;
        private final Keeper dispensed;
        /**
         * Units planned for the latest step; onError uses them to account for that step.
         */
        private Map<CashUnit, Integer> payoutNominals;

        public SplitPayoutListener(PayoutOperation operation) {
            this.operation = operation;
            dispensed = new Keeper();
        }

        /**
         * For example, with 1000 dispensed in earlier steps and 200 reported in the current one,
         * the caller sees 1200.
         */
        @Override
        public void onProcess(int sumDispensed) {
            operation.getListener().onProcess(dispensed.getSum().getBasicSum() + sumDispensed);
        }

        /**
         * Adds the step's coins to the total, then either starts another step or reports the total
         * as the final result.
         */
        @Override
        public void onResult(Keeper keeper) {
            log.info("Dispense result " + keeper);
            for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
                dispensed.addCash(e.getKey(), e.getValue());
            }
            log.info("Dispensed total " + dispensed);

            // A step that dispensed nothing ends the chain, so the loop cannot repeat forever on
            // an empty or blocked hopper.
            if (keeper.getSum().isEmpty()) {
                log.info("Dispense not possible " + dispensed);
                operation.getListener().onResult(dispensed);
                return;
            }
            // For example, requested 2500 with 2000 already dispensed: the next step asks for
            // min(500, 1000) = 500, passing this listener again so the chain continues.
            if (operation.getSumPayout() > dispensed.getSum().getBasicSum()) {
                try {
                    int sum = Math.min(operation.getSumPayout() - dispensed.getSum().getBasicSum(), 10 * 100);
                    _payout(new PayoutOperation(sum,
                            operation.getSumInput(), this));
                } catch (Exception ex) {
                    log.error(ex, ex);

                    operation.getListener().onResult(dispensed);
                }
            } else {
                operation.getListener().onResult(dispensed);
            }
        }

        /**
         * Adds the planned units of each step to the session's change record and flushes the
         * session as soon as the step's command is accepted.
         */
        @Override
        public void onPayoutNominals(Map<CashUnit, Integer> units) {
            payoutNominals = units;
            for (Iterator<Map.Entry<CashUnit, Integer>> it = units.entrySet().iterator(); it.hasNext();) {
                Map.Entry<CashUnit, Integer> entrySet = it.next();
                CashUnit cu = entrySet.getKey();
                Integer count = entrySet.getValue();
                Session.getInstance().getPack().getChange().addCash(cu, count);
            }
            Session.getInstance().flush();
        }

        /**
         * On error, the units planned for the latest step are added to the dispensed total, and
         * that total is delivered as a normal result rather than as an error.
         */
        @Override
        public void onError() {
            Map<CashUnit, Integer> units = payoutNominals;
            if (units != null) {
                for (Iterator<Map.Entry<CashUnit, Integer>> it = units.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<CashUnit, Integer> e = it.next();
                    dispensed.addCash(e.getKey(), e.getValue());
                }
            }

            operation.getListener().onResult(dispensed);
        }

    }

}
