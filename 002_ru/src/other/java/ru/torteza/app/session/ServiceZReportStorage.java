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

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.system.util.FileUtil;

/**
 * Сессионное хранилище
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceZReportStorage", namespace = "http://soft-logic.ru")
public class ServiceZReportStorage implements Serializable {

    /**
     * UID класса версия
     */
    static final long serialVersionUID = 5725861841002378133L;
    /**
     * Экземпляр этого класса
     */
    private static ServiceZReportStorage instance;
    /**
     * Список сохраненных и отправленных с последнего z-отчета возвращаемых счетчиков
     */
    @XmlElementWrapper(name = "snapshots")
    @XmlElement(name = "snapshot")
    private LinkedList<ServiceZReportSnapshot> snapshots;
    /**
     * Рабочий снепшот в который пишутся данные о текущих приносах,расходах и открытии/закрытии смены
     */
    @XmlAttribute(name = "currentSnapshot")
    private ServiceZReportSnapshot currentSnapshot;
    /**
     * Время интервала
     */
    @XmlAttribute(name = "customTimeInterval")
    private long timeInterval = 0;
    /**
     * Время автоматического снепшота по времени суток
     */
    @XmlAttribute(name = "timeSnapshot")
    private int timeSnapshot;
    /**
     * LOGGER
     */
    private static final Logger log = Logger.getLogger("print");

    /**
     * Конструктор по умолчанию
     */
    public ServiceZReportStorage() {
        snapshots = new LinkedList();
        currentSnapshot = new ServiceZReportSnapshot();
        timeSnapshot = 0;
    }

    /**
     * Возвращает экземпляр этого класса
     * @return возвращает экземпляр этого класса
     */
    public static synchronized ServiceZReportStorage getInstance() {
        // Loaded once per process. readZReportData never returns null, so later calls reuse the
        // same object and the file is not read again. The method is synchronized so two first
        // callers cannot load two separate copies.
        if (instance == null) {
            instance = readZReportData();
        }
        return instance;
    }

    /**
     * Устанавливает время интервала
     * @param customTimeInterval 
     */
    public void setTimeInterval(long customTimeInterval) {
        this.timeInterval = customTimeInterval;
    }

    /**
     * Возвращает время интервала
     * @return время интервала
     */
    public long getTimeInterval() {
        return this.timeInterval;
    }

    /**
     * Возвращает время
     * @return время
     */
    public int getTimeSnapshot() {
        return timeSnapshot;
    }

    /**
     * Устанавливает время
     * @param ntimeSnapshot 
     */
    public void setTimeSnapshot(int ntimeSnapshot) {
        timeSnapshot = ntimeSnapshot;
    }

    /**
     * Возвращает текущий снепшот для приносов, расходов, открытия закрытия смены
     * @return текущий снепшот для приносов, расходов, открытия закрытия смены
     */
    public ServiceZReportSnapshot getCurrentSnapshot() {
        return currentSnapshot;
    }

    /**
     * Возвращает список снепшотов показаний банкнотных счетчиков
     * @return список снепшотов показаний банкнотных счетчиков
     */
    public List<ServiceZReportSnapshot> getSnapshots() {
        return snapshots;
    }

    /**
     * Добавляет новый снепшот всех необходимых данных в список и обновляет текущий снепшот
     */
    public void saveCurrentSnapshot() {
        try {
            log.info("saveCurrentSnapshot");
            // saveAll adds the period sums into the cumulative totals before the snapshot is
            // archived. The stored entry therefore carries both the period values and the new
            // totals.
            getCurrentSnapshot().saveAll();
            // The list holds this same object, not a copy. currentSnapshot is replaced right
            // after, so later writes go to the new period and leave the archived entry as it is.
            snapshots.add(currentSnapshot);
            ServiceZReportSnapshot oldSnap = currentSnapshot;
            // The new snapshot carries only the three cumulative totals forward and starts every
            // period counter at zero. The keepers are not copied, so they stay null until
            // setCurrentMCSum is called again.
            currentSnapshot = new ServiceZReportSnapshot(oldSnap);
            // Written after the swap, so the file holds the archived entry and the fresh current
            // snapshot together.
            flushZReport();
        } catch (Exception ex) {
            log.error(ex, ex);
        }

    }

    /**
     * Устанавливает текущее состояние денежного ящика
     * @param cashBoxKeeper обьект с состоянием пересчетного кэш ящика
     * @param coinBoxKeeper обьект с состоянием пересчетного коин ящика
     */
    public void setCurrentMCSum(Keeper cashBoxKeeper, Keeper coinBoxKeeper) {
        getCurrentSnapshot().setCurrentMCSum(cashBoxKeeper, coinBoxKeeper);
    }

    /**
     * очищает список предыдущих снепшотов
     */
    public void clearAllSnapshots() {
        // Only the archived history is dropped. currentSnapshot and its cumulative totals stay,
        // and the log line records them.
        try {
            snapshots = null;
            snapshots = new LinkedList<>();
            flushZReport();
            log.info("clearAllSnapshots: currentSnapshot = " + currentSnapshot.toMap());
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    /**
     * Класс, содержащий показания счетчиков на момент снепшота и сумму внесенных и выданных пользователю банкнот
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ServiceZReportSnapshot", namespace = "http://soft-logic.ru")
    public class ServiceZReportSnapshot implements Serializable {

        /**
         * Версия класса
         */
        private static final long serialVersionUID = -7979951779213464156L;
        /**
         * Дата создания загатовки
         */
        @XmlAttribute(name = "createdDate")
        private Date createdDate = new Date();
        /**
         * Ссылка на пересчетную боксу кэш купюр
         */
        @XmlAttribute(name = "cashKeeper")
        private Keeper cashKeeper;
        /**
         * Ссылка на пересчетную боксу коин монет
         */
        @XmlAttribute(name = "coinKeeper")
        private Keeper coinKeeper;
        /**
         * Текущий счетчик для общего кэша снятых
         */
        @XmlAttribute(name = "cashboxallmc")
        private Sum cashBoxAllMoneyCollectionSum = new Sum(0);
        /**
         * Текущий счетчик для общей не кэша снятых
         */
        @XmlAttribute(name = "cashlessboxallmc")
        private Sum cashlessBoxAllMoneyCollectionSum = new Sum(0);
        /**
         * Текущий счетчик для общей монетной суммы снятых
         */
        @XmlAttribute(name = "coinhboxallmc")
        private Sum coinBoxAllMoneyCollectionSum = new Sum(0);
        /**
         * Текущее количество опреаций для купюрных приносов
         */
        @XmlAttribute(name = "zcashcount")
        private int zcashcount = 0;
        /**
         * Текущая сумма приносов купюрными
         */
        @XmlAttribute(name = "zcashsum")
        private Sum zcashsum = new Sum(0);
        /**
         * Текущее количество операций для приносов безналом
         */
        @XmlAttribute(name = "zcashlesscount")
        private int zcashlesscount = 0;
        /**
         * Текущая сумма приносов безналом
         */
        @XmlAttribute(name = "zcashlesssum")
        private Sum zcashlesssum = new Sum(0);
        /**
         * Текущее количество операций для монетных приносов
         */
        @XmlAttribute(name = "zcoincount")
        private int zcoincount = 0;
        /**
         * Текущая сумма приносов монетами
         */
        @XmlAttribute(name = "zcoinsum")
        private Sum zcoinsum = new Sum(0);
        /**
         * Текущее количество принесенных монет
         */
        @XmlAttribute(name = "zcoinunitcount")
        private int zcoinunitcount = 0;
        /**
         * Текущее количество принесенных купюр
         */
        @XmlAttribute(name = "znoteunitcount")
        private int znoteunitcount = 0;

        /**
         * Конструктор по умолчанию
         */
        public ServiceZReportSnapshot() {
            // Repeats the field initializers. Being an inner class, a snapshot can only be created
            // through a storage instance. It keeps a reference to that storage, which is
            // serialized along with it.
            cashBoxAllMoneyCollectionSum = new Sum(0);
            cashlessBoxAllMoneyCollectionSum = new Sum(0);
            coinBoxAllMoneyCollectionSum = new Sum(0);
            createdDate = new Date();
            zcashsum = new Sum(0);
            zcashcount = 0;
            zcashlesssum = new Sum(0);
            zcashlesscount = 0;
            zcoinsum = new Sum(0);
            zcoincount = 0;
            zcoinunitcount = 0;
            znoteunitcount = 0;
        }

        /**
         * Конструктор
         * @param oldSnap старый снепшот
         */
        public ServiceZReportSnapshot(ServiceZReportSnapshot oldSnap) {
            // Reads through the getters, so a null total in oldSnap is copied as zero.
            this.cashBoxAllMoneyCollectionSum = new Sum(oldSnap.getCashBoxAllMoneyCollectionSum());
            this.cashlessBoxAllMoneyCollectionSum = new Sum(oldSnap.getCashlessBoxAllMoneyCollectionSum());
            this.coinBoxAllMoneyCollectionSum = new Sum(oldSnap.getCoinBoxAllMoneyCollectionSum());

            createdDate = new Date();

            zcashsum = new Sum(0);
            zcashcount = 0;
            zcashlesssum = new Sum(0);
            zcashlesscount = 0;
            zcoinsum = new Sum(0);
            zcoincount = 0;
            zcoinunitcount = 0;
            znoteunitcount = 0;
        }

        /**
         * Возвращает обьект с состоянием пересчетного кэш ящика
         * @return обьект с состоянием пересчетного кэш ящика
         */
        public Keeper getCashKeeper() {
            return cashKeeper;
        }

        /**
         * Возвращает обьект с состоянием пересчетного коин ящика
         * @return обьект с состоянием пересчетного коин ящика
         */
        public Keeper getCoinKeeper() {
            return coinKeeper;
        }

        /**
         * Возвращает сумму всех текущих операций с денегами
         * @return сумма всех текущих операций с денегами
         */
        public Sum getAllCurrentSum() {

            // Period values only, without the cumulative totals. For example, 500 cash, 200
            // cashless and 30 coin give 730.
            return zcashsum.add(zcashlesssum).add(zcoinsum);
        }

        /**
         * Возвращает количество операций со всеми текущими операциями с денегами
         * @return количество операций со всеми текущими операциями с денегами
         */
        public int getAllCurrentCount() {
            // Counts operations, not banknotes or coins.
            return zcoincount + zcashlesscount + zcashcount;
        }

        /**
         * Возвращает общую сумму снятых наличных 
         * @return общая сумма снятых наличных 
         */
        public Sum getCashBoxAllMoneyCollectionSum() {
            // Deserialization runs neither field initializers nor this class's constructors. A
            // field absent from the stored form therefore arrives as null, and the getter replaces
            // it with zero.
            if (cashBoxAllMoneyCollectionSum == null) {
                cashBoxAllMoneyCollectionSum = new Sum(0);
            }
            return cashBoxAllMoneyCollectionSum;
        }

        /**Возвращает общую сумму снятых безналичных 
         * @return общая сумма снятых безналичных 
         */
        public Sum getCashlessBoxAllMoneyCollectionSum() {
            if (cashlessBoxAllMoneyCollectionSum == null) {
                cashlessBoxAllMoneyCollectionSum = new Sum(0);
            }
            return cashlessBoxAllMoneyCollectionSum;
        }

        /**
         * Возвращает обшую сумму снятых монетами
         * @return обшую сумма снятых
         */
        public Sum getCoinBoxAllMoneyCollectionSum() {
            if (coinBoxAllMoneyCollectionSum == null) {
                coinBoxAllMoneyCollectionSum = new Sum(0);
            }
            return coinBoxAllMoneyCollectionSum;
        }

        /**
         * Возвращает дату создания снепшота
         * @return дата создания
         */
        public Date getCreatedDate() {
            return createdDate;
        }

        /**
         * устанавливает дату создания
         * @param createdDate 
         */
        public void setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
        }

        /**
         * Устанавливает текущее состояние денежного ящика
         * @param cashBoxKeeper обьект с состоянием пересчетного кэш ящика
         * @param coinBoxKeeper обьект с состоянием пересчетного коин ящика
         */
        public void setCurrentMCSum(Keeper cashBoxKeeper, Keeper coinBoxKeeper) {
            this.cashKeeper = cashBoxKeeper;
            this.coinKeeper = coinBoxKeeper;
        }

        /**
         * Сохраняет все текущие приносы в общую сумму
         */
        public void saveAll() {
            try {
                // The period fields are not reset here. Calling saveAll twice on the same snapshot
                // adds them twice. They return to zero only when saveCurrentSnapshot replaces the
                // snapshot.
                cashlessBoxAllMoneyCollectionSum = getCashlessBoxAllMoneyCollectionSum().add(zcashlesssum);
                cashBoxAllMoneyCollectionSum = getCashBoxAllMoneyCollectionSum().add(zcashsum);
                coinBoxAllMoneyCollectionSum = getCoinBoxAllMoneyCollectionSum().add(zcoinsum);

                // Every change in a snapshot is persisted by rewriting the whole enclosing
                // storage.
                ServiceZReportStorage.this.flushZReport();

            } catch (Exception ex) {
                // Errors are only logged; the caller gets no signal.
                log.error(ex, ex);
            }
        }

        /**
         * Добавляет купюры заданного кипера к общей сумме приносов наличными
         * @param addedKeeper прирастающий кипер
         */
        public void addZCashSum(Keeper addedKeeper) {
            // With a null keeper or a null unit map nothing is counted and the file is not
            // written.
            if (addedKeeper == null || addedKeeper.getCashUnits() == null) {
                return;
            }
            boolean noteUsed = false;
            boolean coinUsed = false;
            for (CashUnit cu : addedKeeper.getCashUnits().keySet()) {
                int count = addedKeeper.getCashUnits().get(cu);

                // Value of this unit line is nominal times count. For example, nominal 100 with
                // count 3 adds 300.
                Sum addedSum = new Sum(cu.getNominal().getSum() * count);

                // 3 - купюра, 4 - монета
                if (cu.getType() == 3) {
                    znoteunitcount += count;
                    noteUsed = true;
                    this.zcashsum = zcashsum.add(addedSum);
                } else {
                    if (cu.getType() == 4) {
                        zcoinunitcount += count;
                        this.zcoinsum = zcoinsum.add(addedSum);
                        coinUsed = true;
                    }
                }

            }
            // One call counts as one operation, not one per unit. If both notes and coins arrived,
            // only the note operation count grows. An empty map, or units of other types, count no
            // operation, yet the file is still written.
            if (noteUsed) {
                zcashcount += 1;
            } else if (coinUsed) {
                zcoincount += 1;
            }
            ServiceZReportStorage.this.flushZReport();
        }

        /**
         * Вычитает купюры заданного кипера из общей суммы приносов наличными
         * @param muledKeeper вычитаемый кипер
         */
        public void mulZCashSum(Keeper muledKeeper) {
            // Same null guard as addZCashSum. Operation counters are not touched here.
            if (muledKeeper == null || muledKeeper.getCashUnits() == null) {
                return;
            }
            for (CashUnit cu : muledKeeper.getCashUnits().keySet()) {

                int count = muledKeeper.getCashUnits().get(cu);
                Sum muledSum = new Sum(cu.getNominal().getSum() * count);
                // 3 - купюра, 4 - монета
                if (cu.getType() == 3) {
                    znoteunitcount -= muledKeeper.getCashUnits().get(cu);
                    this.zcashsum = zcashsum.mul(muledSum);
                } else if (cu.getType() == 4) {
                    zcoinunitcount -= muledKeeper.getCashUnits().get(cu);
                    this.zcoinsum = zcoinsum.mul(muledSum);
                }
            }
            ServiceZReportStorage.this.flushZReport();
        }

        /**
         * Добавляет заданную сумму безналичной валюты к общей сумме внесенного
         * @param addedSum добавленная сумма
         */
        public void addZCashlessSum(Sum addedSum) {
            // Null, zero or negative amounts are ignored entirely: no count and no write.
            if (addedSum != null && addedSum.getSum() > 0) {
                zcashlesscount += 1;
                zcashlesssum = zcashlesssum.add(addedSum);
                ServiceZReportStorage.this.flushZReport();
            }
        }

        /**
         * Возвращает текущий пак данных в виде Map для SessionScope
         * @return Map с паком данных
         */
        public Map<String, Object> toMap() {
            // A fresh map is built on every call. On an exception, the entries put so far are
            // returned.
            Map<String, Object> resultMap = new HashMap<>();
            try {
                resultMap.put("createdDate", createdDate);
                resultMap.put("cashlessboxAllMCS", getCashlessBoxAllMoneyCollectionSum());
                resultMap.put("cashboxAllMCS", getCashBoxAllMoneyCollectionSum());
                resultMap.put("coinboxAllMCS", getCoinBoxAllMoneyCollectionSum());
                // Cash plus coin totals without cashless; the next key adds cashless too.
                resultMap.put("cashcoinboxAllMCS", getCashBoxAllMoneyCollectionSum().add(getCoinBoxAllMoneyCollectionSum()));
                resultMap.put("commonboxAllMCS", getCashBoxAllMoneyCollectionSum().add(getCoinBoxAllMoneyCollectionSum()).
                        add(getCashlessBoxAllMoneyCollectionSum()));
                resultMap.put("cashboxkeeper", cashKeeper);
                resultMap.put("coinboxkeeper", coinKeeper);
                resultMap.put("cashcount", zcashcount);
                resultMap.put("cashboxCurrentMCS", zcashsum);
                resultMap.put("cashlesscount", zcashlesscount);
                resultMap.put("cashlessboxCurrentMCS", zcashlesssum);
                resultMap.put("coincount", zcoincount);
                resultMap.put("coinboxCurrentMCS", zcoinsum);
                resultMap.put("operationcount", zcoincount + zcashlesscount + zcashcount);
                resultMap.put("commonboxCurrentMCS", zcashsum.add(zcashlesssum).add(zcoinsum));
                resultMap.put("coinunitcount", zcoinunitcount);
                resultMap.put("noteunitcount", znoteunitcount);
                resultMap.put("cashunitcount", (znoteunitcount + zcoinunitcount));
                resultMap.put("coinboxAllMCS", coinBoxAllMoneyCollectionSum);
                return resultMap;
            } catch (Exception ex) {
                log.error(ex, ex);
                return resultMap;
            }
        }
    }

    /**
     * Читает данные из файла и возвращает обьект этой сессии, либо инициализирует его по умолчанию
     * @return объект с прочитанными данными из сессии и при ошибке пустой
     */
    private static ServiceZReportStorage readZReportData() {
        // Stops events of the shared "print" logger from reaching parent appenders.
        log.setAdditivity(false);
        log.info("*************** Начинаю чтение сессионных данных ***************");
        ServiceZReportStorage s = null;
        try {
            // A missing file, a stored form that no longer matches this class, or an object of
            // another type all end in the default below.
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "servicezreport.obj")))) {
                Object obj = ois.readObject();
                if (obj instanceof ServiceZReportStorage) {
                    s = (ServiceZReportStorage) obj;
                }
            }

        } catch (Exception ex) {
            log.error(ex, ex);
            // нет или ошибка чтения сесии создаем дефолтную версию
        } finally {
            log.info("readZReportData = " + s);
            // The default is written at once, so an unreadable file is replaced by an empty
            // storage.
            if (s == null) {
                s = new ServiceZReportStorage();
                s.flushZReport();
            }
        }
        log.info("********************* Закончил чтение *********************");
        return s;
    }

    /**
     * Записывает в файл состояние этого обьекта
     */
    public void flushZReport() {
        try {
            // Opening the stream truncates the file, and the whole object is rewritten on every
            // call. Failures are only logged, so callers cannot tell whether the data reached
            // disk.
            try (FileOutputStream fos = new FileOutputStream(FileUtil.checkFile(SystemProp.getTerminalDir() + File.separator + "data" + File.separator + "servicezreport.obj"))) {
                try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    fos.getChannel().force(true);
                    oos.writeObject(this);
                    fos.flush();
                    // Returns only after the written bytes are on the storage device.
                    fos.getFD().sync();
                    log.debug("flushZReport success");
                }
            }
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

}
