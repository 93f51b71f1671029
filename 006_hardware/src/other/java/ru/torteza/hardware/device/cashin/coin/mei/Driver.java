/*
 * Drives a coin acceptor that also pays out from its tubes, through MeiMdbApi2, on one polling
 * thread. Each pass of run opens and reads the device after start or after an error, rewrites the
 * channel mask when the enable flag changes, carries out any pending payout, checks for an
 * accepted coin and, while acceptance is off, polls diagnostics; it then sleeps 100 ms. payout
 * only stores the request, and the run thread executes it. getCoinInfo fills the two channel
 * tables, which processChannels, processPoll and processPayout read. Any exception closes the API,
 * settles a pending payout and restarts initialisation one second later.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.MoneyUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.device.hopper.algorithm.Denomination;
import ru.torteza.hardware.device.hopper.algorithm.GreedyAlgorithmCalculator;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator implements IHopper {

    private final SerialPort port;
    private final MeiMdbApi2 api;
    private final DeviceInfo info;
    /**
     * Channel index (0..15) to coin unit; only channels with a nominal above zero appear.
     */
    private final Map<Integer, CashUnit> billTable;
    /**
     * Reverse lookup from a nominal's basic sum to its channel, used to turn payout denominations
     * back into tube indexes; if two channels share a nominal, the higher index wins.
     */
    private final Map<Integer, Integer> billTableMap;
    private final CashFactory cf;
    /**
     * Written by payout on the caller's thread and read and cleared by the run thread, hence
     * volatile.
     */
    private volatile PayoutOperation payoutOperation;
    private final GreedyAlgorithmCalculator pc;
    /**
     * Collects the coins dispensed for the current payout; it is reported when the payout finishes
     * or fails.
     */
    private Keeper payoutKeeper;
    private long lastDiagnostic;
    /**
     * Last diagnostic result, kept so a status is reported only when it changes.
     */
    private MdbResult<Status> lastStatus;

    public Driver (SerialPort port, String currency) {
        super ("coin");
        this.port = port;
        this.info = new DeviceInfo (DeviceType.MeiCF7000);
        info.setPort (port.getName ());
        this.api = new MeiMdbApi2 (port, log);
        this.billTable = new HashMap<> ();
        this.billTableMap = new HashMap<> ();
        this.cf = CashFactory.getInstance (currency);
        this.pc = new GreedyAlgorithmCalculator (20);
    }

    @Override
    public DeviceInfo getInfo () {
        return info;
    }

    @Override
    public void run () {
        log.info ("Start thread");
        log.info ("Device type: " + DeviceType.MeiCF7000);
        log.info ("Serial params: " + port.getParams ());
        boolean inited = false;
        // Null forces the channel mask to be written on the first pass and after every error.
        Boolean lastEnable = null;
        while (!Thread.currentThread ().isInterrupted ()) {
            try {
                if(!inited) {
                    getCoinInfo ();
                    inited = true;
                    notifyStatus (ValidatorStatus.Init);

                }
                if(lastEnable == null || lastEnable.booleanValue () != enable) {
                    lastEnable = enable;
                    if(enable) {
                        log.info ("Enable coin acceptor, modify inhibit status");
                        // Both branches make the same call because processChannels reads the
                        // enable flag itself.
                        processChannels ();
                        log.info ("Success");
                    } else {
                        log.info ("Disable coin acceptor");
                        processChannels ();
                        log.info ("Process channels done");
                    }
                }

                // Инициализовать возврат средств (если необходимо)
                processPayout ();

                // Проверить, не принята ли монета.
                processPoll (api.getAcceptStatus ());
                // При выключенном приеме раз в 2 секунды проверить диагностику.
                processDiagnostic ();
                ThreadUtil.sleep (100);
            } catch(Exception ex) {
                log.info ("I/O error", ex);
                // Clearing these makes the next pass reopen the device and rewrite the mask.
                inited = false;
                lastEnable = null;
                api.close ();
                // A pending payout is closed out here: it gets a partial result if coins were
                // counted, otherwise onError, so its listener is not left waiting.
                PayoutOperation po = payoutOperation;
                if(po != null) {
                    if(payoutKeeper != null && !payoutKeeper.getSum ().isEmpty ())
                        payoutOperation.getListener ().onResult (payoutKeeper);
                    else
                        payoutOperation.getListener ().onError ();
                    payoutOperation = null;
                    payoutKeeper = null;
                }
                ThreadUtil.sleep (1000);
                notifyStatus (ValidatorStatus.ConnectionError);
            }
        }
        log.info ("Disable coin acceptor");
        try {
            // Setting enable false first makes processChannels clear every channel bit.
            enable = false;
            processChannels ();
        } catch(IOException ex) {
            log.error ("Error on set disable", ex);
        }
        log.info ("Stop thread");
    }

    /**
     * Открыть порт, сбросить устройство, получить информацию о нем и таблицу номиналов монет.
     * 
     * @throws IOException
     */
    private void getCoinInfo () throws IOException {
        try {
            log.info ("Try to open port " + port.getName ());
            api.open ();
            log.info ("Disable channels");
            log.info ("Reset result: " + api.reset ());
            log.info ("Disable bill types: " + api.enableBillType (0, 0));
            MdbResult<MdbInfo2> ir = api.getInfo ();
            log.info ("Info: " + ir);
            info.setPort (port.getName ());
            MdbInfo2 mdbInfo = ir.getData ();
            if(mdbInfo != null) {
                info.setVendor (mdbInfo.getManufacturer ());
                info.setModel (mdbInfo.getModel ());
                info.setSerial (mdbInfo.getSerial ());
                info.setFirmware (mdbInfo.getSoftware ());
                info.setInfo ("Features: " + ByteUtils.toHex (mdbInfo.getFeatures ()));
            }
            log.info ("Get coin description:");
            // Tables are rebuilt on each initialisation so channels the device no longer reports
            // do not linger.
            billTable.clear ();
            billTableMap.clear ();
            MdbResult<Setup> res = api.getSetup ();
            log.info ("Setup: " + res);
            Setup setup = res.getData ();
            if(setup != null)
                for(int i = 0; i < 16; i++) {
                    int nominal = setup.getNominals ()[i];
                    if(nominal > 0) {
                        Sum s = new Sum (nominal);
                        billTable.put (i, cf.getCoinUnitByNominal (s));
                        billTableMap.put (s.getBasicSum (), i);
                    }
                }
            log.info ("Coin table: " + billTable);
        } catch(IOException ex) {
            log.error ("I/O error", ex);
            throw ex;
        }
    }

    /**
     * Выставить маску разрешенных каналов: канал разрешен, если хранилище допускает прием его номинала.
     */
    private void processChannels () throws IOException {
        log.info ("Modify channels");
        int res = 0;
        // Bit i is set for each permitted channel, e.g. channels 0 and 2 give 1 | 4 = 5; the mask
        // is sent with 0xFFFF as the second argument.
        for(Integer i : billTable.keySet ()) {
            CashUnit cu = billTable.get (i);
            if(enable && canStack (cu)) {
                res |= 1 << i;
                log.info ("Enable channel: " + i);
            } else
                log.info ("Disable channel: " + i);
        }
        log.info ("Result mask: " + res);
        int cmdRes = api.enableBillType (res, 0xFFFF);
        log.info ("Operation result: " + cmdRes);
    }

    boolean canStack (CashUnit cu) {
        // With no storage, or an unknown unit, the channel stays disabled.
        if(cashStorage == null || cu == null)
            return false;
        return cashStorage.cashPermit (cu);
    }

    // =================================================================================================================
    // Polling fom devices
    // =================================================================================================================
    private void processPoll (AcceptStatus st) {
        if(st != null) {
            // Only event types 0x50 (logged as tube) and 0x40 (logged as storage) count as an
            // accepted coin; a null status or any other type is ignored.
            if(st.getEventType () == 0x50 || st.getEventType () == 0x40) {
                log.info ("Coin add to " + (st.getEventType () == 0x50 ? "tube" : "storage"));
                CashUnit cu = billTable.get (st.getChannelId ());
                if(cu != null) {
                    log.info ("Get coin: " + cu);
                    // Сигнализировать, что пришла монета
                    notifyCash (cu);
                    // Listeners are told of the coin first; without a storage it is reported but
                    // not added.
                    if(cashStorage != null) {
                        cashStorage.addCash (cu);
                    } else
                        log.info("Сoin is not taken into account");
                } else
                    log.error ("Coin is not found by id=" + st.getChannelId ());
            }
        }
    }

    private void processPayout () throws IOException {
        if(payoutOperation != null) {
            // Tube i's count is paired with channel i's coin, so the greedy calculator only sees
            // denominations the device reported in setup.
            Map<Denomination, Integer> presence = new HashMap<> ();
            MdbResult<List<TubeStatus>> st = api.getTubeStatus ();
            log.info ("Tube status: " + st);
            List<TubeStatus> ts = st.getData ();
            if(ts != null)
                for(int i = 0; i < 16; i++) {
                    CashUnit cu = billTable.get (i);
                    if(cu != null)
                        presence.put (new Denomination (1, cu.getNominal ().getBasicSum ()), ts.get (i).getCount ());
                }
            log.info ("Presence: " + presence);
            Map<Denomination, Integer> po = pc.calculate (presence, payoutOperation.getSumPayout ());
            log.info ("Payout set: " + po);
            // A fresh keeper per operation; DispListener adds each dispensed batch into it.
            payoutKeeper = new Keeper ();
            for(Map.Entry<Denomination, Integer> e : po.entrySet ()) {
                Integer idx = billTableMap.get (e.getKey ().getNominal ());
                if(idx != null) {
                    dispenseFromTube (idx, e.getValue (), new DispListener (billTable.get (idx)));
                } else
                    log.error ("Unknown idx for " + e.getKey ());
            }
            log.info ("Dispensed " + payoutKeeper);
            // The result is what the tubes actually released, which can be less than the requested
            // sum.
            payoutOperation.getListener ().onResult (payoutKeeper);
            payoutKeeper = null;
            payoutOperation = null;
        }
    }

    /**
     * Binds one tube's coin unit to the running keeper: every reported batch is added and the new
     * running basic sum is passed to onProcess.
     */
    private class DispListener implements MdbDispenseListener {

        private final CashUnit cashUnit;

        public DispListener (CashUnit cashUnit) {
            this.cashUnit = cashUnit;
        }

        @Override
        public void onDispenseCoins (int dispensed) {
            payoutKeeper.addCash (cashUnit, dispensed);
            payoutOperation.getListener ().onProcess (payoutKeeper.getSum ().getBasicSum ());
        }
    }

    /**
     * Counts over 15 go out in portions, e.g. 32 as 15, 15 and 2; the loop stops early once a
     * portion returns fewer coins than asked.
     */
    private void dispenseFromTube (int tubeId, int require, MdbDispenseListener ds) throws IOException {
        if(require > 15) {
            log.info ("Start portioned dispensing");
            while (require > 0) {
                int step = require > 15 ? 15 : require;
                log.info ("Dispense step: " + step);
                int res = dispenseFromTubeWithLimit (tubeId, step, ds);
                log.info ("Dispensed: " + res);
                require -= step;
                if(res != step) {
                    log.info ("Dispensed count is not equals with required, break procedure");
                    break;
                }
            }
            log.info ("Done");
        } else
            dispenseFromTubeWithLimit (tubeId, require, ds);
    }

    /**
     * Выдать из указанного tube заданное количество монет (не более 15), вернуть количество фактически выданных.
     */
    private int dispenseFromTubeWithLimit (int tubeId, int require, MdbDispenseListener ds) throws IOException {
        int totalCount = 0;
        int emptyCount = 0;
        if(tubeId < 0 || tubeId > 15)
            throw new IllegalArgumentException ("TubeId must be in range 0..15, but has value =" + tubeId);
        if(require < 1 || require > 15)
            throw new IllegalArgumentException ("Count must be in range 1..15, but has value =" + require);
        log.info ("Process tube=" + tubeId + ", count=" + require);
        // Получить состояние tube.
        TubeStatus last = api.getTubeStatus ().getData ().get (tubeId);
        log.info ("    Tube status: " + last);
        int disp;
        if(last.getCount () > 0) {
            log.info ("    Try to dispense");
            // The dispense reply is only logged; coins are counted from drops in the tube count
            // instead.
            disp = api.dispense (tubeId, require);
            log.info ("    Dispense result: " + disp);
            // Опрашивать устройство во время выдачи и по изменению состояния tube фиксировать выданные монеты.
            for(int j = 0; j < 100; j++) {
                // Считать ответы опроса, отличные от 514; после двух таких завершить ожидание
                MdbResult<Integer> poll = api.poll ();
                if(poll.getData () == null || poll.getData ().intValue () != 514)
                    emptyCount++;
                TubeStatus curr = api.getTubeStatus ().getData ().get (tubeId);
                if(!curr.equals (last)) {
                    log.info ("    Tube status: " + curr);
                    // E.g. a count going from 20 to 17 adds 3 and reports 3 to the listener; a
                    // rise is recorded as the new baseline but not counted.
                    int diff = last.getCount () - curr.getCount ();
                    log.info ("    Dispensed: " + diff);
                    if(diff > 0) {
                        totalCount += diff;
                        ds.onDispenseCoins (diff);
                    }
                    last = curr;
                }
                // emptyCount is cumulative, not consecutive, so the wait ends at the second poll
                // whose data is null or not 514, and otherwise after 100 polls.
                if(emptyCount >= 2)
                    break;
            }
            return totalCount;
        } else {
            log.error ("Tube is empty, skip payout");
            return 0;
        }
    }

    @Override
    public void clear (DispenseListener listener, int destination, Keeper keeper) throws HopperException, IOException {
        log.info ("Ручное опустошение");
    }

    @Override
    public void add (MoneyUnit mu, int count) throws HopperException, IOException {
    }

    @Override
    public Keeper getKeeper () {
        return null;
    }

    @Override
    public void payout (PayoutOperation po) throws HopperException, IOException {
        // A null operation or listener is ignored without a callback; while another payout is
        // pending, the new one gets onError at once.
        if(po == null || po.getListener () == null)
            return;
        if(payoutOperation != null) {
            log.error ("Other payout operation in process");
            po.getListener ().onError ();
            return;
        }
        payoutOperation = po;
    }

    @Override
    public void flowDownCoins (Keeper target, DispenseListener listener) throws HopperException, IOException {
    }

    @Override
    public boolean isFlowDownSupported () {
        return false;
    }

    /**
     * Если прием выключен, проверять статус устройства каждые 2 секунды и сообщать об изменениях.
     * 
     * @throws IOException
     */
    private void processDiagnostic () throws IOException {
        if(!enable) {
            // Queried at most every 2000 ms; main code 0x15 with sub code 2 is reported as
            // StackOut and any other status as Ok, while a result with no data is stored without a
            // notification.
            if(System.currentTimeMillis () - lastDiagnostic > 2000) {
                lastDiagnostic = System.currentTimeMillis ();
                MdbResult<Status> res = api.diagnostic ();
                if(!res.equals (lastStatus)) {
                    log.info ("Status: " + res);
                    Status st = res.getData ();
                    if(st != null)
                        if(st.getMainCode () == 0x15 && st.getSubCode () == 2) {
                            notifyStatus (ValidatorStatus.StackOut);
                        } else
                            notifyStatus (ValidatorStatus.Ok);
                    lastStatus = res;
                }
            }
        }
    }
}
