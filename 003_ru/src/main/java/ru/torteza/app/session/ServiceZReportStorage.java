/*
 * Keeps running payment totals for a Z report and saves them with Java serialization to
 * servicezreport.obj in the terminal's data directory. getInstance loads one shared storage from
 * that file on first use; it holds one current snapshot plus a list of closed snapshots. Callers
 * feed the current snapshot through addZCashSum, mulZCashSum and addZCashlessSum, and each of
 * these rewrites the whole file. saveCurrentSnapshot then adds the period sums to cumulative
 * collection totals, archives the snapshot and starts a new one that carries only those totals
 * forward. Snapshots are non-static inner classes, so each is serialized with its enclosing
 * storage and writes through that storage.
 */
package ru.torteza.app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.system.util.FileUtil;

/**
 * The JAXB field mapping sits alongside Java serialization, but the load and save code in this
 * class uses only the object streams.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceZReportStorage", namespace = "http://soft-logic.ru")
public class ServiceZReportStorage implements Serializable  {
    static final long serialVersionUID = 5725861841002378133L;
    /**
     * The shared storage, null until the first getInstance call fills it from the file.
     */
    private static ServiceZReportStorage instance;
    /**
     * Closed snapshots in the order saveCurrentSnapshot appended them; clearAllSnapshots replaces
     * this with an empty list.
     */
    @XmlElementWrapper(name = "snapshots")
    @XmlElement(name = "snapshot")
    private LinkedList<ServiceZReportSnapshot> snapshots;
    /**
     * The snapshot that receives new amounts; the constructor creates it and saveCurrentSnapshot
     * replaces it.
     */
    @XmlAttribute(name = "currentSnapshot")
    private ServiceZReportSnapshot currentSnapshot;
    @XmlAttribute(name = "customTimeInterval")
    private long timeInterval = 0;
    @XmlAttribute(name = "timeSnapshot")
    private int timeSnapshot;
    /**
     * Shared by the storage and all its snapshots; readZReportData turns additivity off so these
     * entries do not also reach parent log4j appenders.
     */
    private final static Logger log = Logger.getLogger("print");
    public ServiceZReportStorage() {
        this.snapshots = new LinkedList<>();
        this.currentSnapshot = new ServiceZReportSnapshot();
        this.timeSnapshot = 0;
    }
    /**
     * Synchronized so that concurrent first calls read the file only once; the instance methods
     * below have no locking of their own.
     */
    public static synchronized ServiceZReportStorage getInstance() {
        if (instance == null)
            instance = readZReportData();
        return instance;
    }
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ServiceZReportSnapshot", namespace = "http://soft-logic.ru")
    public class ServiceZReportSnapshot implements Serializable{
        private final static long serialVersionUID = -7979951779213464156L;
        @XmlAttribute(name = "createdDate")
        private Date createdDate = new Date();
        @XmlAttribute(name = "cashKeeper")
        private Keeper cashKeeper;
        @XmlAttribute(name = "coinKeeper")
        private Keeper coinKeeper;
        @XmlAttribute(name = "cashboxallmc")
        private Sum cashBoxAllMoneyCollectionSum = new Sum(0);
        @XmlAttribute(name = "cashlessboxallmc")
        private Sum cashlessBoxAllMoneyCollectionSum = new Sum(0);
        @XmlAttribute(name = "coinhboxallmc")
        private Sum coinBoxAllMoneyCollectionSum = new Sum(0);
        @XmlAttribute(name = "zcashcount")
        private int zcashcount = 0;
        @XmlAttribute(name = "zcashsum")
        private Sum zcashsum = new Sum(0);
        @XmlAttribute(name = "zcashlesscount")
        private int zcashlesscount = 0;
        @XmlAttribute(name = "zcashlesssum")
        private Sum zcashlesssum = new Sum(0);
        @XmlAttribute(name = "zcoincount")
        private int zcoincount = 0;
        @XmlAttribute(name = "zcoinsum")
        private Sum zcoinsum = new Sum(0);
        @XmlAttribute(name = "zcoinunitcount")
        private int zcoinunitcount = 0;
        @XmlAttribute(name = "znoteunitcount")
        private int znoteunitcount = 0;

        /**
         * Starts from nothing: every cumulative total, period sum and counter is zero, and the
         * creation date is now.
         */
        public ServiceZReportSnapshot() {
            this.cashBoxAllMoneyCollectionSum = new Sum(0);
            this.cashlessBoxAllMoneyCollectionSum = new Sum(0);
            this.coinBoxAllMoneyCollectionSum = new Sum(0);
            this.createdDate = new Date();
            this.zcashsum = new Sum(0);
            this.zcashcount = 0;
            this.zcashlesssum = new Sum(0);
            this.zcashlesscount = 0;
            this.zcoinsum = new Sum(0);
            this.zcoincount = 0;
            this.zcoinunitcount = 0;
            this.znoteunitcount = 0;
        }
        /**
         * Used when a period is closed. It copies the three cumulative totals into new Sum objects
         * and zeroes every period value, so after a close the new snapshot starts with, for
         * example, cashbox total 700 and zcashsum 0. Keepers are not copied and stay null until
         * setCurrentMCSum is called.
         */
        public ServiceZReportSnapshot(ServiceZReportSnapshot oldSnap) {
            this.cashBoxAllMoneyCollectionSum = new Sum(oldSnap.getCashBoxAllMoneyCollectionSum());
            this.cashlessBoxAllMoneyCollectionSum = new Sum(oldSnap.getCashlessBoxAllMoneyCollectionSum());
            this.coinBoxAllMoneyCollectionSum = new Sum(oldSnap.getCoinBoxAllMoneyCollectionSum());
            this.createdDate = new Date();
            this.zcashsum = new Sum(0);
            this.zcashcount = 0;
            this.zcashlesssum = new Sum(0);
            this.zcashlesscount = 0;
            this.zcoinsum = new Sum(0);
            this.zcoincount = 0;
            this.zcoinunitcount = 0;
            this.znoteunitcount = 0;
        }

        public Keeper getCashKeeper() {
            return cashKeeper;
        }

        public Keeper getCoinKeeper() {
            return coinKeeper;
        }


        /**
         * Total taken in this period, e.g. notes 200 + cashless 150 + coins 30 = 380.
         */
        public Sum getAllCurrentSum(){
            return zcashsum.add(zcashlesssum).add(zcoinsum);
        }
        /**
         * Operations counted this period; mulZCashSum lowers amounts but never these counts.
         */
        public int getAllCurrentCount(){
            return zcoincount + zcashlesscount + zcashcount;
        }
        /**
         * Replaces a null total with a zero Sum before returning it, so saveAll and toMap can
         * always call add on the result; the other two cumulative getters do the same.
         */
        public Sum getCashBoxAllMoneyCollectionSum() {
            if(cashBoxAllMoneyCollectionSum == null) {
                this.cashBoxAllMoneyCollectionSum = new Sum(0);
            }
            return cashBoxAllMoneyCollectionSum;
        }

        public Sum getCashlessBoxAllMoneyCollectionSum() {
            if(cashlessBoxAllMoneyCollectionSum == null) {
                this.cashlessBoxAllMoneyCollectionSum = new Sum(0);
            }
            return cashlessBoxAllMoneyCollectionSum;
        }

        public Sum getCoinBoxAllMoneyCollectionSum() {
            if(coinBoxAllMoneyCollectionSum == null) {
                this.coinBoxAllMoneyCollectionSum = new Sum(0);
            }
            return coinBoxAllMoneyCollectionSum;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public void setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
        }

        /**
         * Stores only the keeper references; no sum or counter changes and nothing is written to
         * disk.
         */
        public void setCurrentMCSum(Keeper cashBoxKeeper, Keeper coinBoxKeeper){
            this.cashKeeper = cashBoxKeeper;
            this.coinKeeper = coinBoxKeeper;
        }

        /**
         * Adds each period sum to its cumulative total, e.g. cashbox 500 + zcashsum 200 = 700,
         * then writes the file. The period values are not reset here; saveCurrentSnapshot resets
         * them by creating a new snapshot. Exceptions are logged and swallowed.
         */
        public void saveAll(){
            try {
                this.cashlessBoxAllMoneyCollectionSum = getCashlessBoxAllMoneyCollectionSum().add(zcashlesssum);
                this.cashBoxAllMoneyCollectionSum = getCashBoxAllMoneyCollectionSum().add(zcashsum);
                this.coinBoxAllMoneyCollectionSum = getCoinBoxAllMoneyCollectionSum().add(zcoinsum);
                // This resolves to the enclosing storage's flushZReport, so the whole storage is
                // written, not just this snapshot.
                flushZReport();
            }catch (Exception ex){
                log.error(ex, ex);
            }
        }
        /**
         * For each unit in the keeper, nominal times count goes into the note or coin sum, and the
         * count goes into the matching unit counter; units of other types are skipped. A null
         * keeper or null unit map changes nothing and writes nothing.
         */
        public void addZCashSum(Keeper addedKeeper){
            if(addedKeeper != null && addedKeeper.getCashUnits()!= null) {
                boolean noteUsed = false;
                boolean coinUsed = false;
                for (CashUnit cu : addedKeeper.getCashUnits().keySet()) {
                    int count = addedKeeper.getCashUnits().get(cu);
                    Sum addedSum = new Sum(cu.getNominal().getSum() * count);
                    // unit type 3 counts as notes, 4 as coins
                    if (cu.getType() == 3) {
                        this.znoteunitcount += count;
                        noteUsed = true;
                        this.zcashsum = zcashsum.add(addedSum);
                    } else if (cu.getType() == 4) {
                        this.zcoinunitcount += count;
                        this.zcoinsum = this.zcoinsum.add(addedSum);
                        coinUsed = true;
                    }
                }
                // The whole keeper counts as one operation: a note operation if any note unit was
                // present, otherwise a coin operation. Example: 2 notes of 100 and 3 coins of 10
                // give zcashsum +200, zcoinsum +30, znoteunitcount +2, zcoinunitcount +3 and
                // zcashcount +1, with zcoincount unchanged.
                if(noteUsed){
                    this.zcashcount += 1;
                }else if(coinUsed){
                    this.zcoincount += 1;
                }
                flushZReport();
            }
        }
        /**
         * Undoes addZCashSum for amounts and unit counts: each unit's nominal times count is
         * subtracted from the note or coin sum, and its count from the unit counter. Operation
         * counts are left unchanged, and values are not clamped at zero.
         */
        public void mulZCashSum(Keeper muledKeeper){
            if(muledKeeper != null && muledKeeper.getCashUnits()!= null) {
                for (CashUnit cu : muledKeeper.getCashUnits().keySet()) {
                    int count = muledKeeper.getCashUnits().get(cu);
                    Sum muledSum = new Sum(cu.getNominal().getSum() * count);
                    if (cu.getType() == 3) {
                        this.znoteunitcount -= muledKeeper.getCashUnits().get(cu);
                        this.zcashsum = zcashsum.sub(muledSum);
                    } else if (cu.getType() == 4) {
                        this.zcoinunitcount -= muledKeeper.getCashUnits().get(cu);
                        this.zcoinsum = this.zcoinsum.sub(muledSum);
                    }
                }
                flushZReport();
            }
        }
        /**
         * Counts one cashless operation per call with a positive amount; null, zero or negative
         * amounts are ignored and nothing is written.
         */
        public void addZCashlessSum(Sum addedSum){
            if(addedSum != null && addedSum.getSum() > 0.0) {
                this.zcashlesscount += 1;
                this.zcashlesssum  = zcashlesssum.add(addedSum);
                flushZReport();
            }
        }
        /**
         * Builds a flat report map from the cumulative totals, the cash+coin and
         * cash+coin+cashless combinations, the keepers, the period counts and sums, and the unit
         * counts. If an exception occurs it is logged, and the map is returned with whatever
         * entries were already put.
         */
        public Map<String, Object> toMap(){
            Map<String, Object> resultMap = new HashMap<>();
            try{
                resultMap.put("createdDate",createdDate);
                resultMap.put("cashlessboxAllMCS", getCashlessBoxAllMoneyCollectionSum());
                resultMap.put("cashboxAllMCS", getCashBoxAllMoneyCollectionSum());
                resultMap.put("coinboxAllMCS", getCoinBoxAllMoneyCollectionSum());
                resultMap.put("cashcoinboxAllMCS", getCashBoxAllMoneyCollectionSum().add(getCoinBoxAllMoneyCollectionSum()));
                resultMap.put("commonboxAllMCS", getCashBoxAllMoneyCollectionSum().add(getCoinBoxAllMoneyCollectionSum()).add(getCashlessBoxAllMoneyCollectionSum()));
                resultMap.put("cashboxkeeper", this.cashKeeper);
                resultMap.put("coinboxkeeper", this.coinKeeper);
                resultMap.put("cashcount", this.zcashcount);
                resultMap.put("cashboxCurrentMCS",this.zcashsum);
                resultMap.put("cashlesscount", this.zcashlesscount);
                resultMap.put("cashlessboxCurrentMCS", this.zcashlesssum);
                resultMap.put("coincount", this.zcoincount);
                resultMap.put("coinboxCurrentMCS", this.zcoinsum);
                // Same values as getAllCurrentCount and getAllCurrentSum, computed inline.
                resultMap.put("operationcount",this.zcoincount + this.zcashlesscount + this.zcashcount);
                resultMap.put("commonboxCurrentMCS", this.zcashsum.add(this.zcashlesssum).add(this.zcoinsum));
                resultMap.put("coinunitcount", this.zcoinunitcount);
                resultMap.put("noteunitcount", this.znoteunitcount);
                resultMap.put("cashunitcount", this.znoteunitcount + this.zcoinunitcount);
                resultMap.put("coinboxAllMCS", this.coinBoxAllMoneyCollectionSum);
            }catch (Exception ex){
                log.error(ex, ex);
            }
            return resultMap;
        }
    }
    /**
     * These setters do not flush, so a new value reaches the file only with the next flushZReport
     * call.
     */
    public void setTimeInterval(long customTimeInterval) {
        this.timeInterval = customTimeInterval;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public int getTimeSnapshot() {
        return timeSnapshot;
    }

    public void setTimeSnapshot(int ntimeSnapshot) {
        this.timeSnapshot = ntimeSnapshot;
    }

    /**
     * Returns the live snapshot, not a copy; amounts added through its methods are written to the
     * file by those methods.
     */
    public ServiceZReportSnapshot getCurrentSnapshot(){
        return currentSnapshot;
    }

    /**
     * Returns the internal list itself; changes made through it reach the file only on the next
     * flush.
     */
    public List<ServiceZReportSnapshot> getSnapshots(){
        return snapshots;
    }
    /**
     * Closes the period: saveAll adds the period sums to the cumulative totals and writes the
     * file, the snapshot is appended to the list, and a new snapshot copying only the cumulative
     * totals becomes current before a second write. The order matters: copying before saveAll
     * would carry totals that leave out this period.
     */
    public void saveCurrentSnapshot(){
        try {
            log.info("saveCurrentSnapshot");
            currentSnapshot.saveAll();
            snapshots.add(currentSnapshot);
            ServiceZReportSnapshot oldSnap = currentSnapshot;
            currentSnapshot = new ServiceZReportSnapshot(oldSnap);
            flushZReport();
        }catch (Exception ex){
            log.error(ex, ex);
        }
    }
    /**
     * Delegates to the current snapshot; no write happens here.
     */
    public void setCurrentMCSum(Keeper cashBoxKeeper, Keeper coinBoxKeeper){
        this.currentSnapshot.setCurrentMCSum(cashBoxKeeper, coinBoxKeeper);
    }


    /**
     * Discards the archived snapshots but keeps the current snapshot with its cumulative totals
     * and period values, then writes the file and logs that snapshot as a map.
     */
    public void clearAllSnapshots(){
        try {
            this.snapshots = null;
            this.snapshots = new LinkedList<>();
            flushZReport();
            log.info("clearAllSnapshots: currentSnapshot = " + currentSnapshot.toMap());
        }catch (Exception ex){
                log.error(ex, ex);
            }
    }

    /**
     * If any exception occurs, or the file holds an object of another type, s stays null; the
     * finally block then creates an empty storage and writes it at once.
     */
    private static ServiceZReportStorage readZReportData() {
        log.setAdditivity(false);
        log.info("*************** Начинаю чтение сессионных данных ***************");
        ServiceZReportStorage s = null;
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileUtil.ensureFile(SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "servicezreport.obj")))) {
            Object obj;
            if ((obj = ois.readObject()) instanceof ServiceZReportStorage) s = (ServiceZReportStorage) obj;
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            log.info("readZReportData = " + s);
            if (s == null) {
                s = new ServiceZReportStorage();
                s.flushZReport();
            }
        }
        log.info("********************* Закончил чтение *********************");
        return s;
    }
    /**
     * Truncates the file and writes the whole storage, every snapshot included, on each call. The
     * channel force and the descriptor sync push the bytes to the storage device. Failures are
     * only logged, so callers cannot tell whether the write succeeded.
     */
    public void flushZReport() {
        try (FileOutputStream fos = new FileOutputStream(FileUtil.ensureFile(SystemProperties.getTerminalDir() + File.separator + "data" + File.separator + "servicezreport.obj")); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            fos.getChannel().force(true);
            oos.writeObject(this);
            fos.flush();
            fos.getFD().sync();
            log.debug("flushZReport success");
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }
}
