/*
 * Keeps per-event counters for a cash or coin acceptor and persists them to a file with Java
 * serialization after every change. The constructor loads any earlier StoreData, addEvent
 * increments one counter and rewrites the file, and resetStatistics turns the current counts into
 * a Statistics record and starts a new period. Both mutating methods synchronize on the store, so
 * count updates and file writes don't interleave.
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

public class StatisticStore {
    private final File file;

    private StoreData sd;

    private DeviceClass deviceClass;

    private Logger log;

    public StatisticStore(String fileName, DeviceClass deviceClass) throws FileUtilException {
        this.file = FileUtil.checkFile(fileName);
        if (deviceClass == null) {
            throw new IllegalArgumentException("Нуждаюсь в DeviceClass");
        } else if (deviceClass == DeviceClass.CashAcceptor || deviceClass == DeviceClass.CoinAcceptor) {
            this.deviceClass = deviceClass;
            this.log = Logger.getLogger("app");
            this.log.setAdditivity(false);
            this.readData();
        } else {
            throw new IllegalArgumentException("Неверный DeviceClass");
        }
    }

    public synchronized void addEvent(Event event) {
        Map<Event, Integer> stat = this.sd.getStat();
        // A first occurrence starts at 1.
        if (stat.get(event) == null) {
            stat.put(event, 1);
        } else {
            stat.put(event, (Integer)stat.get(event) + 1);
        }

        // The whole file is rewritten on every event; a save failure is only logged, and the
        // in-memory count still grows.
        this.saveData();
    }

    public synchronized Statistics resetStatistics() {
        this.log.info("Обнуляю статистику");
        StoreData newSd = new StoreData();

        int id;
        try {
            // If the sequence cannot supply an id, the record is still produced, with id 0.
            Sequence seq = SequenceManager.getInstance().getSequence("statistics-id");
            id = seq.next();
        } catch (Exception ex) {
            id = 0;
            this.log.error("Ошибка при получении номера инкассации", ex);
        }

        // The period runs from the old data's start to the new data's creation time, so
        // consecutive periods join without a gap.
        Statistics st = new Statistics(id, this.sd.getFrom(), newSd.getFrom(), Short.valueOf(this.deviceClass.getCode()));
        Map<Event, Integer> stat = this.sd.getStat();
        // Program rejects are subtracted from inserts, e.g. 10 inserts and 2 program rejects give
        // a total of 8; with no Insert count the total is left unset.
        Integer countProgramReject = stat.get(Event.ProgramReject) != null ? (Integer)stat.get(Event.ProgramReject) : 0;
        if (stat.get(Event.Insert) != null) {
            st.setTotal((Integer)stat.get(Event.Insert) - countProgramReject);
        }

        if (stat.get(Event.OpticErrorReject) != null) {
            st.setOpticReject((Integer)stat.get(Event.OpticErrorReject));
        }

        if (stat.get(Event.TransportErrorReject) != null) {
            st.setTransportReject((Integer)stat.get(Event.TransportErrorReject));
        }

        if (stat.get(Event.CommonReject) != null) {
            st.setCommonReject((Integer)stat.get(Event.CommonReject));
        }

        // Counts for events not copied above are discarded with the old data.
        this.sd = newSd;
        this.saveData();
        return st;
    }

    public Date getFrom() {
        return this.sd.getFrom();
    }

    private void readData() {
        ObjectInputStream ois = null;

        try {
            // An empty file ends in EOFException and is treated as no stored data; other load
            // errors are logged, and both cases fall back to fresh data below.
            ois = new ObjectInputStream(new FileInputStream(this.file));
            Object obj = ois.readObject();
            // An object of another type is ignored, leaving sd null.
            if (obj instanceof StoreData) {
                this.sd = (StoreData)obj;
            }
        } catch (EOFException e) {
        } catch (Exception ex) {
            this.log.error(ex, ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }

        }

        if (this.sd == null) {
            this.sd = new StoreData();
        }

    }

    private void saveData() {
        ObjectOutputStream oos = null;
        this.log.debug("save new data: " + this.sd);

        try {
            // Opening FileOutputStream truncates the file, so each save replaces the whole stored
            // object.
            oos = new ObjectOutputStream(new FileOutputStream(this.file));
            oos.writeObject(this.sd);
        } catch (Exception ex) {
            this.log.error(ex, ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }

        }

    }
}
