/*
 * Keeps per-Event counters in a StoreData object serialized to a single file. The constructor
 * validates the device class and loads the file. record increments one counter and rewrites the
 * whole file. reset turns the current counters into a Statistics report, replaces the store with a
 * fresh StoreData and saves that. record and reset are synchronized on this instance because both
 * modify the shared store field.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.sequence.Sequence;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;

public final class StatisticsStore {

    private final File file;
    private StoreData store;
    private DeviceClass deviceClass;
    private Logger log;

    public StatisticsStore(String fileName, DeviceClass deviceClass) throws FileUtilException {
        // The file is ensured before the class check, so it can be created even when the
        // constructor then throws.
        file = FileUtil.ensureFile(fileName);

        if (deviceClass == null) {
            throw new IllegalArgumentException("Нуждаюсь в DeviceClass");
        }
        // Only cash and coin acceptors are accepted.
        if ((deviceClass != DeviceClass.CashAcceptor) && (deviceClass != DeviceClass.CoinAcceptor)) {
            throw new IllegalArgumentException("Неверный DeviceClass");
        }
        this.deviceClass = deviceClass;
        this.log = Logger.getLogger("app");
        // Disabling additivity on the shared "app" logger affects every user of that logger.
        log.setAdditivity(false);
        // грузим статистику
        load();
    }

    public final synchronized void record(Event event) {
        Map<Event, Integer> stat = store.getStat();
        // An Event seen for the first time starts at 1.
        if (stat.get(event) == null) {
            stat.put(event, 1);
        } else {
            stat.put(event, stat.get(event) + 1);
        }
        // The file is rewritten on every event, so a crash loses at most the event in progress.
        save();
    }

    public final synchronized Statistics reset() {
        log.info("Обнуляю статистику");
        StoreData newSd = new StoreData();
        int id = 0;
        try {
            Sequence seq = SequenceManager.getInstance().getSequence("statistics-id");
            // If no id can be obtained, the error is logged and the report keeps id 0.
            id = seq.nextValue();
        } catch (Exception ex) {
            log.error("Ошибка при получении номера инкассации", ex);
        }
        // The old store's start becomes the report's from, and the new store's start becomes its
        // to.
        Statistics st = new Statistics(
                id,
                store.getFrom(),
                newSd.getFrom(),
                deviceClass.getCode());
        Map<Event, Integer> stat = store.getStat();
        // Program rejects are subtracted from inserts, e.g. 10 inserts and 2 program rejects give
        // total 8; with no Insert counter, total stays 0.
        Integer countProgramReject = stat.get(Event.ProgramReject) != null ? stat.get(Event.ProgramReject) : 0;
        if (stat.get(Event.Insert) != null) {
            st.setTotal(stat.get(Event.Insert) - countProgramReject);
        }
        if (stat.get(Event.OpticErrorReject) != null) {
            st.setOpticReject(stat.get(Event.OpticErrorReject));
        }
        if (stat.get(Event.TransportErrorReject) != null) {
            st.setTransportReject(stat.get(Event.TransportErrorReject));
        }
        if (stat.get(Event.CommonReject) != null) {
            st.setCommonReject(stat.get(Event.CommonReject));
        }
        // Просто создали нового StoreData, поэтому статистика сама сбросится
        store = newSd;
        save();
        return st;
    }

    public final Date getSince() {
        return store.getFrom();
    }

    private void load() {
        ObjectInputStream ois = null;
        try {
            Object obj;
            ois = new ObjectInputStream(new FileInputStream(file));
            // A file holding some other object type leaves store null, so a fresh StoreData is
            // created below.
            if ((obj = ois.readObject()) instanceof StoreData) {
                store = (StoreData) obj;
            }
        } catch (EOFException ignored) {
            // пустой файл игнорируем, данные создаются ниже
        } catch (Exception ex) {
            // Any other read failure is only logged; the counters then restart from an empty
            // StoreData.
            log.error(ex, ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (store == null) {
            store = new StoreData();
        }
    }

    private void save() {
        ObjectOutputStream oos = null;
        log.debug("save new data: " + store);
        try {
            // The file is overwritten; write errors are logged, not thrown, so callers never learn
            // that saving failed.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(store);
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
